package com.ralvetia.fitapp.util.file;

import java.io.Writer;

/** CSV writer of the app's exports: opencsv's, with its defaults (',' and '"'). */
public class CSVWriter extends au.com.bytecode.opencsv.CSVWriter {

	public CSVWriter(Writer writer) {
		// Same separator and quote as CSVReader, so exported files read back.
		super(writer);
	}
}

package com.ralvetia.fitapp.util.file;

import java.io.Reader;

/** CSV reader of the app's imports: opencsv's, with its defaults (',' and '"'). */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

	public CSVReader(Reader reader) {
		// Separator and quote stay at opencsv's defaults, matching CSVWriter.
		super(reader);
	}
}

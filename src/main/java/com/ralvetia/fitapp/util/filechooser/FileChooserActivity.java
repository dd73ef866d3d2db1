package com.ralvetia.fitapp.util.filechooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the files of the app's folder on the external storage, where backups and exports
 * are written. A tap returns the file's absolute path in the extra "path".
 */
public class FileChooserActivity extends ListActivity {

	private File folder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The folder is always this one on the external storage; there is no other place to
		// browse.
		folder = new File(Environment.getExternalStorageDirectory(), "4Fitting");
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is missing or unreadable. The list then stays
		// empty.
		if (files != null) {
			for (File file : files) {
				// Subfolders are left out; only files can be picked.
				if (file.isFile()) {
					names.add(file.getName());
				}
			}
		}
		// Sorted so that the order does not depend on the file system.
		Collections.sort(names);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row holds only the name, so it is joined to the folder again.
		File file = new File(folder, (String) l.getItemAtPosition(position));
		setResult(Activity.RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
		finish();
	}
}

/*
 * The window title comes from the caller's TITLE extra. Each show call rebuilds the files list and
 * the adapter's names together, so a click position indexes both the same way. A tapped folder is
 * listed in place; a tapped file ends the activity with RESULT_OK.
 */
package net.soldemex.openvpn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// Lists a folder, from external storage on; a folder opens, a file is the result ("RESULT_PATH").
public class FileDialog extends ListActivity {
	/**
	 * Parallel to the adapter's names: entry i is the File shown in row i, with the parent folder
	 * first when there is one.
	 */
	private final ArrayList<File> files = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("TITLE"));
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		files.clear();
		ArrayList<String> names = new ArrayList<>();
		// A root folder has no parent, so it gets no "../" row.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("../");
		}
		File[] list = dir.listFiles();
		// listFiles gives null for an unreadable folder; the screen then shows only the parent
		// row.
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				files.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = files.get(position);
		if (f.isDirectory()) {
			show(f);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getPath()));
			finish();
		}
	}
}

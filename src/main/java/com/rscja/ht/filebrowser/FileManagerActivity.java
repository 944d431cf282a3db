/*
 * Lists one directory at a time, starting at the external storage root. browse rebuilds the rows:
 * an up entry except at the root, then folders, then files, each group sorted. A click steps up,
 * opens a folder, or broadcasts the chosen file's absolute path and finishes. The shown directory
 * is held in current, which the click handler reads to resolve names.
 */
package com.rscja.ht.filebrowser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.rscja.ht.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browses the external storage. Picking a file broadcasts ACTION_FILE_SELECTED with the path in
 * EXTRA_FILE_PATH and closes the browser.
 */
public class FileManagerActivity extends ListActivity {

	public static final String ACTION_FILE_SELECTED = "com.rscja.ht.action.FILE_SELECTED";
	public static final String EXTRA_FILE_PATH = "filepath";

	private File root;
	private File current;
	private FileAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new FileAdapter(this);
		setListAdapter(adapter);
		root = Environment.getExternalStorageDirectory();
		browse(root);
	}

	private void browse(File dir) {
		current = dir;
		setTitle(dir.getAbsolutePath());
		List<FileItem> dirs = new ArrayList<FileItem>();
		List<FileItem> files = new ArrayList<FileItem>();
		// listFiles returns null for a directory that cannot be read; the list then holds only the
		// up entry, if any.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory()) {
					dirs.add(new FileItem(f.getName(), getResources().getDrawable(R.drawable.folder)));
				} else {
					files.add(new FileItem(f.getName(), getResources().getDrawable(R.drawable.file_f)));
				}
			}
		}
		// Sorting uses FileItem's own ordering, applied to folders and files separately so that
		// folders always come first.
		Collections.sort(dirs);
		Collections.sort(files);
		List<FileItem> items = new ArrayList<FileItem>();
		// Added before the others so it sits at position 0, which onListItemClick relies on.
		if (!dir.equals(root)) {
			items.add(new FileItem(getString(R.string.file_manager_up), getResources().getDrawable(R.drawable.folder)));
		}
		items.addAll(dirs);
		items.addAll(files);
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = ((FileItem) adapter.getItem(position)).getName();
		// Position, not name, marks the up entry. A real file whose name equals the up label is
		// therefore never taken for it.
		if (position == 0 && !current.equals(root)) {
			browse(current.getParentFile());
			return;
		}
		// Resolved from the current directory and the row's name; for example, "a.txt" clicked in
		// /sdcard/docs gives /sdcard/docs/a.txt.
		File f = new File(current, name);
		if (f.isDirectory()) {
			browse(f);
		} else {
			sendBroadcast(new Intent(ACTION_FILE_SELECTED).putExtra(EXTRA_FILE_PATH, f.getAbsolutePath()));
			finish();
		}
	}
}

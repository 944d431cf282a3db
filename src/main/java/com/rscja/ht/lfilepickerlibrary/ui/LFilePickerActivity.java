/*
 * Runs the picker screen that LFilePicker starts. onCreate reads the three mode extras and picks a
 * start folder. It then wires the back and choose buttons and calls showFolder. The field path
 * always holds the folder on screen. files backs the RecyclerView adapter. checked collects
 * absolute paths in multi mode. Every exit goes through finishWith, which sets RESULT_OK with the
 * list of paths.
 */
package com.rscja.ht.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rscja.ht.R;
import com.rscja.ht.lfilepickerlibrary.utils.FileUtils;
import com.rscja.ht.lfilepickerlibrary.widget.EmptyRecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a folder (folders first, then files, by name); a tap on a folder opens it. Choosing
 * files: a tap returns the file, or in multi mode checks it and btnChoose returns the checked
 * ones. Choosing a folder: btnChoose returns the folder shown. The result is the ArrayList extra
 * "paths".
 */
public class LFilePickerActivity extends Activity {

	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_MULTI = "multi";
	public static final String EXTRA_FOLDER = "folder";
	public static final String RESULT_PATHS = "paths";

	private TextView pathView;
	private EmptyRecyclerView listView;
	private boolean multiMode;
	private boolean chooseFolder;
	private String path;
	private List<File> files = new ArrayList<File>();
	/**
	 * Never cleared when the folder changes, so files checked in several folders are returned
	 * together.
	 */
	private ArrayList<String> checked = new ArrayList<String>();
	private FileListAdapter adapter = new FileListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lfile_picker);
		multiMode = getIntent().getBooleanExtra(EXTRA_MULTI, false);
		chooseFolder = getIntent().getBooleanExtra(EXTRA_FOLDER, false);
		path = getIntent().getStringExtra(EXTRA_PATH);
		// A null, missing or non-directory start path all fall back to the external storage root.
		if (path == null || !new File(path).isDirectory()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		pathView = (TextView) findViewById(R.id.tv_path);
		listView = (EmptyRecyclerView) findViewById(R.id.recylerview);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.setAdapter(adapter);
		listView.setmEmptyView(findViewById(R.id.empty_view));
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getParentFile is null at the filesystem root, so back does nothing there.
				File parent = new File(path).getParentFile();
				if (parent != null) {
					showFolder(parent.getAbsolutePath());
				}
			}
		});
		View chooseButton = findViewById(R.id.btn_addbook);
		// Hidden when choosing single files, because there a tap returns at once.
		chooseButton.setVisibility(multiMode || chooseFolder ? View.VISIBLE : View.GONE);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chooseFolder) {
					ArrayList<String> list = new ArrayList<String>();
					// In folder mode the result is always exactly one path, the folder currently
					// shown.
					list.add(path);
					finishWith(list);
				} else if (!checked.isEmpty()) {
					finishWith(checked);
				}
			}
		});
		showFolder(path);
	}

	private void showFolder(String folder) {
		path = folder;
		pathView.setText(folder);
		files = FileUtils.listFiles2(folder, new FileFilter() {
			@Override
			public boolean accept(File f) {
				// In folder mode only directories pass the filter; otherwise every entry passes.
				return !chooseFolder || f.isDirectory();
			}
		});
		adapter.notifyDataSetChanged();
	}

	private void finishWith(ArrayList<String> paths) {
		Intent data = new Intent();
		data.putStringArrayListExtra(RESULT_PATHS, paths);
		setResult(RESULT_OK, data);
		finish();
	}

	private void onFileClick(File file) {
		if (file.isDirectory()) {
			showFolder(file.getAbsolutePath());
		} else if (!multiMode) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(file.getAbsolutePath());
			finishWith(list);
		} else {
			// remove returns false when the path was not yet checked, so taps alternate: the first
			// adds the path, the second removes it.
			if (!checked.remove(file.getAbsolutePath())) {
				checked.add(file.getAbsolutePath());
			}
			// Rebinds the rows so the checkbox states follow the new contents of checked.
			adapter.notifyDataSetChanged();
		}
	}

	class FileHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView detailView;
		CheckBox checkBox;

		FileHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.tv_name);
			detailView = (TextView) itemView.findViewById(R.id.tv_detail);
			checkBox = (CheckBox) itemView.findViewById(R.id.cb_choose);
		}
	}

	class FileListAdapter extends RecyclerView.Adapter<FileHolder> {

		@Override
		public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lfile_listitem, parent, false));
		}

		@Override
		public void onBindViewHolder(FileHolder holder, int position) {
			final File file = files.get(position);
			holder.nameView.setText(file.getName());
			// Folders get an empty detail; files get their formatted size.
			holder.detailView.setText(file.isDirectory() ? "" : FileUtils.formatFileSize(FileUtils.getFileSize(file)));
			holder.checkBox.setVisibility(multiMode && file.isFile() ? View.VISIBLE : View.GONE);
			// Set on every bind, because a reused row may still show the previous file's state.
			holder.checkBox.setChecked(checked.contains(file.getAbsolutePath()));
			// The box ignores taps on itself, so only the row listener toggles it and checked and
			// the box stay in step.
			holder.checkBox.setClickable(false);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFileClick(file);
				}
			});
		}

		@Override
		public int getItemCount() {
			return files.size();
		}
	}
}

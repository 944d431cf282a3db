package com.rscja.ht.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.rscja.ht.lfilepickerlibrary.ui.LFilePickerActivity;

/**
 * Builder that opens LFilePickerActivity for a result from an activity or a support fragment.
 * The result (RESULT_OK) carries the chosen paths as the ArrayList extra "paths".
 */
public class LFilePicker {

	private Activity activity;
	private Fragment supportFragment;
	private int requestCode;
	private boolean multiMode;
	private boolean chooseFolder;
	private String startPath;

	public LFilePicker withActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public LFilePicker withSupportFragment(Fragment fragment) {
		this.supportFragment = fragment;
		return this;
	}

	public LFilePicker withRequestCode(int requestCode) {
		this.requestCode = requestCode;
		return this;
	}

	/** true: several files are checked and returned together; false: a tap returns one file. */
	public LFilePicker withMultiMode(boolean multiMode) {
		this.multiMode = multiMode;
		return this;
	}

	/** true: a folder is chosen (only folders are listed); false: files are chosen. */
	public LFilePicker withChooseFolder(boolean chooseFolder) {
		this.chooseFolder = chooseFolder;
		return this;
	}

	/** The folder the picker opens in. */
	public LFilePicker withStartPath(String startPath) {
		this.startPath = startPath;
		return this;
	}

	public void start() {
		Activity from = supportFragment != null ? supportFragment.getActivity() : activity;
		Intent intent = new Intent(from, LFilePickerActivity.class);
		intent.putExtra(LFilePickerActivity.EXTRA_PATH, startPath);
		intent.putExtra(LFilePickerActivity.EXTRA_MULTI, multiMode);
		intent.putExtra(LFilePickerActivity.EXTRA_FOLDER, chooseFolder);
		if (supportFragment != null) {
			supportFragment.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}
}

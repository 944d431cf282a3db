/*
 * Writes a firmware .bin file to the PSAM module in 240-byte packages, with a progress dialog. The
 * user picks a path through the file manager, whose ACTION_FILE_SELECTED broadcast fills the path
 * field, then taps Upgrade. UpgradeTask initialises the module, reads the file by offset and sends
 * each package with its number and the total count. It retries only the first package, frees the
 * module and reports success or failure in colour. onDestroy unregisters the receiver and cancels
 * any running task.
 */
package com.rscja.ht.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rscja.deviceapi.PSAM;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PSAMUpgradeActivity extends BaseActivity {

	private TextView resultText, msgText;
	private Button browseButton, upgradeButton;
	private EditText filePathEdit;
	private PSAM psam;
	/**
	 * Holds the most recent task, replaced on each Upgrade click; onDestroy uses it to close the
	 * dialog and cancel.
	 */
	private ProgressTask upgradeTask;
	/**
	 * Registered in initViews and unregistered in onDestroy.
	 */
	private FileSelectReceiver fileReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rfid_upgrade);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initViews();
	}

	private void initViews() {
		browseButton = (Button) findViewById(R.id.btnBrowser);
		upgradeButton = (Button) findViewById(R.id.btnUpgrade);
		filePathEdit = (EditText) findViewById(R.id.et_file);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		resultText = (TextView) findViewById(R.id.tvResult);
		msgText = (TextView) findViewById(R.id.tvMsg);

		browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.startFileManager(PSAMUpgradeActivity.this);
			}
		});

		upgradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String filePath = filePathEdit.getText().toString();
				if (StringUtils.isEmpty(filePath)) {
					UIHelper.showToast(PSAMUpgradeActivity.this,
							R.string.up_msg_sel_file);
					return;
				}

				// Only checks that ".bin" occurs somewhere in the path, so "a.bin.txt" also
				// passes.
				if (filePath.toLowerCase().lastIndexOf(".bin") < 0) {
					UIHelper.showToast(PSAMUpgradeActivity.this,
							R.string.msg_file_format_err);
					return;
				}
				msgText.setText("");
				upgradeTask = null;
				upgradeTask = new UpgradeTask(PSAMUpgradeActivity.this, filePath);
				upgradeTask.execute(new String[0]);
			}
		});

		fileReceiver = new FileSelectReceiver();
		IntentFilter fileFilter = new IntentFilter();
		fileFilter.addAction(FileManagerActivity.ACTION_FILE_SELECTED);
		this.registerReceiver(fileReceiver, fileFilter);

		psam = PSAM.getInstance();
	}

	/**
	 * Back and the action-bar home button both open the main activity rather than only finishing
	 * this one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UIHelper.startMainActivity(this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			UIHelper.startMainActivity(this);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The module is freed here only when the task has FINISHED; a completed doWork already frees
	 * it at its end.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fileReceiver != null) {
			this.unregisterReceiver(fileReceiver);
		}

		if (upgradeTask != null) {
			upgradeTask.dismissDialog();

			if (!upgradeTask.isCancelled()) {
				upgradeTask.cancel(true);
			}

			if (upgradeTask.getStatus() == AsyncTask.Status.FINISHED) {
				if (psam != null)
					psam.free();
			}
		}
	}

	/**
	 * Copies the "filepath" extra from the file-manager broadcast into the path field and moves
	 * the cursor to its end.
	 */
	private class FileSelectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(FileManagerActivity.ACTION_FILE_SELECTED)) {
				String filePath = intent.getStringExtra("filepath");
				filePathEdit.setText(filePath);
				moveCursorToEnd(filePathEdit);
			}
		}

	}

	private class UpgradeTask extends ProgressTask {

		String filePath;

		public UpgradeTask(Activity activity, String filePath) {
			super(activity);
			this.filePath = filePath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(activity
					.getString(R.string.app_msg_Upgrade));
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress((Integer[]) progress);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return doWork((String[]) params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult((Boolean) result);
		}

		/**
		 * Percent is integer arithmetic on (package index, total), e.g. 5 packages show 0, 20, 40,
		 * 60, 80; 100 never appears because progress is published before each send.
		 */
		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);

			progressDialog.setMessage(progress[0] * 100 / progress[1] + "% "
					+ activity.getString(R.string.app_msg_Upgrade));
		}

		/**
		 * Returns true only when the module initialises and the packages are accepted; every exit
		 * after the file opens closes it first.
		 */
		protected Boolean doWork(String... params) {
			File uFile = new File(filePath);
			if (!uFile.exists()) {
				return false;
			}
			long uFileSize = uFile.length();
			Log.d("PSAMUpgradeActivity", "uFileSize=" + uFileSize);
			int RX_SIZE = 240; // 接收数据的大小 240
			// Rounds up so a partial tail still gets a package, e.g. 1000 bytes gives 1000/240 =
			// 4.17, so 5 packages.
			double packageCountD = Math.ceil((double) uFileSize / RX_SIZE);
			int packageCount = (int) packageCountD; // 总数据包的个数
			Log.d("PSAMUpgradeActivity", "packageCount=" + packageCount);

			RandomAccessFile inputFile = null;
			try {
				inputFile = new RandomAccessFile(filePath, "r");
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			}
			if (inputFile != null) {
			} else {
				return false;
			}
			// The module must initialise before anything is sent; on failure the file is closed
			// and the task reports failure.
			boolean result = false;
			if (psam != null)
				result = psam.init();
			if (!result) {
				try {
					inputFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}

			boolean upgraded = false;
			// A file shorter than one package is sent as a single package numbered 1.
			if (uFileSize < RX_SIZE) {
				int currSize = (int) uFileSize;
				byte[] currData = new byte[currSize];
				try {
					int rsize = inputFile.read(currData, 0, currSize);
					Log.d("PSAMUpgradeActivity", "1111 currSize=" + currSize
							+ " rsize=" + rsize);
				} catch (IOException e1) {
					e1.printStackTrace();
					currData = null;
				}

				boolean result1 = currData != null && psam.Upgrade(packageCount, 1, currSize,
						currData);

				if (result1) {
					upgraded = true;
				}
			} else {
				// Starts from the init result, which is true on this path.
				boolean lastResult = result;
				boolean aborted = false;
				for (int i = 0; i < packageCount; ++i) {

					int currSize = 240;
					int offset = i * RX_SIZE;
					// Trims the last package, e.g. offset 960 + 240 > 1000, so currSize is 40.
					if (offset + RX_SIZE > uFileSize) {
						currSize = (int) (uFileSize - offset);
					}
					byte[] currData = new byte[currSize];

					Log.d("PSAMUpgradeActivity", "currData.len=" + currData.length);
					try {
						inputFile.seek(offset);
						int rsize = inputFile.read(currData, 0, currSize);
						Log.d("PSAMUpgradeActivity", "2222 currSize=" + currSize
								+ " rsize=" + rsize + " offset=" + offset);
					} catch (IOException e) {
						e.printStackTrace();
						aborted = true;
						break;
					}

					publishProgress(new Integer[]{i, packageCount});

					// Package numbers start at 1, so the loop index is shifted by one.
					boolean result1 = psam.Upgrade(packageCount, i + 1, currSize,
							currData);

					// Only a failed first package is retried; a failure on any later package stops
					// the loop.
					if (!result1 && i == 0) {
						// resend the first package up to three times, re-initializing before each try;
						// the upgrade goes on with the next package either way
						boolean tryResult = false;
						for (int sendAgain = 1; sendAgain <= 3 && !tryResult; sendAgain++) {
							psam.free();
							boolean reinit = false;
							if (psam != null)
								reinit = psam.init();
							if (!reinit) {
								try {
									inputFile.close();
								} catch (IOException e3) {
									e3.printStackTrace();
								}
								return false;
							}
							Log.d("PSAMUpgradeActivity", "sendAgain=" + sendAgain);
							tryResult = psam.Upgrade(packageCount, 1, currSize,
									currData);
						}
						// aborted follows the final retry, so an exhausted retry makes the result
						// false even if later packages succeed.
						aborted = !tryResult;
					} else if (!result1) {
						aborted = true;
						break;
					} else {
						lastResult = true;
					}
				}
				// True when no package failed and the last package sent succeeded.
				upgraded = !aborted && lastResult;
			}

			try {
				inputFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Frees the module after both the single-package and multi-package paths.
			if (psam != null)
				psam.free();

			return upgraded;
		}

		/**
		 * Clears the path field in both cases, so a new file must be chosen before trying again.
		 */
		protected void showResult(Boolean result) {
			super.onPostExecute(result);
			dismissDialog();
			filePathEdit.setText("");
			if (!result) {
				UIHelper.showToast(this.activity,
						R.string.psam_msg_upgrade_fail);
				msgText.setText(R.string.psam_msg_upgrade_fail);
				msgText.setTextColor(Color.RED);
				 return;
			}
			UIHelper.showToast(this.activity,
					R.string.psam_msg_upgrade_succ);
			msgText.setText(R.string.psam_msg_upgrade_succ);
			msgText.setTextColor(Color.GREEN);

		}
	}

}

/*
 * Flashes new firmware into the UHF module from a .bin file the user picks. The path arrives from
 * the file browser through FileReceiver, or is typed in. The upgrade button checks it and starts
 * UpgradeTask. On a background thread the task opens the module, puts it into boot mode, streams
 * the file frame by frame while updating the progress dialog, then ends the update and frees the
 * module. The result is shown as coloured text and a toast.
 */
package com.rscja.ht.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  UHF固件升级: sends the chosen .bin to the UHF module in 64-byte frames.
 */
public class UHFUpgradeActivity extends BaseActivity {

	private EditText etFilePath;
	private TextView tvMsg;

	/**
	 * The shared UHF reader instance; UpgradeTask inits it before flashing and frees it
	 * afterwards.
	 */
	private RFIDWithUHFUART uhf = RFIDWithUHFUART.getInstance();

	/**
	 * Kept so onDestroy can unregister the same receiver that onCreate registered.
	 */
	private FileReceiver fileReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rfid_upgrade);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		etFilePath = (EditText) findViewById(R.id.et_file);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
		findViewById(R.id.btnBrowser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.startFileManager(UHFUpgradeActivity.this);
			}
		});
		findViewById(R.id.btnUpgrade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = etFilePath.getText().toString();
				if (StringUtils.isEmpty(filePath)) {
					UIHelper.showToast(UHFUpgradeActivity.this, R.string.up_msg_sel_file);
					return;
				}
				// The check ignores case, so "FW.BIN" passes as well as "fw.bin".
				if (!filePath.toLowerCase().endsWith(".bin")) {
					UIHelper.showToast(UHFUpgradeActivity.this, R.string.msg_file_format_err);
					return;
				}
				// Clears the previous result so an old success or failure isn't shown during the
				// new run.
				tvMsg.setText("");
				new UpgradeTask(UHFUpgradeActivity.this, filePath).execute();
			}
		});

		// Registered for the whole life of the activity, so a path chosen in the file manager
		// reaches etFilePath even while this activity is in the background.
		fileReceiver = new FileReceiver();
		registerReceiver(fileReceiver, new IntentFilter(FileManagerActivity.ACTION_FILE_SELECTED));
	}

	private class UpgradeTask extends ProgressTask {

		private static final int PACKAGE_SIZE = 64;
		private String filePath;

		public UpgradeTask(Activity activity, String filePath) {
			super(activity);
			this.filePath = filePath;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			File file = new File(filePath);
			// These failures return before uhf.init() succeeds, so no stop-update or free call is
			// made for them.
			if (!file.exists() || file.length() == 0 || !uhf.init()) {
				return false;
			}
			// The && means uhfStartUpdate is never called if the jump to boot fails; succ is then
			// false, so the frame loop is skipped.
			boolean succ = uhf.uhfJump2Boot() && uhf.uhfStartUpdate();
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				// Rounds up so a short tail still gets a frame: a 130-byte file gives count = 3.
				int count = (int) Math.ceil((double) file.length() / PACKAGE_SIZE);
				for (int i = 0; succ && i < count; i++) {
					// Each frame is 64 bytes except the last, which holds what is left. For 130
					// bytes, i = 2 gives min(64, 130 - 128) = 2.
					byte[] frame = new byte[(int) Math.min(PACKAGE_SIZE, file.length() - (long) i * PACKAGE_SIZE)];
					// readFully fills exactly frame.length bytes or throws. The catch below then
					// marks the run as failed.
					raf.readFully(frame);
					// Sent before the frame is written, so the dialog shows 0% for the first frame
					// and (count-1)*100/count at most, e.g. 66% for 3 frames.
					publishProgress(i, count);
					// The first frame the module rejects ends the loop through the succ condition.
					succ = uhf.uhfUpdating(frame);
				}
			} catch (IOException e) {
				succ = false;
			}
			// uhfStopUpdate is called first so it runs even when succ is already false; putting
			// succ first would let && skip it.
			succ = uhf.uhfStopUpdate() && succ;
			uhf.free();
			return succ;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(activity.getString(R.string.app_msg_Upgrade));
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Integer division, so the percentage is rounded down, e.g. 1 * 100 / 3 gives 33.
			progressDialog.setMessage("" + values[0] * 100 / values[1] + "% " + activity.getString(R.string.app_msg_Upgrade));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog();
			tvMsg.setText(result ? R.string.uhf_msg_upgrade_succ : R.string.uhf_msg_upgrade_fail);
			tvMsg.setTextColor(result ? Color.GREEN : Color.RED);
			UIHelper.showToast(activity, result ? R.string.uhf_msg_upgrade_succ : R.string.uhf_msg_upgrade_fail);
		}
	}

	private class FileReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			etFilePath.setText(intent.getStringExtra(FileManagerActivity.EXTRA_FILE_PATH));
			moveCursorToEnd(etFilePath);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(fileReceiver);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

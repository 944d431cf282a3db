/*
 * Uploads a local file to an HTTP endpoint with NetProgressTask and shows its size, start and stop
 * times, and average speed. The path comes from the text field, which FileSelectReceiver fills
 * when FileManagerActivity broadcasts a selection; the receiver is registered in initViews and
 * unregistered in onDestroy. When the intent carries fromAuto, onCreate picks the URL and time
 * limit by network type, fills in a fixed test file, and starts the upload at once. That result is
 * then stored in appContext as pass or fail plus text, and AutoRunNetworkActivity is started.
 */
package com.rscja.ht.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.listener.ResultListener;
import com.rscja.ht.model.Params;
import com.rscja.ht.model.Result;
import com.rscja.ht.net.NetProgressTask;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.util.NetworkUtil;
import com.rscja.ht.util.StringUtils;

import java.io.File;

public class UploadActivity extends BaseActivity {
	private Button btnBrowser;
	private Button btnUpload;
	private EditText et_path;
	private FileSelectReceiver receiver = null;
	private TextView tvResult;

	/**
	 * Read from the intent in onCreate. Only when it is true does a result set appContext fields
	 * and start the next activity.
	 */
	private boolean fromAuto = false;
	/**
	 * Read from the intent only in auto mode on WIFI, then passed on to AutoRunNetworkActivity.
	 */
	private boolean intranet = false;
	/**
	 * The longest upload, in seconds, that still counts as a pass: 10 by default, 30 on WIFI, and
	 * 60 or 10 on other networks depending on isSlowNetwork().
	 */
	private int timeLimit = 10;
	/**
	 * Only the initial value; onCreate always replaces it before any upload.
	 */
	String postUrl = "http://203.0.113.10:8032/Test/Upload.aspx";
	String TAG = "UploadActivity";

	private void initViews() {
		btnBrowser = (Button) findViewById(R.id.btnBrowser);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		et_path = (EditText) findViewById(R.id.et_file);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvResult = (TextView) findViewById(R.id.tvResult);

		// The title is filled with the current network type.
		tvTitle.setText(String.format(getString(R.string.upload_title), networkType));

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnBrowser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 文件浏览器
				UIHelper.startFileManager(UploadActivity.this);
			}
		});

		btnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkAndUpload();
			}
		});

		// Registered here and unregistered in onDestroy.
		receiver = new FileSelectReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(FileManagerActivity.ACTION_FILE_SELECTED);
		registerReceiver(receiver, filter);
	}

	private void uploadFile(String filePath) {
		NetProgressTask upTask = new NetProgressTask(this);
		upTask.startUpload(getString(R.string.download_msg_uploading), postUrl, filePath, new ResultListener() {

			@Override
			public void onResult(Result result, Params param) {
				if (result.isSuccess()) {
					// getStartOffset() is used as the file size and getRepeatCount() as the
					// elapsed seconds; for example, 1048576 over 4 s passes 262144 per second to
					// formatBitrate.
					String msg = getString(R.string.up_msg_file_size) + FileUtils.formatSize(param.getStartOffset())
							+ "\n" + getString(R.string.up_msg_start_time) + StringUtils.formatTime(param.getStartTime())
							+ "\n" + getString(R.string.up_msg_stop_time) + StringUtils.formatTime(param.getEndTime()) + "\n"
							+ getString(R.string.up_msg_total_time) + param.getRepeatCount() + "s" + "\n"
							+ getString(R.string.up_msg_avg_speed)
							+ FileUtils.formatBitrate(param.getStartOffset() / param.getRepeatCount()) + "/s";

					tvResult.setText(msg);

					// A manual upload stops after showing the figures.
					if (!fromAuto) {
						return;
					}
					// Passes only when the elapsed seconds do not exceed timeLimit; with a limit
					// of 10, 10 s passes and 11 s fails.
					if (param.getRepeatCount() > timeLimit) {
						appContext.uploadOk = false;
					} else {
						appContext.uploadOk = true;
					}

					appContext.uploadText = postUrl + "\n" + msg;

					// intranet is forwarded so the next step keeps the same server choice.
					Intent intent = new Intent(UploadActivity.this, AutoRunNetworkActivity.class);
					intent.putExtra("fromAuto", true);
					intent.putExtra("intranet", intranet);
					UploadActivity.this.startActivity(intent);
				} else {
					// The duration argument 1 is passed to showToastWithDuration.
					UIHelper.showToastWithDuration(UploadActivity.this, "error：" + result.getMessage(), 1);
					
					if (!fromAuto) {
						return;
					}
					
					// In auto mode any failed upload is recorded as a fail.
					appContext.uploadOk = false;
					appContext.uploadText = postUrl + "\n" + getString(R.string.download_msg_up_fail) + " " + result.getMessage();

					Intent intent = new Intent(UploadActivity.this, AutoRunNetworkActivity.class);
					intent.putExtra("fromAuto", true);
					intent.putExtra("intranet", intranet);
					UploadActivity.this.startActivity(intent);
				}
			}
		});
	}

	/**
	 * 验证有效性
	 */
	private void checkAndUpload() {

		// 判读是否联网
		if (!NetworkUtil.isConnected(UploadActivity.this)) {
			// Connectivity is checked before the path, so an empty path with no network reports
			// the network message.
			UIHelper.showToast(UploadActivity.this, R.string.up_msg_net_not_conn);
			return;
		}
		String path = et_path.getText().toString();
		// The cast selects StringUtils.isEmpty's CharSequence overload.
		if (StringUtils.isEmpty((CharSequence) path)) {
			UIHelper.showToast(UploadActivity.this, R.string.up_msg_sel_file);
			return;
		} else {
			File file = new File(path);
			// Only existence is checked here; the file is not opened before the upload starts.
			if (file.exists()) {
				uploadFile(path);
			} else {
				UIHelper.showToast(UploadActivity.this, R.string.up_msg_file_not_exist);
			}
		}
	}

	@Override
	public void moveCursorToEnd(EditText edittext) {
		// Places the caret after the last character so the end of a long path stays in view.
		CharSequence text = edittext.getText();
		if (text instanceof Spannable) {

			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_upload);

		this.autoRunMode = true;
		// The host and port come from AppConfig.getServer, with a default passed in, and the fixed
		// path is appended.
		postUrl = "http://" + AppConfig.getInstance(appContext).getServer("203.0.113.10:8032") + "/Test/Upload.aspx";

		initViews();

		// Read after initViews, so et_path already exists when the auto path is filled in below.
		fromAuto = this.getIntent().getBooleanExtra("fromAuto", false);
		if (fromAuto) {
			prepareAutoRun();
			// A case-insensitive match: any network type containing WIFI takes this branch.
			if(networkType.toUpperCase().contains("WIFI")){
				timeLimit = 30;
				intranet = this.getIntent().getBooleanExtra("intranet", false);
				
				if(intranet){
					// The intranet case asks AppConfig for the server with a different default.
					postUrl = "http://" + AppConfig.getInstance(appContext).getServer("192.168.100.13:8032") + "/Test/Upload.aspx";
				}
				
			}else{
				
				timeLimit = appContext.isSlowNetwork() ? 60 : 10;
				
				// On non-WIFI networks a TestPath.txt file under handsetDir, if present and
				// non-empty, replaces the host; port 8032 and the fixed path are appended to its
				// contents.
				String pathFile = AppConfig.handsetDir + "TestPath.txt";
				if (new File(pathFile).exists()) {
					String newIp = FileUtils.readFile(pathFile);
					
					if(newIp!=null && !newIp.isEmpty()){
						
						Log.d(TAG, "---------newIP=" + newIp);
						postUrl = "http://" + newIp + ":8032/Test/Upload.aspx";
						
					}
				}
			}

			Log.e(TAG, "---------postUrl=" + postUrl);
			
			// A fixed test file under handsetDir; checkAndUpload still checks the network and that
			// the file exists.
			et_path.setText(AppConfig.handsetDir+"Downloadtest/down.tmp");
			checkAndUpload();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// receiver is set in initViews, which onCreate always calls; the check only guards the
		// unregister.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * 接收从文件管理器选择完文件后的广播
	 * 
	 */
	private class FileSelectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The intent filter registers only this action; the check repeats it before reading
			// the extra.
			if (action.equals(FileManagerActivity.ACTION_FILE_SELECTED)) {
				// The selected path travels in the "filepath" extra and replaces whatever was
				// typed.
				String filepath = intent.getStringExtra("filepath");
				et_path.setText(filepath);

				moveCursorToEnd(et_path);
			}
		}
	}

}

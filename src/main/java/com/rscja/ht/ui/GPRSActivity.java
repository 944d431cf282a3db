/*
 * Runs a repeated network test and counts successes and failures on screen. Each round either
 * issues an HTTP GET to a configured host, or writes a random 51200-character file to external
 * storage and sends it with UploadUtils.post along with four form fields. onClick reads the two
 * spinners into targetCount and mode, resets the counters and starts the first round on a worker
 * thread. Each worker posts what 1 or 0 to messageHandler on the main thread, which updates the
 * views and posts 3. Handling 3 increments finishedCount and then either stops or starts the next
 * round. The four counters are changed only in onClick and the handler.
 */
package com.rscja.ht.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.model.Result;
import com.rscja.ht.net.HttpUtils;
import com.rscja.ht.util.UploadUtils;
import com.rscja.ht.view.LoginProgressDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPRSActivity extends BaseActivity implements View.OnClickListener {
	private TextView resultView;
	private TextView successView;
	private TextView failView;
	private Button sendButton;
	private Button endButton;
	private Spinner countSpinner;
	private Spinner typeSpinner;
	private List<String> countLabels;
	private List<String> typeLabels;
	private ArrayAdapter<String> countAdapter;
	private ArrayAdapter<String> actionAdapter;
	private Context context;
	private LoginProgressDialog progressDialog;

	private long targetCount = 1; // 循环上传次数
	private long finishedCount = 0; //已完成执行次数
	private int successCount = 0; //成功次数
	private int failCount = 0; //失败次数

	/**
	 * Indexed by the count spinner position: position 2 gives 100 rounds, and position 6, labelled
	 * unlimited, gives Long.MAX_VALUE - 1000, far more rounds than can run at one every few
	 * seconds.
	 */
	private static final long[] REPEAT_COUNTS = { 1, 10, 100, 200, 500, 1000, Long.MAX_VALUE - 1000, Long.MAX_VALUE - 1000 };

	/**
	 * Maps the type spinner position to mode: position 0 gives 1, the GET round, and position 1
	 * gives 2, the file upload.
	 */
	private static final int[] MODE_CODES = { 1, 2 };

	private int mode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gprs);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Replaces the field's initial URL with one built from the host AppConfig.getServer
		// returns when given the literal.
		uploadUrl = "http://" + AppConfig.getInstance(appContext).getServer("203.0.113.10:8032") + "/Test/Upload.aspx";
		initViews();
	}

	/**
	 * Builds len characters picked uniformly from 10 digits, or from 34 characters when letters
	 * are allowed (the lowercase set has no l or o). The whole string is redrawn until it holds at
	 * least two digits. With letters, each character is a digit with chance 10/34. Expects len of
	 * at least 2, since a shorter string can never pass the check.
	 */
	private String randomString(boolean onlyDigital, int len) {
		String seedString = "1234567890";
		if (!onlyDigital) {
			seedString = seedString + "abcdefghijkmnpqrstuvwxyz";
		}
		String resultString = null;
		boolean flag = true;
		// regenerate until the string holds at least two digits
		while (flag) {
			resultString = "";
			int seedLength = seedString.length();
			int isNumber_num = 0; // 数字个数
			for (int i = 0; i < len; i++) {
				// Math.random is below 1, so the floor is at most seedLength - 1 and always a
				// valid index.
				int randomNum = (int) Math.floor(Math.random() * seedLength);
				if ((seedString.charAt(randomNum) >= '0') && (seedString.charAt(randomNum) <= '9')) {
					isNumber_num = isNumber_num + 1;
				}
				resultString = resultString + seedString.charAt(randomNum);
			}
			if (isNumber_num >= 2) {
				flag = false;
			}
		}
		return resultString;
	}

	private void initViews() {
		context = this;
		resultView = (TextView) findViewById(R.id.result);
		successView = (TextView) findViewById(R.id.tv_success);
		failView = (TextView) findViewById(R.id.tv_fail);
		sendButton = (Button) findViewById(R.id.send);
		endButton = (Button) findViewById(R.id.end);
		countSpinner = (Spinner) findViewById(R.id.spinner);
		typeSpinner = (Spinner) findViewById(R.id.spinner1);

		sendButton.setOnClickListener(this);
		endButton.setOnClickListener(this);

		countLabels = new ArrayList<String>();
		countLabels.add(" 1次");
		countLabels.add(" 10次");
		countLabels.add(" 100次");
		countLabels.add(" 200次");
		countLabels.add(" 500次");
		countLabels.add(" 1000次");
		countLabels.add(" 无限次");

		typeLabels = new ArrayList<String>();
		typeLabels.add("访问百度");
		typeLabels.add("上传文件");

		countAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countLabels);
		countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countSpinner.setAdapter(countAdapter);

		actionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeLabels);
		actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(actionAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			// Both positions index the arrays directly, so the spinners' item order must line up
			// with REPEAT_COUNTS and MODE_CODES.
			int position = countSpinner.getSelectedItemPosition();
			int position1 = typeSpinner.getSelectedItemPosition();
			Log.e("gprsdemo", ",,,,,,,,,,Position=" + position + ",Position1=" + position1 + ",,,,,,,,,,");
			targetCount = REPEAT_COUNTS[position];
			mode = MODE_CODES[position1];
			successCount = 0;
			failCount = 0;
			finishedCount = 0;
			successView.setText("成功：" + successCount);
			failView.setText("失败：" + failCount);
			// Outside touches are blocked while the first round runs; the handler dismisses the
			// dialog when any message arrives.
			progressDialog = new LoginProgressDialog(context);
			progressDialog.setTouchOutsideCancelable(false);
			progressDialog.show();
			if (mode == 1) {
				pingBaidu();
			} else {
				uploadFile();
			}

			sendButton.setEnabled(false);
			endButton.setEnabled(true);

			break;
		case R.id.end:
			sendButton.setEnabled(true);
			endButton.setEnabled(false);
			// Dropping a queued 3 keeps the next round from starting, and message 4 zeroes
			// targetCount. A worker still running still reports, and its result posts 3 with no
			// delay because finishedCount + 1 >= 0. That 3 then makes finishedCount 1 >= 0 and
			// ends the run.
			messageHandler.removeMessages(3);
			messageHandler.sendEmptyMessage(4);
			break;
		}
		Log.e("gprsdemo", targetCount + ",type1=" + mode + ",onClick,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,");
	}

	private void pingBaidu() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A failed Result and a thrown exception both become a what 0 message with the
					// failure text, so every round reports exactly once.
					Result result = requester.httpGet("http://" + AppConfig.getInstance(appContext).getServer("www.baidu.com"));
					if (result.isSuccess()) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result.getMessage();
						messageHandler.sendMessage(msg);
					} else {
						messageHandler.sendMessage(messageHandler.obtainMessage(0, "请求失败"));
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "请求失败";
					messageHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}).start();
	}

	HttpUtils requester = new HttpUtils();

	String uploadUrl = "http://203.0.113.10:8032/Test/Upload.aspx";
	String sendUserId = "20170720";
	String sendEmail = "gd";
	String sendName = "test";
	String receiveEmail = "receiver@mail.example";

	private void uploadFile() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Eight random characters plus the suffix give a 13-character name.
				String fileName = randomString(false, 8) + "t.log";
				// Kept in a field so the handler can delete the file before the next round or when
				// the run ends.
				uploadTempFile = new File(Environment.getExternalStorageDirectory(), fileName);
				final String fileData = randomString(false, 50 * 1024);

				Map<String, String> params = new HashMap<String, String>();
				params.put("send_userId", sendUserId);
				params.put("send_email", sendEmail);
				params.put("send_name", sendName);
				params.put("receive_email", receiveEmail);

				Map<String, File> files = new HashMap<String, File>();
				files.put("uploadfile", uploadTempFile);
				try {
					uploadTempFile.createNewFile();
					RandomAccessFile mm = new RandomAccessFile(uploadTempFile, "rwd");
					try {
						// For a newly created file the length is 0, so the data starts at offset
						// 0; if the name already existed, the data goes after the existing
						// content. Mode rwd makes content writes go straight to storage.
						long begin = uploadTempFile.length();
						mm.seek(begin);
						mm.write(fileData.getBytes());
					} finally {
						// Closing in finally releases the handle even if write throws, and the
						// close happens before the post.
						mm.close();
					}

					String info = UploadUtils.post(uploadUrl, params, files);
					Log.e("gprsdemo", "write File:" + fileName + ",request=" + info);
					// Only a reply containing Success counts; any other reply is reported as a
					// failure. A null reply throws in contains and reaches the catch, which is
					// also a failure.
					if (info.contains("Success")) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = "write File:" + fileName + ",request=" + info;
						messageHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = "请求失败";
						messageHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					Log.e("gprsdemo", "Error on write File:" + e);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "请求失败";
					messageHandler.sendMessage(msg);
					e.printStackTrace();
				}

			}
		}).start();
	}

	File uploadTempFile;
	// 0: request failed, 1: request succeeded, 3: next round, 4: stop
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the current round's wait, so the dialog is dismissed first
			// whatever the message type.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 1:
				String res = msg.obj.toString();
				// Keeps at most the first 500 characters, so a long page body does not flood the
				// result view.
				if (res.length() > 500) {
					res = res.substring(0, 500);
				}
				resultView.setText(res);
				successCount++;
				successView.setText("成功：" + successCount + "");
				// Both outcomes post 3, so each round counts once toward finishedCount. The 3-second
				// pause before the next round is a message delay, so the main thread stays free.
				messageHandler.sendEmptyMessageDelayed(3, finishedCount + 1 >= targetCount ? 0 : 3000);
				break;
			case 0:
				resultView.setText(msg.obj.toString());
				failCount++;
				failView.setText("失败：" + failCount + "");
				// With targetCount 1, finishedCount is 0, and 0 + 1 >= 1 holds, so 3 is posted at
				// once. With 10, rounds 1 to 9 wait 3000 ms and the last one does not wait.
				messageHandler.sendEmptyMessageDelayed(3, finishedCount + 1 >= targetCount ? 0 : 3000);
				break;
			case 3:
				// Rounds are counted here rather than in cases 0 and 1, so a 3-round run ends when
				// this reaches 3 after the third result.
				finishedCount++;
				if (finishedCount >= targetCount) { //循环次数到
					sendButton.setEnabled(true);
					endButton.setEnabled(false);
					// In upload mode the last temp file is deleted when the run ends. Between
					// rounds the old file is deleted before uploadFile creates a new one, so at
					// most one test file remains.
					if (mode == 2 && uploadTempFile.exists()) {
						try {
							if (uploadTempFile.exists()) {
								uploadTempFile.delete();
							}
						} catch (Exception e) {
						}
					}
				} else {
					progressDialog = new LoginProgressDialog(context);
					progressDialog.setTouchOutsideCancelable(false);
					progressDialog.show();
					if (mode == 1) {
						pingBaidu();
					} else {
						try {
							if (uploadTempFile.exists()) {
								uploadTempFile.delete();
							}
						} catch (Exception e) {
						}
						uploadFile();
					}
				}
				break;
			case 4:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// With targetCount at 0, any late result ends the run at its next 3, as in the
				// end-button case.
				targetCount = 0;
				finishedCount = 0;
				break;
			}

		}
	};

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

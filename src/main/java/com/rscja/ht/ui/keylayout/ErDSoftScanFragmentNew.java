/*
 * Runs a 2D barcode scan test screen where scans are triggered through the activity's scanner and
 * the results arrive as broadcasts. The start button or the scan key calls toggleDecode, which
 * starts a DecodeThreadNew that triggers one scan or, in continuous mode, repeats until stopped,
 * with a pause between scans. ScanReceiver is registered when the activity is created and
 * unregistered when the view is destroyed. It sorts each broadcast into cancel, success, mismatch
 * or failure, updates the counters and per-mille rates, plays a sound and appends the text. The
 * shared idle flag is cleared before each scan and set again by the receiver, so the loop waits
 * for one result before the next scan, and mismatches are appended to an error log file.
 */
package com.rscja.ht.ui.keylayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.ScanerLedLight;
import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.util.DateUtils;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.ui.ErDSoftActivity_new;
import com.rscja.ht.util.SoundUtils;
import com.velverex.SettingsManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Description 二维扫描测试界面
 */
public class ErDSoftScanFragmentNew extends BaseFragment {

	/**
	 * Set in onActivityCreated; supplies the scanner, the receiver registration and the scroll
	 * helper.
	 */
	private ErDSoftActivity_new activity;

	@ViewInject(R.id.btn_Clear)
	private Button btnClear;

	@ViewInject(R.id.tv_result)
	private TextView tvResult;

	@ViewInject(R.id.tv_scan_count)
	private TextView tvScanCount;

	@ViewInject(R.id.tv_succ_count)
	private TextView tvSuccCount;

	@ViewInject(R.id.tv_fail_count)
	private TextView tvFailCount;

	@ViewInject(R.id.tv_error_count)
	private TextView tvErrorCount;

	@ViewInject(R.id.tv_succ_rate)
	private TextView tvSuccRate;

	@ViewInject(R.id.tv_fail_rate)
	private TextView tvFailRate;

	@ViewInject(R.id.tv_error_rate)
	private TextView tvErrorRate;

	@ViewInject(R.id.tv_decode_time)
	private TextView tvDecodeTime;

	@ViewInject(R.id.cbContinuous)
	private CheckBox cbContinuous;

	@ViewInject(R.id.cbCompare)
	private CheckBox cbCompare;

	@ViewInject(R.id.et_between)
	private EditText etBetween;

	/**
	 * Holds the latest decode thread; a new one is assigned only when no scan is in flight.
	 */
	private Thread decodeThread;

	@ViewInject(R.id.svResult)
	private ScrollView svResult;

	private Button btnStart;

	@ViewInject(R.id.et_init_barcode)
	private EditText etInitBarcode;

	/**
	 * Reference barcode for compare mode; a broadcast whose data differs from it counts as an
	 * error.
	 */
	private String barcodeText;

	private CheckBox cbAuxiliaryLight;

	private long startTime;

	/**
	 * Changed only by ScanReceiver; a cancel broadcast leaves all three untouched.
	 */
	int successCount = 0, failCount = 0, errorCount = 0;
	/**
	 * True while no continuous run is active; DecodeThreadNew leaves its loop once this is true.
	 */
	private boolean threadStop = true;
	/**
	 * ScanReceiver drops broadcasts while this is false.
	 */
	private boolean fragmentResumed = false;
	/**
	 * False from a scan trigger until ScanReceiver handles its broadcast or the fragment pauses.
	 */
	private AtomicBoolean idle = new AtomicBoolean(true);

	/**
	 * Named once per view creation from the current time, so the mismatches of one view session
	 * append to one file.
	 */
	private String errorFileName;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (ErDSoftActivity_new) getActivity();


		// Scan results come in as broadcasts with this action; the receiver stays registered until
		// onDestroyView.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmeren.broadcast");
		activity.registerReceiver(scanReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_er_dsoft_scan_fragment_new, container, false);
		ViewUtils.inject(this, view);


		errorFileName = "error_" + DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") + ".txt";
		Log.e("ErDSoftScanFragment", "onCreateView() threadStop=" + threadStop);

		btnStart = (Button) view.findViewById(R.id.btn_Start);
		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleDecode();
			}
		});

		cbAuxiliaryLight = (CheckBox) view.findViewById(R.id.cbAuxiliaryLight);
		// The auxiliary light box is hidden unless the device model contains one of the four
		// listed identifiers.
		if (!AppContext.getModel().contains("C70") && !AppContext.getModel().contains("C71") && !AppContext.getModel().contains("C72") && !AppContext.getModel().contains("C75"))
			cbAuxiliaryLight.setVisibility(View.GONE);
		cbAuxiliaryLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbAuxiliaryLight.isChecked())
					ScanerLedLight.getInstance().openAuxiliaryLight(activity);
				else
					ScanerLedLight.getInstance().closeAuxiliaryLight(activity);
			}
		});
		// setChecked fires no click listener, so this unchecks the box 10 ms later without
		// switching the light.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				cbAuxiliaryLight.setChecked(false);
			}
		}, 10);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		successCount = failCount = errorCount = 0;
		ScanerLedLight.getInstance().closeAuxiliaryLight(activity);
		// Pairs with the registration in onActivityCreated.
		activity.unregisterReceiver(scanReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		fragmentResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		fragmentResumed = false;
		// Ends a continuous loop; resetting idle lets the next start create a new thread even if
		// no result broadcast arrived.
		threadStop = true;
		cbContinuous.setEnabled(true);
		btnStart.setText(getString(R.string.title_scan));
		btnClear.setEnabled(true);
		if (activity.scanner != null) {
			idle.set(true);
		}
	}

	@Override
	public void resetState() {
		// The same toggle as the start button: it starts a run when stopped and stops it when
		// running.
		toggleDecode();
	}

	/**
	 * 清空
	 * @param view
	 */
	@OnClick(R.id.btn_Clear)
	public void btn_Clear_onClick(View view) {
		resetCounts();
	}

	/**
	 * 释放资源
	 */
	@Override
	public void releaseResources() {
		if (!cbContinuous.isChecked()) {
			idle.get();
		}
	}

	/**
	 * 获取条码总数
	 * @return 返回当前扫码的总次数
	 */
	private int getTotalCount() {
		return successCount + failCount + errorCount;
	}

	/**
	 * Synchronized because it is reached both from the start button and from resetState (the scan
	 * key).
	 */
	private synchronized void toggleDecode() {
		// In single mode threadStop stays true, so the thread scans once and the labels do not
		// change.
		if (threadStop) {
			boolean isContinuous = cbContinuous.isChecked();
			int between = 0;
			if (isContinuous) {
				btnStart.setText(getString(R.string.title_stop));
				threadStop = false;

				String strBetween = etBetween.getText().toString();
				// An empty interval field gives no pause; otherwise the text goes through
				// HexUtils.toInt with 100 as its second argument, and the value is slept in
				// milliseconds.
				between = HexUtils.isEmpty(strBetween) ? 0 : HexUtils.toInt(strBetween, 100);

				btnClear.setEnabled(false);
				cbContinuous.setEnabled(false);

			}

			barcodeText = etInitBarcode.getText().toString();

			// Starts a thread only when no scan is pending; in continuous mode a pending scan
			// makes the branch below undo the stop label and disabled controls set above.
			if (idle.get()) {
				decodeThread = new DecodeThreadNew(isContinuous, between);

				decodeThread.start();
			} else if (isContinuous) {
				btnStart.setText(getString(R.string.title_scan));
				threadStop = true;
				cbContinuous.setEnabled(true);
				btnClear.setEnabled(true);
			}

			Log.d("ErDSoftScanFragment", "doDecode() startThread threadStop=" + threadStop + " isIdle=" + idle.get());
		} else {
			btnStart.setText(getString(R.string.title_scan));
			threadStop = true;

			idle.get();

			cbContinuous.setEnabled(true);
			btnClear.setEnabled(true);
		}
	}

	/**
	 * 更新统计信息
	 */
	private void updateStats() {
		int total = successCount + failCount + errorCount;
		if (total > 0) {
			tvScanCount.setText(String.valueOf(total));
			tvSuccCount.setText(String.valueOf(successCount));
			tvFailCount.setText(String.valueOf(failCount));
			tvErrorCount.setText(String.valueOf(errorCount));

			// Per-mille rates with integer division, e.g. 1 error out of 3 gives 1*1000/3 = 333‰;
			// a total of 0 skips the block.
			tvErrorRate.setText(String.valueOf(errorCount * 1000 / total) + "‰");
			tvSuccRate.setText(String.valueOf(successCount * 1000 / total) + "‰");
			tvFailRate.setText(String.valueOf(failCount * 1000 / total) + "‰");
		}

		// Measured from the startTime DecodeThreadNew set just before its last startScan
		// call.
		long decodeTime = System.currentTimeMillis() - startTime;
		tvDecodeTime.setText(decodeTime + " ms");
	}

	/**
	 * 重置计数
	 */
	private void resetCounts() {
		tvResult.setText("");
		successCount = failCount = errorCount = 0;

		etInitBarcode.setText("");

		tvScanCount.setText(String.valueOf(0));
		tvSuccCount.setText(String.valueOf(successCount));
		tvFailCount.setText(String.valueOf(failCount));
		tvErrorCount.setText(String.valueOf(errorCount));

		tvErrorRate.setText(String.valueOf(0));
		tvSuccRate.setText(String.valueOf(0));
		tvFailRate.setText(String.valueOf(0));

		tvDecodeTime.setText(String.valueOf(0));

		btnStart.setText(getString(R.string.title_scan));
		// Marks the run as stopped, so the next toggle starts a new run.
		threadStop = true;
	}

	/**
	 * Runs scans off the main thread; the constructor's values replace the field defaults, and the
	 * delay is in milliseconds.
	 */
	private class DecodeThreadNew extends Thread {
		private boolean continuous = false;
		private long delayMs = 1 * 1000;

		public DecodeThreadNew(boolean continuous, int delayMs) {
			this.continuous = continuous;
			this.delayMs = delayMs;
		}

		@Override
		public void run() {
			super.run();

			do {
				Log.i("ErDSoftScanFragment", "DecodeThread run() isIdle=" + idle.get() + " isContinuous=" + continuous + " threadStop=" + threadStop);

				startTime = System.currentTimeMillis();
				// Each pass calls startScan with BARCODE_2D, and ScanReceiver sets idle when
				// the result broadcast arrives.
				idle.set(false);

				activity.scanner.startScan(activity, SettingsManager.BarcodeType.BARCODE_2D);

				if (continuous) {
					// 等待本次扫码结束或被停止
					while (true) {
						// Spins until the receiver sets idle, onPause resets it, or a stop
						// arrives; only then does the pause begin.
						if (idle.get() || threadStop)
							break;
					}

					try {
						Thread.sleep(delayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (continuous && !threadStop);
		}
	}

	/**
	 * One instance, so the object registered in onActivityCreated is the one unregistered in
	 * onDestroyView.
	 */
	ScanReceiver scanReceiver = new ScanReceiver();



	class ScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String strResult = "";
			if (!fragmentResumed) {
				return;
			}
			// The display is cleared whenever the count already recorded is a multiple of 500,
			// zero included.
			int barcodeCount = successCount + errorCount + failCount;

			// 每扫描完500个条码清空显示栏
			if (barcodeCount % 500 == 0) {
				tvResult.setText(strResult);
			}
			// Each broadcast carries the decoded text in data and an outcome in SCAN_STATE; a
			// cancel only frees the loop and counts nothing.
			String data = intent.getStringExtra("data");
			String SCAN_STATE = intent.getStringExtra("SCAN_STATE");
			if (SCAN_STATE.equals("cancel")) {
				idle.set(true);
			} else {
				// Non-empty data is a success or a mismatch; null or empty data counts as a
				// failure.
				if (data != null && !data.equals("")) {
					if (cbCompare.isChecked()) {
						barcodeText = etInitBarcode.getText().toString();
						// 比较初始化条形码与扫描条形码。
						if (HexUtils.isEmpty(barcodeText)) {
							// With an empty reference, the first received barcode becomes the
							// reference and so counts as a success.
							etInitBarcode.setText(data);
							barcodeText = etInitBarcode.getText().toString();
						}

						// 超出比较的，提示错误
						if (!barcodeText.equals(data)) {
							errorCount++;

							strResult = getString(R.string.yid_msg_scan_error) + "：";
							updateStats();

							AppContext.playSound(SoundUtils.SERROR);

							// The log line holds the time, the ordinal of this result, the error
							// text with the data, and the time since the last scan trigger.
							String logStr = String.format("%s\t第%d次\t%s\t解码时间：%d ms\n", DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"), successCount + failCount + errorCount, strResult + data, (System.currentTimeMillis() - startTime));
							FileUtils.writeTextWithDirs(AppConfig.barcodeDir + errorFileName, logStr, true);

						} else {
							successCount++;
							updateStats();
							AppContext.playSound(SoundUtils.BARCODE_BEEP);
						}
					} else {
						successCount++;
						// Without compare mode the reference is cleared, so switching to compare
						// mode later takes the next scan as its reference.
						barcodeText = "";
						etInitBarcode.setText(barcodeText);
						updateStats();

						AppContext.playSound(SoundUtils.BARCODE_BEEP);
					}
					strResult += data + "\n";
					tvResult.append(strResult);

					activity.scrollToBottom(svResult, tvResult);
				} else {
					failCount++;
					strResult = getString(R.string.yid_msg_scan_fail) + "\n";
					AppContext.playSound(SoundUtils.SERROR);
					tvResult.append(strResult);
					updateStats();
				}
			}

			// Set after every handled broadcast, so the continuous loop moves on to its pause and
			// next scan.
			idle.set(true);
		}
	}

}

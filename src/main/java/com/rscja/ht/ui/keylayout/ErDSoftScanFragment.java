/*
 * Runs a 2D barcode scan test screen on top of the activity's soft decoder. The start button or
 * the scan key calls toggleDecode, which starts a DecodeThread that triggers one scan or, in
 * continuous mode, keeps triggering scans with a pause between them. Results come back through
 * scanCallback, which sorts each one into cancel, success, failure or mismatch, updates the
 * counters and rates, plays a sound and appends the text. The idle flag links the two sides: the
 * thread clears it before each scan and the callback sets it again, so the loop waits for one
 * result before it starts the next scan. Mismatches are appended to an error log, and each
 * continuous run rewrites a summary file after every result.
 */
package com.rscja.ht.ui.keylayout;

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
import com.rscja.ht.ui.ErDSoftActivity;
import com.rscja.ht.util.SoundUtils;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Description 二维扫描测试界面
 */
public class ErDSoftScanFragment extends BaseFragment {

	/**
	 * Set in onActivityCreated; gives access to the shared barcode reader and the scroll helper.
	 */
	private ErDSoftActivity activity;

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
	 * Volatile because DecodeThread compares itself with this field from its own thread; assigning
	 * a newer thread makes an older loop end after its current pass.
	 */
	private volatile Thread decodeThread;

	@ViewInject(R.id.svResult)
	private ScrollView svResult;

	private Button btnStart;

	@ViewInject(R.id.et_init_barcode)
	private EditText etInitBarcode;

	/**
	 * Reference barcode for compare mode, read from etInitBarcode; a scan counts as an error when
	 * its trimmed text differs from it.
	 */
	private String barcodeText;

	private CheckBox cbAuxiliaryLight;

	/**
	 * Time of the latest scan trigger, written by DecodeThread and read on the result path to
	 * report decode time.
	 */
	private long startTime;

	/**
	 * Only results change these; a cancelled scan leaves all three as they are.
	 */
	int successCount = 0, failCount = 0, errorCount = 0;
	/**
	 * True while no continuous run is active; DecodeThread leaves its loop once this becomes true.
	 */
	private boolean threadStop = true;
	private boolean fragmentResumed = false;
	/**
	 * False from the moment a scan is triggered until its result, or a stop, sets it back;
	 * toggleDecode starts a new thread only when it is true.
	 */
	private AtomicBoolean idle = new AtomicBoolean(true);

	private String logTag = "DeviceAPI_ErDSoftFrag";
	/**
	 * Named once per view creation from the current time, so all mismatches of one view session
	 * append to the same file under AppConfig.barcodeDir.
	 */
	private String errorFileName;

	/**
	 * Summary file of the current continuous run; it is empty outside continuous mode, so
	 * updateStats writes nothing then.
	 */
	private String logPath = "";

	// region 二维扫码监听

	public Barcode2DWithSoft.ScanCallback scanCallback = new Barcode2DWithSoft.ScanCallback() {
		/**
		 * 扫码完成事件
		 * @param resultCode 返回码
		 * @param length 结果长度(0：扫码超时、-1：手动取消、大于0：扫码结果有效)。
		 * @param data 条码数据。
		 */
		@Override
		public void onScanComplete(int resultCode, int length, byte[] data) {
			// Length carries the outcome: -1 means cancel, 0 timeout, and a positive value the
			// number of valid bytes in data.
			Log.d(logTag, "onScanComplete() isCurrFrag=" + fragmentResumed + ",length=" + length);

			// 如果当前页面在后台，就不处理扫码返回
			if (!fragmentResumed) {
				return;
			}

			String strResult = "";
			// The display is cleared whenever the count already recorded is a multiple of 500,
			// zero included, so the result after the 500th is shown on an empty view.
			int barcodeCount = successCount + errorCount + failCount;

			// 每扫描完500个条码清空显示栏
			if (barcodeCount % 500 == 0) {
				tvResult.setText(strResult);
			}

			// A cancel (-1) only adds a message; 0 and any other value below 1 count as a failure,
			// with a timeout or failure message.
			if (length < 1) {
				if (length == -1) {
					strResult = getString(R.string.yid_msg_scan_cancel) + "\n";
				} else {
					failCount++;
					strResult = length == 0 ? (getString(R.string.yid_msg_scan_timeout) + "\n") : (getString(R.string.yid_msg_scan_fail) + "\n");
					AppContext.playSound(SoundUtils.SERROR);
				}

				tvResult.append(strResult);
				updateStats();
			} else {
				// Only the first length bytes are decoded, then trimmed, before any comparison.
				String strData = new String(data, 0, length).trim();

				if (cbCompare.isChecked()) {
					barcodeText = etInitBarcode.getText().toString();
					// 比较初始化条形码与扫描条形码。
					if (HexUtils.isEmpty(barcodeText)) {
						// With an empty reference the first decoded barcode becomes the reference,
						// so it is compared against itself and counts as a success.
						etInitBarcode.setText(strData);
						barcodeText = etInitBarcode.getText().toString();
					}

					// 超出比较的，提示错误
					if (!barcodeText.equals(strData)) {
						errorCount++;

						strResult = getString(R.string.yid_msg_scan_error) + "：";
						updateStats();

						AppContext.playSound(SoundUtils.SERROR);

						// The log line holds the time, the ordinal of this result among all
						// results, the error text with the data, and the time since the last scan
						// trigger.
						String logStr = String.format("%s\t第%d次\t%s\t解码时间：%d ms\n", DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"), successCount + failCount + errorCount, strResult + strData, (System.currentTimeMillis() - startTime));
						FileUtils.writeTextWithDirs(AppConfig.barcodeDir + errorFileName, logStr, true);

					} else {
						successCount++;
						updateStats();
						AppContext.playSound(SoundUtils.BARCODE_BEEP);
					}
				} else {
					successCount++;
					// Without compare mode the reference field is cleared, so a later switch to
					// compare mode takes the next scan as its reference.
					barcodeText = "";
					etInitBarcode.setText(barcodeText);
					updateStats();

					AppContext.playSound(SoundUtils.BARCODE_BEEP);
				}
				strResult += strData + "\n";
				tvResult.append(strResult);

				activity.scrollToBottom(svResult, tvResult);
			}
			// Set after every result, cancel included, which releases the continuous loop's wait.
			idle.set(true);
		}
	};

	// endregion

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (ErDSoftActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_er_dsoft_scan, container, false);
		ViewUtils.inject(this, view);

		errorFileName = "error_" + DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") + ".txt";
		Log.d(logTag, "onCreateView() threadStop=" + threadStop);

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
		// Unchecks the box 10 ms later on the main thread; setChecked does not fire the click
		// listener, so the light itself is not switched here.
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
		// Ends a running continuous loop; setting idle after stopScan lets the next start create a
		// fresh thread.
		threadStop = true;
		cbContinuous.setEnabled(true);
		btnStart.setText(getString(R.string.title_scan));
		btnClear.setEnabled(true);
		if (activity.barcodeReader != null) {
			activity.barcodeReader.stopScan();
			idle.set(true);
		}
	}

	@Override
	public void resetState() {
		toggleDecode();
	}

	/**
	 * 绑定扫码监听
	 */
	public void bindScanCallback() {
		if (activity.barcodeReader != null) {
			// Results reach scanCallback only after this has run with a reader present.
			activity.barcodeReader.setScanCallback(scanCallback);
			Log.i(logTag, "doDecode() ScanCallback");
		}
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
		// In continuous mode nothing is stopped here; otherwise a scan still in flight is
		// cancelled.
		if (!cbContinuous.isChecked()) {
			if (!idle.get()) {
				activity.barcodeReader.stopScan();
			}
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
		// In single mode threadStop stays true, so the thread scans once and the button keeps its
		// scan label.
		if (threadStop) {
			boolean isContinuous = cbContinuous.isChecked();
			int between = 0;
			if (isContinuous) {
				btnStart.setText(getString(R.string.title_stop));
				threadStop = false;

				String strBetween = etBetween.getText().toString();
				// An empty interval field gives no pause; otherwise the text goes through
				// HexUtils.toInt with 100 as its second argument, and the value is slept in
				// milliseconds between scans.
				between = HexUtils.isEmpty(strBetween) ? 0 : HexUtils.toInt(strBetween, 100);

				btnClear.setEnabled(false);
				cbContinuous.setEnabled(false);

				String time = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
				// Each continuous run gets its own summary file named from its start time; the
				// directory is created first so the later writes have somewhere to go.
				logPath = AppConfig.barcodeDir + time + ".txt";
				File dir = new File(AppConfig.barcodeDir);
				if (!dir.exists())
					dir.mkdirs();
			} else {
				logPath = "";
			}

			barcodeText = etInitBarcode.getText().toString();

			if (idle.get()) {
				decodeThread = new DecodeThread(isContinuous, between);

				decodeThread.start();
			}

			Log.d(logTag, "doDecode() startThread threadStop=" + threadStop + " isIdle=" + idle.get());
		} else {
			btnStart.setText(getString(R.string.title_scan));
			threadStop = true;

			// A pending scan is cancelled so the waiting loop sees idle or threadStop and exits.
			if (!idle.get()) {
				activity.barcodeReader.stopScan();
			}

			cbContinuous.setEnabled(true);
			btnClear.setEnabled(true);
		}
	}

	/**
	 * 更新统计信息
	 */
	private void updateStats() {
		if (cbContinuous.isChecked()) {
			// In a continuous run the summary file is rewritten, not appended, after every result,
			// so it holds only the latest totals.
			if (logPath != null && !logPath.isEmpty()) {
				String time = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
				StringBuffer sBuffer = new StringBuffer();
				sBuffer.append(time).append("  总次数:").append(getTotalCount()).append("     成功次数:").append(successCount).append("     失败次数:").append(failCount);
				FileUtils.writeText(logPath, sBuffer.toString(), false);
			}
		}

		int total = getTotalCount();
		if (total > 0) {
			tvScanCount.setText(String.valueOf(total));
			tvSuccCount.setText(String.valueOf(successCount));
			tvFailCount.setText(String.valueOf(failCount));
			tvErrorCount.setText(String.valueOf(errorCount));

			// Rates are per mille with integer division, e.g. 7 successes out of 8 give 7*1000/8 =
			// 875‰; a total of 0 skips this block and so avoids dividing by zero.
			tvErrorRate.setText(String.valueOf(errorCount * 1000 / total) + "‰");
			tvSuccRate.setText(String.valueOf(successCount * 1000 / total) + "‰");
			tvFailRate.setText(String.valueOf(failCount * 1000 / total) + "‰");
		}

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

	private class DecodeThread extends Thread {
		private boolean continuous = false;
		private long delayMs = 1 * 1000;

		public DecodeThread(boolean continuous, int delayMs) {
			this.continuous = continuous;
			this.delayMs = delayMs;
		}

		@Override
		public void run() {
			super.run();

			do {
				Log.i(logTag, "DecodeThread run() isIdle=" + idle.get() + " isContinuous=" + continuous + " threadStop=" + threadStop);

				startTime = System.currentTimeMillis();
				// idle is cleared before scan() is called, so a quick result that sets it true is
				// not overwritten afterwards.
				idle.set(false);

				activity.barcodeReader.scan();

				if (continuous) {
					// 等待本次扫码结束或被停止
					while (true) {
						// Spins until a result, a cancel or a stop; only then does the pause
						// between scans begin.
						if (idle.get() || threadStop)
							break;
					}
					try {
						Thread.sleep(delayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (continuous && !threadStop && decodeThread == this);
		}
	}

}

/*
 * Drives needle-tag reads through the host activity's reader and shows each outcome in a scrolling
 * log with running counters. The start button calls toggleScan. It either spawns a ScanThread, or
 * asks a running continuous thread to stop. A ScanThread does one read, or repeated reads
 * separated by the typed interval when the continuous box is checked. The thread never touches
 * views: it posts each result to handler, which appends text, plays a sound and updates the
 * counters on the main thread. Views and handler are set up in onActivityCreated, so bindViews
 * must run before any button or pause handling.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.NeedleActivity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

public class NeedleScanFragment extends BaseFragment {

	private NeedleActivity activity;
	private Button startButton;
	private Button clearButton;
	private CheckBox continuousBox;
	private EditText intervalEdit;
	private TextView resultView, scanCountView, successCountView;
	private ScrollView resultScroll;

	private Handler handler;
	/**
	 * scanCount counts reads that returned a value and successCount counts reads that returned
	 * null; updateCounts shows their sum as the total.
	 */
	int scanCount = 0;
	int successCount = 0;
	private ScanThread scanThread;

	private void bindViews() {
		startButton = (Button) activity.findViewById(R.id.btn_Start);
		clearButton = (Button) activity.findViewById(R.id.btn_Clear);

		continuousBox = (CheckBox) activity.findViewById(R.id.cbContinuous);
		intervalEdit = (EditText) activity.findViewById(R.id.et_between);
		resultView = (TextView) activity.findViewById(R.id.tv_result);
		scanCountView = (TextView) activity.findViewById(R.id.tv_scan_count);
		successCountView = (TextView) activity.findViewById(R.id.tv_succ_count);
		resultScroll = (ScrollView) activity.findViewById(R.id.svResult);

		// Runs on the main thread, so during scanning it is the only place the log views and both
		// counters change.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (getActivity() == null) {
					return;
				}
				// Drops results that arrive after a continuous run was stopped, such as the read
				// still in flight when Stop was pressed.
				if (scanThread.isContinuous() && scanThread.isStopped()) {
					return;
				}
				// Clears the log before appending whenever the total is a multiple of 500,
				// including 0 on the first result; at total 500 the log is emptied and the 501st
				// result starts it again, keeping the text bounded.
				if ((scanCount + successCount) % 500 == 0) {
					resultView.setText("");
				}
				// arg1 of 1 means the read returned a string; dashes are stripped before it is
				// shown.
				if (msg.arg1 == 1) {
					String result = (String) msg.obj;
					resultView.append(result.replace("-", ""));
					resultView.append("\r\n");
					scanCount++;
					AppContext.playSound(SoundUtils.BARCODE_BEEP);
				} else {
					successCount++;
					resultView.append(getString(R.string.lf_msg_scan_fail));
					resultView.append("\r\n");
					AppContext.playSound(SoundUtils.SERROR);
				}
				activity.scrollToBottom(resultScroll, resultView);
				updateCounts();
			}
		};

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleScan();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearResults();
			}
		});
	}

	/**
	 * Leaves the labels untouched while the total is 0, which is why clearResults writes the zeros
	 * itself.
	 */
	private void updateCounts() {
		int totalCount = scanCount + successCount;
		if (totalCount > 0) {
			scanCountView.setText(String.valueOf(totalCount));
			successCountView.setText(String.valueOf(scanCount));
		}
	}

	private void clearResults() {
		resultView.setText("");
		scanCount = 0;
		successCount = 0;
		scanCountView.setText(String.valueOf(0));
		successCountView.setText(String.valueOf(scanCount));
		startButton.setText(getString(R.string.title_scan));
	}

	@Override
	public void resetState() {
		toggleScan();
	}

	/**
	 * A new thread starts when none exists, in single mode, or when the last one has ended; only a
	 * running continuous thread takes the stop branch. Single mode therefore does one read per
	 * press and never changes the button label.
	 */
	public void toggleScan() {
		final boolean continuous = continuousBox.isChecked();
		if (scanThread == null || !continuous || scanThread.isStopped()) {
			int interval = 0;
			if (continuous) {
				startButton.setText(getString(R.string.title_stop));
				String intervalStr = intervalEdit.getText().toString().trim();
				// 0 is passed as the default here; an interval of 0 makes the thread call
				// sleep(0), so reads follow back to back.
				interval = StringUtils.toInt(intervalStr, 0);
				// Clear and the mode box stay disabled until the run is stopped, so the mode
				// cannot change under a running thread.
				clearButton.setEnabled(false);
				continuousBox.setEnabled(false);
			}
			scanThread = new ScanThread(continuous, interval, 0);
			scanThread.start();
		} else {
			startButton.setText(getString(R.string.title_scan));
			scanThread.requestStop();
			clearButton.setEnabled(true);
			continuousBox.setEnabled(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (NeedleActivity) getActivity();
		bindViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.needle_scan_fragment, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		startButton.setText(getString(R.string.title_scan));
		if (scanThread != null) {
			// Interrupting wakes the thread from its sleep; run treats InterruptedException as an
			// exit, so it ends without waiting out the interval.
			scanThread.requestStop();
			scanThread.interrupt();
		}
		clearButton.setEnabled(true);
		continuousBox.setEnabled(true);
	}

	private class ScanThread extends Thread {

		boolean continuous;
		int intervalMs;
		int marker;
		/**
		 * Set false by the constructor and back to true by requestStop or when run exits;
		 * toggleScan and the handler both read it.
		 */
		boolean stopped = true;

		public ScanThread(boolean continuous, int interval, int marker) {
			super();
			this.continuous = continuous;
			this.intervalMs = interval;
			this.marker = marker;
			this.stopped = false;
		}

		public boolean isStopped() {
			return stopped;
		}

		public boolean isContinuous() {
			return continuous;
		}

		public void requestStop() {
			this.stopped = true;
		}

		@Override
		public void run() {
			super.run();
			// The do-while gives exactly one read in single mode; in continuous mode the loop
			// re-checks stopped after each sleep.
			do {
				Message msg = handler.obtainMessage();
				// A null result is reported as a failed read with arg1 0.
				String result = activity.rfid.readWithNeedleTag();
				if (result == null) {
					msg.arg1 = 0;
					msg.arg2 = this.marker;
				} else {
					msg.arg1 = 1;
					msg.arg2 = this.marker;
					msg.obj = result;
				}
				handler.sendMessage(msg);
				if (continuous) {
					try {
						sleep(intervalMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			} while (continuous && !stopped);
			// Marks the thread as ended, so the next toggleScan starts a fresh thread instead of
			// trying to stop this one.
			stopped = true;
		}

	}
}

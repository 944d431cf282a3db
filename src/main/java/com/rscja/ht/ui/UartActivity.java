/*
 * Drives a serial port through the device Module singleton. The user picks a port and baud rate,
 * init runs off the UI thread in a ProgressTask, and on success a ReceiveThread polls
 * module.receive() and posts each non-empty chunk to the handler, which appends it to tvReceive
 * and scrolls. Sends run on a SendThread, either once or repeated with a delay. Both threads read
 * the shared hexMode flag, which the hex checkbox sets. freeUart stops both threads after
 * module.free() succeeds, and onDestroy calls it too.
 */
package com.rscja.ht.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.util.StringUtils;
import com.rscja.utility.HexUtils;

public class UartActivity extends BaseActivity {

	@ViewInject(R.id.spUart)
	private Spinner spUart;

	@ViewInject(R.id.spBaudrate)
	private Spinner spBaudrate;

	@ViewInject(R.id.btnSend)
	private Button btnSend;

	@ViewInject(R.id.etData)
	private EditText etData;

	@ViewInject(R.id.cbContinuous)
	private CheckBox cbContinuous;

	@ViewInject(R.id.et_between)
	private EditText etBetween;

	@ViewInject(R.id.cbHex)
	private CheckBox cbHex;

	@ViewInject(R.id.tvReceive)
	private TextView tvReceive;

	private Button btnInit;
	private Button btnFree;
	private ProgressTask initTask;

	@ViewInject(R.id.svResult)
	private ScrollView svResult;

	/**
	 * Stays null if Module.getInstance() throws ConfigurationException in onCreate, so init and
	 * send both check it first.
	 */
	private com.rscja.deviceapi.Module module;
	/**
	 * Set from the init result and cleared only when module.free() succeeds; setControlsEnabled
	 * uses it to decide which controls are live.
	 */
	private boolean isOpen = false;
	/**
	 * The port number is 1-based: spinner position 0 becomes port 1.
	 */
	private int currUart = -1;

	SendThread sendThread = null;
	ReceiveThread receiveThread = null;

	/**
	 * Created on the UI thread with the activity, so messages sent from ReceiveThread are handled
	 * on the main thread, where views may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// obj is the hex or plain text string that ReceiveThread built from one received
				// chunk.
				String text = msg.obj.toString();
				tvReceive.append(text + "\n");
				scrollToBottom(svResult, tvReceive);
			}
		}
	};
	/**
	 * Starts as true and follows the hex checkbox from then on; both worker threads read it on
	 * every pass.
	 */
	private boolean hexMode = true;

	/**
	 * true means the port is open: free and send are enabled, while init and both spinners are
	 * disabled so the port and baud rate cannot change while it is open.
	 */
	private void setControlsEnabled(boolean isEnabled) {
		btnFree.setEnabled(isEnabled);
		btnSend.setEnabled(isEnabled);

		btnInit.setEnabled(!isEnabled);

		spUart.setEnabled(!isEnabled);
		spBaudrate.setEnabled(!isEnabled);
	}

	/**
	 * The text and the delay in milliseconds are fixed when the thread is built, so editing the
	 * field later does not change a running send.
	 */
	class SendThread extends Thread {
		int delay = 0;
		String text;
		boolean sending = false;

		public SendThread(boolean isSending, String text, int delay) {
			this.text = text;
			this.delay = delay;
			this.sending = isSending;
		}

		/**
		 * The interrupt wakes the thread from sleep(delay), so a stop does not wait out the
		 * interval.
		 */
		public void stopSending() {
			sending = false;
			this.interrupt();// 中断线程
		}

		@Override
		public void run() {
			super.run();
			while (true) {
				byte[] sendBytes;
				// In hex mode the text is parsed as hex digits. Otherwise its characters are
				// encoded with the platform default charset.
				if (hexMode) {
					sendBytes = HexUtils.hexStringToBytes(text);
				} else {
					sendBytes = text.getBytes();
				}

				Log.i("UartActivity", "sendBytes.length=" + sendBytes.length);

				module.send(sendBytes);
				try {
					// Sleeps even on a one-shot send. A delay of 0 returns at once, so a
					// continuous send with 0 loops without pause.
					sleep(delay);
				} catch (InterruptedException e) {
				}
				// A one-shot thread (sending false) sends once and exits. A stop interrupts the
				// sleep, so it lands at once.
				if (!this.isInterrupted() && sending) {
					continue;
				} else {
					break;
				}
			}

		}
	}

	class ReceiveThread extends Thread {
		Message msg;
		byte[] data;
		/**
		 * volatile so that the UI thread's stopReceiving() is seen by this thread's loop.
		 */
		volatile boolean stopped = false;

		public ReceiveThread() {
			this.stopped = false;
		}

		public void stopReceiving() {
			this.stopped = true;
			this.interrupt();// 中断线程
		}

		@Override
		public void run() {
			while (true) {
				// null or empty results are dropped, and the loop polls again.
				data = module.receive();
				if (data == null || data.length == 0) {

				} else {
					msg = new Message();
					msg.arg1 = 1;
					msg.obj = hexMode ? HexUtils.bytesToHexString(data, data.length) : new String(data);
					handler.sendMessage(msg);
				}
				// The flag is checked only after receive() returns, so the thread ends once the
				// current call comes back.
				if (stopped) {
					break;
				}
			}

		}
	}

	protected void initUart(View v) {
		currUart = spUart.getSelectedItemPosition() + 1;
		// Baud spinner entries must be plain integers, or parseInt throws NumberFormatException.
		int baudrate = Integer.parseInt(spBaudrate.getSelectedItem().toString());

		Log.i("UartActivity", "baud=" + baudrate + " currUart=" + currUart);

		initTask = new ProgressTask(this) {
			@Override
			protected Boolean doInBackground(String... params) {
				// With no module, init reports false, and the controls stay in the closed state.
				if (module != null) {
					return module.init(currUart, baudrate);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The receive thread starts only after a successful init, from the UI thread.
				if (result) {
					receiveThread = new ReceiveThread();
					receiveThread.start();

					UIHelper.showToast(context, R.string.msg_init_succ);
				}

				// On failure isOpen is false, and the controls are reset to allow another init.
				isOpen = result;
				setControlsEnabled(isOpen);
			}
		};
		initTask.execute();
	}

	/**
	 * Does nothing to the port when it is not open, but always refreshes the controls. If free()
	 * fails, isOpen stays true and both threads keep running.
	 */
	protected void freeUart(View v, boolean showMsg) {
		if (isOpen) {
			if (module.free()) {
				isOpen = false;
				if (showMsg) {
					UIHelper.showToast(this, R.string.msg_free_succ);
				}
				// 停止发送线程
				if (sendThread != null) {
					sendThread.stopSending();
					sendThread = null;
				}
				// 停止接收线程
				if (receiveThread != null) {
					receiveThread.stopReceiving();
					receiveThread = null;
				}
			} else {
				if (showMsg) {
					UIHelper.showToast(this, R.string.msg_free_fail);
				}
			}
		}

		setControlsEnabled(isOpen);
	}

	@OnClick(R.id.btnClear)
	protected void btnClear_onClick(View v) {
		tvReceive.setText("");
	}

	@OnClick(R.id.btnSend)
	protected void btnSend_onClick(View v) {
		String text = etData.getText().toString();
		Log.i("UartActivity", "content=" + text);
		// Empty input is ignored without a message.
		if (TextUtils.isEmpty(text)) {
			return;
		}

		if (!SoundUtils.isValid(text)) {
			UIHelper.showToast(this, R.string.rfid_mgs_error_nohex);
			return;
		}

		if (module == null) {
			return;
		}
		// The button label holds the state: "send" means nothing continuous is running, and any
		// other label means a click stops the current continuous send.
		if (btnSend.getText().toString().equals(this.getString(R.string.send))) {
			// The interval field is in seconds, with 0 passed as the default argument; for
			// example, "2" gives 2000 ms.
			int delay = StringUtils.toInt(etBetween.getText().toString(), 0);
			boolean isSending = cbContinuous.isChecked();
			sendThread = new SendThread(isSending, text, delay * 1000);
			sendThread.start();// 启动发送线程
			// A one-shot send keeps the send label, so the next click starts a new thread.
			if (isSending) {
				btnSend.setText(R.string.btStop);
			}
		} else {
			if (sendThread != null) {
				sendThread.stopSending();
				sendThread = null;
			}
			btnSend.setText(R.string.send);
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_uart);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Binds the @ViewInject fields and @OnClick methods, so it must follow setContentView.
		ViewUtils.inject(this);

		btnInit = (Button) findViewById(R.id.btnInit_uart);
		btnInit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initUart(v);
			}
		});

		btnFree = (Button) findViewById(R.id.btnFree_uart);
		btnFree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				freeUart(v, true);
			}
		});
		try {
			this.module = com.rscja.deviceapi.Module.getInstance();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}

		cbHex.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hexMode = isChecked;
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees without a toast; this does nothing if the port was never opened.
		freeUart(null, false);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The home-as-up arrow enabled in onCreate acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}

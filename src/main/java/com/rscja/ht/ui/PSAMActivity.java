/*
 * Runs commands against a PSAM module and shows the replies in a scrolling log. The user enters a
 * command and data in two fields, and the data field has a drop-down of preset strings. The send
 * and config buttons each start an AsyncTask that calls psam.executeCmd off the UI thread, then
 * appends the reply to the log and can also append it to a timestamped file. The shared busy flag
 * lets only one task run at a time. The psam handle is initialised in the background on each
 * onResume and released in onStop.
 */
package com.rscja.ht.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rscja.deviceapi.PSAM;
import com.rscja.ht.AppConfig;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.AppContext;
import com.rscja.ht.util.SoundUtils;
import com.rscja.utility.HexUtils;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.util.StringUtils;
import com.rscja.ht.view.DropEditText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PSAMActivity extends BaseActivity {

	/**
	 * Shared by the click handlers, both tasks and the version menu item; set once in onCreate
	 * from PSAM.getInstance().
	 */
	private PSAM psam;

	/**
	 * Stays null until the save checkbox is first checked, and saveResult writes nothing while it
	 * is empty; each new check picks a fresh timestamped name, so later saves go to a new file.
	 */
	String fileName;

	@ViewInject(R.id.spVoltage)
	private Spinner voltageSpinner;

	@ViewInject(R.id.spBaud)
	private Spinner baudSpinner;

	@ViewInject(R.id.etCmd)
	private EditText cmdEdit;

	private DropEditText dataEdit;

	@ViewInject(R.id.tvPsamResult)
	private TextView resultText;

	@ViewInject(R.id.svResult)
	private ScrollView resultScroll;

	@ViewInject(R.id.cbSave)
	private CheckBox saveCheck;

	@ViewInject(R.id.rbCard1)
	private RadioButton card1Radio;

	/**
	 * Set by the click handlers before a task starts and cleared in showResult or on a rejected
	 * input; while it is true, further Send and Set clicks return at once.
	 */
	boolean busy = false;

	/**
	 * Appends one entry to AppConfig.handsetDir/PSAM/<fileName>, creating the directory and file
	 * as needed; returns silently on an empty name or result, or when no SD card is mounted.
	 */
	public void saveResult(String result) {
		if (StringUtils.isEmpty(fileName))
			return;
		if (StringUtils.isEmpty(result))
			return;

		boolean sdCardExist = FileUtils.isSdCardMounted();
		if (!sdCardExist) {
			return;
		}

		String path = AppConfig.handsetDir + "/PSAM/";
		if (!FileUtils.fileExists(path)) {
			FileUtils.createDirectory(path);
		}
		path += fileName;

		File file = new File(path);
		FileWriter fw = null;
		boolean newFile = false;

		try {
			if (!file.exists()) {
				file.createNewFile();
				newFile = true;
			}

			// Append mode keeps earlier entries, and the timestamp banner is written only when the
			// file was just created.
			fw = new FileWriter(file, true);

			if (newFile) {
				fw.append("\n******" + StringUtils.formatTime(System.currentTimeMillis())
						+ "******\n");
			}

			// Entry layout: "card:", then 01 or 02 from the card radio at save time, then the
			// result text, then a timestamp and a "--" separator line.
			String str = "card:";
			str += "\n";

			str += card1Radio.isChecked() ? "01" : "02";
			str += "\n";

			str += result;

			fw.append(str + " \n" + StringUtils.formatTime(System.currentTimeMillis()) + "\n-- \n\n");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Sends the cmd and data captured in the constructor through psam.executeCmd on a worker
	 * thread; the array passed to execute is cast but not read by runCommand.
	 */
	public class SendCommandTask extends AsyncTask {
		String cmd;
		String data;
		ProgressDialog progressDialog;

		public SendCommandTask(String cmd, String data) {
			this.cmd = cmd;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(PSAMActivity.this);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			String result = null;

			result = runCommand((String[]) params);

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		protected String runCommand(String... params){
			String sResult = psam.executeCmd(cmd, data);
			return sResult;
		}

		/**
		 * Runs on the UI thread: it cancels the dialog, optionally saves, plays a sound, appends
		 * to the log, scrolls, and finally releases busy.
		 */
		protected void showResult(String result) {
			super.onPostExecute(result);
			progressDialog.cancel();

			// Saving happens before the empty-result replacement below, so the file holds the raw
			// reply, not the failure text.
			if (saveCheck.isChecked()) {
				String str = "cmd:\n" + cmd + "\ndata:\n" + data
						+ "\nresult:\n" + result;
				saveResult(str);
				UIHelper.showToast(PSAMActivity.this,
						R.string.psam_title_tips);
			}

			// 2 marks a failed command, 1 a successful one
			if (TextUtils.isEmpty(result)) {
				AppContext.playSound(SoundUtils.SERROR);
				result = getString(R.string.psam_msg_fail);
			} else {
				AppContext.playSound(SoundUtils.BARCODE_BEEP);
			}
			resultText.append(result + "\n");
			scrollToBottom(resultScroll, resultText);
			// Without this reset every later Send or Set click would be ignored.
			busy = false;
		}

	}

	/**
	 * Same flow as SendCommandTask; onClick_btnSet passes it the voltage code as the command and
	 * the baud code as the data.
	 */
	public class SetConfigTask extends AsyncTask {
		String cmd;
		String data;

		ProgressDialog progressDialog;

		public SetConfigTask(String cmd, String data) {
			this.cmd = cmd;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(PSAMActivity.this);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			String result = null;

			result = runCommand((String[]) params);

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		protected String runCommand(String... params){
			String sResult = psam.executeCmd(cmd, data);
			return sResult;
		}

		protected void showResult(String result) {
			super.onPostExecute(result);
			progressDialog.cancel();

			if (saveCheck.isChecked()) {
				String str = "cmd:\n" + cmd + "\ndata:\n" + data
						+ "\nresult:\n" + result;
				saveResult(str);
				UIHelper.showToast(PSAMActivity.this,
						R.string.psam_title_tips);
			}

			// 2 marks a failed command, 1 a successful one
			if (TextUtils.isEmpty(result)) {
				AppContext.playSound(SoundUtils.SERROR);
				result = getString(R.string.psam_msg_fail);
			} else {
				AppContext.playSound(SoundUtils.BARCODE_BEEP);
			}
			resultText.append(result + "\n");
			scrollToBottom(resultScroll, resultText);
			busy = false;
		}

	}

	@OnClick(R.id.btnClear)
	public void onClick_btnClear(View v) {
		resultText.setText("");
	}

	/**
	 * Reads both fields and checks each with SoundUtils.isValid; on rejection it shows a toast,
	 * focuses the field and clears busy, because no task will run to clear it.
	 */
	@OnClick(R.id.btnSend)
	public void onClick_btnSend(View v) {
		if (busy)
			return;
		busy = true;

		String cmd = cmdEdit.getText().toString();
		String data = dataEdit.getText().toString();

		if (!SoundUtils.isValid(cmd)) {
			UIHelper.showToast(PSAMActivity.this, R.string.rfid_mgs_error_nohex);
			cmdEdit.setFocusable(true);
			busy = false;
			return;
		}
		if (data == null || data.length() == 0) {
			// default command when no data is entered
			data = "0084000004";
		} else if (data.length() != 0 && !SoundUtils.isValid(data)) {
			UIHelper.showToast(PSAMActivity.this, R.string.rfid_mgs_error_nohex);
			dataEdit.setFocusable(true);
			busy = false;
			return;
		}

		new SendCommandTask(cmd, data).execute(new String[0]);

	}

	/**
	 * Selects the card, then sends the voltage and baud codes through SetConfigTask; busy is
	 * cleared when that task finishes.
	 */
	@OnClick(R.id.btnSet)
	public void onClick_btnSet(View v) {
		if (busy)
			return;
		busy = true;

		String card = card1Radio.isChecked() ? "01" : "02";
		// This card-select call runs synchronously on the UI thread before the task starts, and
		// its reply is not checked.
		psam.executeCmd("02", card);

		String voltage = "00";
		// Spinner positions 0 to 2 map to fixed codes; any other position leaves "00".
		switch (voltageSpinner.getSelectedItemPosition()) {
		case 0:
			voltage = "6E";
			break;
		case 1:
			voltage = "6D";
			break;
		case 2:
			voltage = "68";
			break;
		}

		// The spinner position is prefixed with "000", e.g. position 2 gives "0002"; position 10
		// would give "00010".
		String baud = "000" + baudSpinner.getSelectedItemPosition();

		new SetConfigTask(voltage, baud).execute(new String[0]);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psam);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ViewUtils.inject(this);
		psam = PSAM.getInstance();

		// Only checking sets a name; unchecking leaves the old one, and re-checking replaces it
		// with a new timestamp.
		saveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					fileName = StringUtils.currentTimeString() + ".txt";
				}
			}
		});
		
		dataEdit = (DropEditText) findViewById(R.id.drop_edit);
		
		// Offers the preset data strings in the drop-down; getView builds a new TextView on every
		// call and does not reuse convertView.
		dataEdit.setAdapter(new BaseAdapter() {
			
			private List<String>  items = new ArrayList<String>(){{
				add("0084000004");
				add("00A40000023F00");
				add("00A40000020015");
				add("00B0000000");
				add("00C00000FF");
			}};
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = new TextView(PSAMActivity.this);
				text.setText(items.get(position));
				return text;
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("MY", "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.psam, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Handles the version item by sending command "ff", turning the hex reply into characters and
	 * showing them in a dialog; returns true for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.action_ver) {
			String ver = "";
			if (psam != null)
				ver = psam.executeCmd("ff", "");
			UIHelper.showDialog(this, R.string.action_psam_ver,
					ver != null ? String.valueOf(HexUtils.hexStringToChars(ver)) : null, R.drawable.webtext);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Initialises the module on a background thread each time the screen resumes; the init
		// result is only logged.
		new ProgressTask(this) {

			protected Boolean doWork(String... params) {
				boolean result = false;
				if (psam != null)
					result = psam.init();

				Log.d("DeviceAPI_", "mPSAM.init()  =" + result);

				return result;
			}

			@Override
			protected Boolean doInBackground(String... params) {

				return doWork((String[]) params);
			}

		}.execute(new String[0]);

	}

	/**
	 * Paired with the init in onResume, so the module is released whenever the screen leaves view.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (psam != null)
			psam.free();
	}

}

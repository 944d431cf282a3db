/*
 * Hosts the tabbed screen for ISO 14443A RFID work: onCreate fills the pages and titles through
 * onSetup, builds the pager and tabs, then takes the shared reader instance. Each onResume starts
 * a new progress task that initialises the reader in the background. onPause dismisses and cancels
 * that task and may free the reader, so init and free are paired across each resume/pause cycle.
 * The DESFire tab is added by onSetup on every model except CWJ600; there it appears only after an
 * up/down key sequence seen by onKeyDown.
 */
package com.rscja.ht.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.AppContext;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.keylayout.DesfireFragment;
import com.rscja.ht.ui.keylayout.M1Item;
import com.rscja.ht.ui.keylayout.M1Type14443BItem;
import com.rscja.ht.ui.keylayout.RfidScanFragment;
import com.rscja.ht.ui.keylayout.UltralightItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class A14443Activity extends TabPagerActivity {

	/**
	 * Stays null when getInstance throws a ConfigurationException; the version menu and the init
	 * task both check for that.
	 */
	public RFIDWithISO14443A rfidReader;

	private ProgressTask initTask;

	private int upKeyState = 0;
	/**
	 * Static, so once set it outlives this activity instance; onSetup only reads it during
	 * onCreate, so the extra tab appears when the activity is next created, not on the open
	 * screen.
	 */
	private static boolean dpadDownSeen =false;


	/**
	 * Sets the private "mShowing" field declared on the dialog's superclass by reflection; any
	 * failure, such as the field being absent, is only printed.
	 */
	public void setDialogShowing(DialogInterface dialog, boolean shown) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, shown);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * 
	 * @param maxLen
	 *            0~max,一共max个数字
	 */
	public ArrayList<String> makeNumberList(int maxLen) {
		// Zero or a negative length gives null rather than an empty list; for 3 the list is "0",
		// "1", "2".
		if (maxLen < 1) {
			return null;
		}

		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < maxLen; i++) {
			list.add(String.valueOf(i));
		}

		return list;
	}

	@Override
	protected void onSetup() {
		pages.add(new RfidScanFragment());
		pages.add(new M1Item());
		pages.add(new UltralightItem());

		titles.add("Scan");
		titles.add("M1");
		titles.add("Ultra light");
		// On CWJ600 the 14443B page is added, and the method returns before the DESFire page
		// unless the key sequence has been seen.
		if(AppContext.getModel().equals("CWJ600")){
			pages.add(new M1Type14443BItem());
			titles.add("M1_14443B");
			if(!dpadDownSeen){
				return;
			}
		}
		pages.add(new DesfireFragment());
		titles.add("DESFire");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_a1443);

		onSetup();

		initPager();
		initTabs();

		try {
			rfidReader = RFIDWithISO14443A.getInstance();
		} catch (ConfigurationException e) {
			UIHelper.showToast(A14443Activity.this,R.string.rfid_mgs_error_config);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("MY","onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.a1443, menu);
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// DPAD_UP followed by DPAD_DOWN unlocks the DESFire page on CWJ600
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// Repeated DPAD_UP presses keep the state at 1, so up, up, down still counts.
			upKeyState = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(upKeyState == 1){
				dpadDownSeen = true;
			}
			break;
		}
		// Any other key clears the pending up press, so the down key must follow an up key
		// directly.
		if(keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN){
			upKeyState= 0;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}

		return super.onMenuItemSelected(featureId, item);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the item as handled, whatever the id; the version dialog shows an empty
		// string when no reader was obtained.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.action_ver:
			UIHelper.showDialog(
					A14443Activity.this,
					R.string.action_rfid_ver,
					rfidReader != null ? rfidReader.getVersion() : "",
					R.drawable.webtext);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// free() runs here only when init had already completed before this pause; a running
		// init frees the reader itself once it sees the cancel.
		initTask.dismissDialog();
		if (!initTask.isCancelled()) {
			initTask.cancel(true);
		}
		if (initTask.getStatus() == AsyncTask.Status.FINISHED) {
			if (rfidReader != null) {
				rfidReader.free();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task is built on every resume because an AsyncTask can be executed only once.
		initTask = new ProgressTask(A14443Activity.this) {

			@Override
			protected Boolean doInBackground(String... params) {

				// Init runs off the main thread; with no reader the task simply reports false.
				boolean result = rfidReader != null ? rfidReader.init() : false;
				if (isCancelled() && rfidReader != null) {
					rfidReader.free();
				}
				return result;
			}

		};
		initTask.execute();
	}
}

/*
 * Hosts a scan tab and a settings tab for a 2D soft-decoder barcode reader, and switches the
 * reader on and off with the activity lifecycle. For the MOTO hardware type the reader is opened
 * in onCreate and closed in onDestroy; for any other type it is opened in onStart and closed in
 * onStop. powerOn runs a ProgressTask that reads a license key from a hidden file on external
 * storage, reopens the reader if it is already powered, and then binds the scan tab's callback.
 * The isPowerOnStart flag stops overlapping opens and makes powerOff leave the close to the task
 * while an open is still running.
 */
package com.rscja.ht.ui;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.rscja.ht.ProgressTask;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.keylayout.ErDSoftScanFragment;
import com.rscja.ht.ui.keylayout.ErDSoftSettingsFragment;
import com.rscja.ht.util.FileUtils;
import com.zebra.adc.decoder.Barcode2DWithSoft;
import com.zebra.adc.decoder.Barcode2DWithSoft.HardwareType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ErDSoftActivity extends TabPagerActivity {

	/**
	 * Stays null if onCreate finished early or getInstance threw, so the lifecycle methods check
	 * for null before using it.
	 */
	public Barcode2DWithSoft barcodeReader;

	private ProgressTask powerOnTask;

	/**
	 * True from the start of powerOn until the background open returns, whether or not it
	 * succeeded.
	 */
	private boolean isPowerOnStart = false;
	private ErDSoftScanFragment scanTab;

	private String TAG = "DeviceAPI_ErDSoftAct";


	@Override
	protected void onSetup() {
		// Kept in a field so that onPostExecute can bind the scan callback on this same fragment
		// instance.
		scanTab = new ErDSoftScanFragment();
		pages.add(scanTab);
		pages.add(new ErDSoftSettingsFragment());

		titles.add(getString(R.string.er_dsoft_tab_scan));
		titles.add(getString(R.string.er_dsoft_tab_set));
	}

	public void powerOn() {
		if (!isPowerOnStart) {
			isPowerOnStart = true;
			powerOnTask = new ProgressTask(this) {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean result = false;
					if (barcodeReader != null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// A null key (empty file) or an empty key (missing file) leaves the
						// license unset, and the reader is still opened.
						String key = readLicenseKey();
						if (key != null && key.length() > 0) {
							barcodeReader.setLicense_IA400S(key);
						}
						// Reopen the reader if it is already powered
						if (barcodeReader.isPowerOn()) {
							Log.d(TAG, "<<<<mReader.close()>>>>>>");
							// The 300 ms pause separates this close from the open that follows.
							barcodeReader.close();
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Log.d(TAG, "<<<<mReader.open()>>>>>>");
						result = barcodeReader.open(ErDSoftActivity.this);
					}
					// The flag is cleared before the cancel check, so a powerOff that arrives
					// after this point closes the reader itself.
					isPowerOnStart = false;
					// A powerOff that arrived while the open was running skipped its close.
					if (result && isCancelled()) {
						barcodeReader.close();
						result = false;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Runs on the UI thread after every completed task, so the callback is bound
					// even when the open failed.
					if (scanTab != null) {
						scanTab.bindScanCallback();
					}
				}
			};
			powerOnTask.execute();
		} else {
			Log.d(TAG, "-----还在初始化不执行 powerOn-----");
		}
	}

	public void powerOff() {
		// Needs an earlier powerOn, because powerOnTask is used here without a null check.
		powerOnTask.dismissDialog();
		if (!powerOnTask.isCancelled()) {
			powerOnTask.cancel(true);
		}
		// While an open is still running, the close is skipped here and left to the task, which
		// checks isCancelled.
		if (!isPowerOnStart && barcodeReader != null) {
			Log.d(TAG, "powerOff  <<<<mReader.close()>>>>>>");
			barcodeReader.close();
		} else {
			Log.d(TAG, "-----还在初始化不执行 powerOff-----");
		}
	}

	/**
	 * Creates an empty license file with mode 0666 only when none exists; any failure is printed
	 * and ignored.
	 */
	public static void ensureLicenseFile() {
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + ".IA400S_License";

		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();

				Runtime.getRuntime().exec(
						"chmod 0666 " + path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns only the first line of the file: "" if the file is missing, null if it is empty.
	 */
	public String readLicenseKey() {
		ensureLicenseFile();
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + ".IA400S_License";
		File file = new File(path);
		if (!file.exists()) {
			return "";
		}
		FileInputStream fis = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		String result = "";
		try {
			fis = new FileInputStream(file);
			ir = new InputStreamReader(fis);
			br = new BufferedReader(ir);
			result = br.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
				ir.close();
				br.close();
			} catch (Exception e) {
			}
		}

		return result;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_er_dsoft);

		Log.d(TAG, "-----onCreate-----");

		String statefile = Environment.getExternalStorageDirectory()
				+ File.separator + ".2DScannerState";
		File file = new File(statefile);

		// A trimmed value of "1" ends the activity before the reader or the tabs are set up, which
		// leaves barcodeReader null for onDestroy.
		if (file.exists()
				&& FileUtils.readFile(statefile).trim().equals("1")) {
			Toast.makeText(this,
					getString(R.string.has_opened_in_keyboardemulator),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		try {
			barcodeReader = Barcode2DWithSoft.getInstance();
			HardwareType hardwareType = barcodeReader.getHardwareType();
			if (hardwareType == HardwareType.MOTO) {
				powerOn();
			}
		} catch (Exception e) {
			UIHelper.showToastMessage(this, e.getMessage());
		}

		// onSetup must fill pages and titles before initPager and initTabs use them.
		onSetup();
		initPager();
		initTabs();
	}

	@Override
	protected void onDestroy() {
		// The reader is not created when onCreate finished early
		if (barcodeReader != null) {
			HardwareType hardwareType = barcodeReader.getHardwareType();
			if (hardwareType == HardwareType.MOTO) {
				powerOff();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home item also falls through to super, so the event is handled twice.
			onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "-----onStart-----");
		if (barcodeReader == null) {
			return;
		}
		HardwareType hardwareType = barcodeReader.getHardwareType();

		// Non-MOTO readers follow visibility, so they power on each time the activity becomes
		// visible.
		if (hardwareType != HardwareType.MOTO) {
			powerOn();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "-----onStop-----");
		if (barcodeReader == null) {
			return;
		}
		HardwareType hardwareType = barcodeReader.getHardwareType();

		if (hardwareType != HardwareType.MOTO) {
			powerOff();
		}
	}
}

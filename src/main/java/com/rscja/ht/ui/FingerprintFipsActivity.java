/*
 * Runs the FIPS fingerprint screen. It shows four tabs over one FingerprintWithFIPS instance. The
 * device is freed on every pause and initialised again by a background InitTask on every resume.
 * The initializing flag stops a pause from freeing the device during that init, and stops a resume
 * from starting a second task. initSuccess keeps the last init result and gates the version menu
 * item, while busy blocks both menu items. The delete item wipes the files under the handset
 * Fingerprint directory and then calls deleteCallback.
 */
package com.rscja.ht.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.keylayout.AcquireFragment;
import com.rscja.ht.ui.keylayout.FingerprintGrabFragment;
import com.rscja.ht.ui.keylayout.IdentifyFragment;
import com.rscja.ht.ui.keylayout.TemplateVerifyFragment;

import java.io.File;

/**
 * Fingerprint-FIPS指纹模块主界面
 */
public class FingerprintFipsActivity extends TabPagerActivity {

	/**
	 * Stays null if getInstance throws in onCreate, so the init and menu paths below check it
	 * before use.
	 */
	public FingerprintWithFIPS fingerprint;

	/**
	 * Starts true and is overwritten by each InitTask result; the version item shows nothing while
	 * it is false.
	 */
	public boolean initSuccess = true;
	public boolean busy = false;
	/**
	 * Set in onResume before the task starts and cleared in onPostExecute, so it is true for the
	 * whole background init.
	 */
	public boolean initializing = false;

	/**
	 * Called only after the delete menu item has run over an existing Fingerprint directory,
	 * whether or not the toast says OK.
	 */
	public DeleteCallback deleteCallback = null;

	public interface DeleteCallback{
		void onDeleted();
	}

	/**
	 * Walks the tree depth-first and deletes each regular file it meets; directory entries are
	 * only descended into, never deleted here.
	 */
	private static boolean deleteRecursively(File directory) {
		if (directory.isDirectory()) {
			for (String name : directory.list()) {
				if (!deleteRecursively(new File(directory, name)))
					return false;
			}
			
		}
		if (directory.isFile()) {
			directory.delete();
		}
		return true;
	}

	
	@Override
	protected void onSetup() {
		pages.add(new IdentifyFragment());
		pages.add(new TemplateVerifyFragment());
		pages.add(new AcquireFragment());
		pages.add(new FingerprintGrabFragment());

		titles.add(getString(R.string.fingerprint_tab_identification));
		titles.add(getString(R.string.fingerprint_fips_tab_template_verify));
		titles.add(getString(R.string.fingerprint_tab_acquisition));
		titles.add(getString(R.string.fingerprint_fips_tab_grab));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView((R.layout.activity_fingerprint));

		// If the device instance cannot be obtained, the method returns before the pages and tabs
		// are built, and fingerprint stays null.
		try {
			fingerprint = FingerprintWithFIPS.getInstance();
		} catch (Exception e) {
			return;
		}
		onSetup();
		initPager();
		initTabs();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fingerprintfipsmain, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d("DeviceAPI_fing", "onDestroy");
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.action_finger_ver:

			// While busy, the break skips to the "fail" toast at the end of the method instead of
			// querying the device.
			if(busy){
				break;
			}
			// With no device or a failed init, the item is consumed silently, with no dialog and
			// no toast.
			if(fingerprint!=null && initSuccess){
				String versions = fingerprint.getPTInfo().getVersions();
				UIHelper.showDialog(this, R.string.action_fingerprint_ver , versions, R.drawable.webtext);
			}
			return true;
		case R.id.action_finger_del:
			if(busy){
				break;
			}
			String ATR = AppConfig.handsetDir + "Fingerprint";
			File dirATR = new File(ATR );
			// A missing directory falls through to the break and shows "fail"; an existing one
			// reports the deleteRecursively result.
			if(dirATR.exists()){
				boolean b = deleteRecursively(dirATR);
				Toast.makeText(this, (b?"OK":"fail"), Toast.LENGTH_SHORT).show();

				if(deleteCallback != null){
					deleteCallback.onDeleted();
				}

				return true;
			}
			
			
			break;
		default:
			return true;
		}

		Toast.makeText(this, "fail", Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d("DeviceAPI_fing", "onPause");
		
		// Freeing is skipped while InitTask runs, so free is never called on the device in the
		// middle of the background init.
		if(fingerprint!=null && !initializing){
			fingerprint.free();
			Log.d("DeviceAPI_fing", "onPause-->free....");
		}
		else{
			Log.d("DeviceAPI_fing", "onPause-->正在初始化....");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("DeviceAPI_fing", "onResume");
		
		// A pause/resume pair during a running init does not queue a second task; the running
		// task's onPostExecute clears the flag.
		if(!initializing){
			Log.d("DeviceAPI_fing", "onPause-->init....");
			initializing = true;
			new InitTask().execute();
		}
		else{
			Log.d("DeviceAPI_fing", "onResume-->正在进行上一次的初始化....");
		}
	}

	public class InitTask extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Waits half a second off the UI thread before touching the device.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (fingerprint == null) {
				return false;
			}
			// Frees first so every init, including those after a skipped free in onPause, starts
			// from a released device.
			fingerprint.free();
			return fingerprint.init();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FingerprintFipsActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("init...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			// A null device yields false here, so a failed getInstance in onCreate shows "init
			// fail" and leaves initSuccess false.
			if (false == result) {
				initSuccess = false;
				Toast.makeText(FingerprintFipsActivity.this, "init fail", Toast.LENGTH_SHORT).show();
			} else {
				initSuccess = true;
				Toast.makeText(FingerprintFipsActivity.this, "init success", Toast.LENGTH_SHORT).show();
			}

			initializing = false;
		}
	}

}

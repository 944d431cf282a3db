/*
 * Runs the Morpho fingerprint screen with two tabs, identification and acquisition, over one
 * FingerprintWithMorpho instance. onCreate obtains the device and builds a non-cancelable progress
 * dialog. It then wires the pager and action-bar tabs itself in onSetup. The device is released on
 * every pause and destroy and initialised again by InitTask on every resume, with the shared
 * dialog shown for the length of each init. Menu items show the device descriptor and ID, or erase
 * the stored base, and each does nothing when the device is null.
 */
package com.rscja.ht.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.rscja.deviceapi.FingerprintWithMorpho;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.adapter.TabPagerAdapter;
import com.rscja.ht.ui.keylayout.FingerprintFragment;
import com.rscja.ht.ui.keylayout.IdentificationFragment;
import com.rscja.ht.view.NoScrollViewPager;

public class FingerprintMorphoActivity extends TabPagerActivity {

	public FingerprintWithMorpho fingerprint;
	
	/**
	 * Created once in initFingerprint and reused by every InitTask, so each resume shows and
	 * cancels the same dialog.
	 */
	ProgressDialog progressDialog;
	
	private void initFingerprint() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("init...");
		progressDialog.setCanceledOnTouchOutside(false);
		// Not cancelable by back or outside touch, so the user cannot dismiss it until
		// onPostExecute cancels it.
		progressDialog.setCancelable(false);
		
		try {
			fingerprint = FingerprintWithMorpho.getInstance();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		onSetup();
	}

	@Override
	protected void onSetup() {
		pages.add(new IdentificationFragment());
		pages.add(new FingerprintFragment());
		
		titles.add(getString(R.string.fingerprint_tab_identification));
		titles.add(getString(R.string.fingerprint_tab_acquisition));
		
		// Builds the adapter, pager and tabs here rather than through the base class helpers; tab
		// i gets the title at index i of titles.
		adapter = new TabPagerAdapter(getSupportFragmentManager(), pages, titles);
		
		viewPager = (NoScrollViewPager) findViewById(R.id.pager);
		// Android's ViewPager clamps limits below 1 up to 1.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setAdapter(adapter);
		
		// Adds one action-bar tab per adapter page, so tabs and pages stay in the same order and
		// count.
		for(int i=0; i<adapter.getCount(); i++){
			actionBar.addTab(actionBar.newTab().setText(adapter.getPageTitle(i))
					.setTabListener(tabListener));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView((R.layout.activity_fingerprint_morpho));

		initFingerprint();
		
	}
	
	/**
	 * Starts a new task on each call; nothing here stops two inits from overlapping.
	 */
	public void startInit(){
		new InitTask().execute();
	}
	
	public void releaseFingerprint(){
		if(fingerprint!=null){
			fingerprint.free();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fingerprintmorphomain, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Releases the device before the base teardown runs.
		releaseFingerprint();
		
		super.onDestroy();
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
		
		if(item.getItemId()== R.id.action_finger_ver){
			// Each branch returns early when the device was never obtained, consuming the item
			// without any message.
			if(fingerprint==null){
				return true;
			}
			String versions = fingerprint.getMorphoDescriptor();
			UIHelper.showDialog(this, R.string.action_fingerprint_ver , versions, R.drawable.webtext);
			
		}else if(item.getItemId()== R.id.action_finger_id){
			if(fingerprint==null){
				return true;
			}
			String ID = fingerprint.getMorphoPIDSN();
			UIHelper.showDialog(this, R.string.morpho_id , ID, R.drawable.webtext);
			
		}else if(item.getItemId() == R.id.action_finger_del){
			
			if(fingerprint==null){
				return true;
			}
			
			// Erases the whole stored base on the UI thread and reports the boolean result in a
			// toast.
			if (fingerprint.morphoEraseAllBase()) {
				Toast.makeText(this, "Success!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "fail!", Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Released on every pause; onResume brings it back through startInit.
		releaseFingerprint();
		
		Log.d("DeviceAPI_MorphoFinger", "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("DeviceAPI_MorphoFinger", "onResume");
		
		startInit();
		
	}

	public class InitTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// A null device reports false, which onPostExecute shows as "init fail".
			if (fingerprint == null) {
				return false;
			}
			return fingerprint.init();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			if (false == result) {
				Toast.makeText(FingerprintMorphoActivity.this, "init fail", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FingerprintMorphoActivity.this, "init success", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}

/*
 * Hosts four fingerprint tabs and ties the Fingerprint device to the activity lifecycle. onCreate
 * obtains the shared instance, and each onResume starts a ProgressTask that initialises it in the
 * background. Each onPause dismisses that task's dialog, cancels the task and queues the release
 * of the device. The options menu shows the device version.
 */
package com.rscja.ht.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.rscja.deviceapi.Fingerprint;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.keylayout.AcquireFragment;
import com.rscja.ht.ui.keylayout.FingerSettingsFragment;
import com.rscja.ht.ui.keylayout.HistoryFragment;
import com.rscja.ht.ui.keylayout.IdentifyFragment;
import com.rscja.utility.HexUtils;

public class FingerprintActivity extends TabPagerActivity {
  public Fingerprint fingerprint;
	private ProgressTask initTask;

  @Override
  protected void onSetup() {
    pages.add(new IdentifyFragment());
    pages.add(new AcquireFragment());
    pages.add(new HistoryFragment());
    pages.add(new FingerSettingsFragment());
    titles.add(getString(R.string.fingerprint_tab_identification));
    titles.add(getString(R.string.fingerprint_tab_acquisition));
    titles.add(getString(R.string.fingerprint_tab_history));
    titles.add(getString(R.string.fingerprint_tab_set));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fingerprint);
    onSetup();
    initPager();
    initTabs();
    try{
      fingerprint=Fingerprint.getInstance(); 
    }catch(Exception ex){
      UIHelper.showToastMessage(FingerprintActivity.this,ex.getMessage());
    }
	}

	
	  /**
	   * A mode of -1 selects the no-argument init, and any other value is passed to init(mode).
	   * The task reports false when getInstance failed in onCreate and fingerprint is null.
	   */
	  public void startInit(final int mode) {
			initTask = new ProgressTask(this) {
				protected Boolean runTask(String... params) {
					if (fingerprint != null) {
						return (mode == -1 ? fingerprint.init() : fingerprint.init(mode));
					}
					return false;
				}

				@Override
				protected Boolean doInBackground(String... objects) {
					return runTask((String[]) objects);
				}
			};
			initTask.execute(new String[0]);
		}
	  
	  /**
	   * Does nothing when no instance was obtained in onCreate.
	   */
	  public void releaseFingerprint(){
		  Log.i("FingerprintActivity", "freeFingerprint() ");
		  if(fingerprint!=null){
			  Log.i("FingerprintActivity", "freeFingerprint() free");
			  fingerprint.free();
		  }
		
	  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.fingerprintmain, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
     super.onOptionsItemSelected(item);
		// When the version text is not empty, it is passed through HexUtils.hexStringToChars and
		// rebuilt as a String before display. Any exception skips the dialog. The method returns
		// true for every menu item.
		if (item.getItemId() == R.id.action_finger_ver) {

			String ver = "";
			try {
				if (fingerprint != null) {
					ver = fingerprint.getVersion();
					if (!HexUtils.isEmpty(ver)) {
						char[] str = HexUtils.hexStringToChars(ver);
						ver = new String(str);
					}
				}
				UIHelper.showDialog(this, R.string.action_fingerprint_ver, ver, R.drawable.webtext);
			} catch (Exception e) {
			}

			return true;
		}
		


    return true;
  }
  


  
  @Override
protected void onDestroy() {	  
	super.onDestroy();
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
  protected void onPause() {
    super.onPause();
	    Log.i("FingerprintActivity", "onPause() ");
	    // initTask is set by the onResume that comes before every onPause, so it is present here.
	    // cancel(true) may interrupt an init that is still running.
	    initTask.dismissDialog();
	    	if (!initTask.isCancelled()) {
				initTask.cancel(true);
			}
			// Queued on AsyncTask's serial executor, so the free waits for an init still running.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					releaseFingerprint();
				}
			});
	    
  }

  @Override
  protected void onResume() {
	    super.onResume();
	    // -1 asks startInit for the no-argument init on every resume.
	    startInit(-1);
	    Log.i("FingerprintActivity", "HistoryFragment onResume()");	 	
  }

  
  
}

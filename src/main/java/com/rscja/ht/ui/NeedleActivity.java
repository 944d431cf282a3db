/*
 * Gets the shared low-frequency reader and runs init before the page is set up, then frees it on
 * destroy, so the hosted page can use rfid for the activity's whole life. A failed init only shows
 * a toast; the screen still opens.
 */
package com.rscja.ht.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.rscja.deviceapi.RFIDWithLF;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.keylayout.NeedleScanFragment;

/**
 * Needle (low-frequency animal) tag reader: hosts NeedleScanFragment, which reads through rfid.
 */
public class NeedleActivity extends TabPagerActivity {

	public RFIDWithLF rfid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_needle);
		rfid = RFIDWithLF.getInstance();
		if (!rfid.init()) {
			UIHelper.showToast(this, R.string.rfid_mgs_error_config);
		}
		onSetup();
		initPager();
	}

	@Override
	protected void onSetup() {
		pages.add(new NeedleScanFragment());
		titles.add(getTitle().toString());
	}

	@Override
	protected boolean useTabNavigation() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		rfid.free();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

package com.rscja.ht.ui;

import android.os.Bundle;

import com.rscja.ht.ui.keylayout.WifiFragment;

/**
 * Wi-Fi status: hosts WifiFragment (access point list, connecting, RSSI chart, connection log).
 */
public class NetworkStatusActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new WifiFragment()).commit();
		}
	}
}

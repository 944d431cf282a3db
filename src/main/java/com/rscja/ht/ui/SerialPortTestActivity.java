/*
 * Shows two tabbed pages for the serial port, a settings page and a test page. Titles are added in
 * the same order as the pages, so each tab label matches its page.
 */
package com.rscja.ht.ui;

import android.os.Bundle;

import com.rscja.ht.R;
import com.rscja.ht.ui.serialport.SerialPortSetFragment;
import com.rscja.ht.ui.serialport.SerialPortTestFragment;

public class SerialPortTestActivity extends TabPagerActivity {
	
	public SerialPortSetFragment settingsPage;
	
	@Override
	protected void onSetup() {
		settingsPage = new SerialPortSetFragment();
		pages.add(settingsPage);
		
		pages.add(new SerialPortTestFragment());
		
		titles.add(getString(R.string.menu_settings));
		titles.add(getString(R.string.test));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serial_port);
		
		// Pages and titles are filled first, before initPager and initTabs run.
		onSetup();
		
		initPager();
		
		initTabs();
	}
	
}

/*
 * Holds the printer and the print options as public fields that both pages can reach; the activity
 * itself never reads or changes the option fields. The printer is initialised before the pages are
 * set up and freed on destroy.
 */
package com.rscja.ht.ui;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.rscja.deviceapi.Printer;
import com.rscja.ht.R;
import com.rscja.ht.ui.keylayout.PrinterPictureFragment;
import com.rscja.ht.ui.keylayout.PrinterSettingsFragment;

/**
 * Printer test: a picture page and a settings page. The settings applied are kept here so the
 * pages share them.
 */
public class PrinterActivity extends TabPagerActivity {

	public Printer printer;

	public int grayLevelIndex;
	public int speedIndex;
	public boolean italic, frame, bold, doubleWidth, doubleHigh, backWhite, underline;
	public int rowSpacing;
	public int leftMargin;
	public int rightMargin;

	@Override
	protected void onSetup() {
		pages.add(new PrinterPictureFragment());
		pages.add(new PrinterSettingsFragment());

		titles.add(getString(R.string.printer_tab_picture));
		titles.add(getString(R.string.menu_settings));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer);

		printer = Printer.getInstance();
		printer.init();

		onSetup();
		initPager();
		initTabs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		printer.free();
	}

	/**
	 * concentration is passed to the printer unchanged; no range is checked here.
	 */
	public void printBitmap(Bitmap bitmap, int concentration) {
		printer.printBitmap(bitmap, concentration);
	}
}

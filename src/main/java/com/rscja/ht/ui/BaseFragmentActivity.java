/*
 * Adds each hosting activity to the shared AppManager in onCreate and removes it in onDestroy, and
 * keeps the application as AppContext for subclasses to use.
 */
package com.rscja.ht.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rscja.ht.AppContext;
import com.rscja.ht.AppManager;

/**
 * Base of the screens that host support fragments without tabs.
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		AppManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removal comes after super.onDestroy, so AppManager still lists the activity until then.
		AppManager.getInstance().removeActivity(this);
	}
}

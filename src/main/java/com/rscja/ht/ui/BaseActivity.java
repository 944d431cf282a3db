package com.rscja.ht.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rscja.ht.AppContext;
import com.rscja.ht.AppManager;
import com.rscja.ht.util.NetworkUtil;

/**
 * Base of the plain screens: keeps the activity stack and the current network type. It sets no
 * content view and no action bar; subclasses do both.
 */
public class BaseActivity extends Activity {

	public CameraChecker cameraChecker = new CameraChecker();
	protected AppContext appContext;
	/** "WIFI", "2G", "3G", "4G", ... or "" when not connected; set before subclass views. */
	protected String networkType = "";
	protected boolean netConnected;
	protected TextView tvTitle;
	/**
	 * Set by the network test screens: while resumed, networkType is kept current and
	 * updateTitle is called on every change.
	 */
	protected boolean autoRunMode;

	private boolean networkReceiverRegistered;
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			readNetwork();
			updateTitle();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		AppManager.getInstance().addActivity(this);
		readNetwork();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (autoRunMode) {
			readNetwork();
			updateTitle();
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			networkReceiverRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (networkReceiverRegistered) {
			unregisterReceiver(networkReceiver);
			networkReceiverRegistered = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().removeActivity(this);
	}

	private void readNetwork() {
		networkType = NetworkUtil.getNetworkType(this);
		netConnected = NetworkUtil.isConnected(this);
	}

	/** Called when the network type is known or changes (autoRunMode only). */
	protected void updateTitle() {
	}

	/** Marks the start of an automatic network test run. */
	protected void prepareAutoRun() {
		appContext.autoRun = true;
	}

	/** Scrolls so the end of inner shows, after it is laid out. */
	public void scrollToBottom(final ScrollView scroll, final TextView inner) {
		new Handler().post(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollTo(0, offset);
			}
		});
	}

	public void scrollToBottom(ListView list) {
		if (list.getCount() > 0) {
			list.setSelection(list.getCount() - 1);
		}
	}

	public void moveCursorToEnd(EditText edit) {
		edit.setSelection(edit.getText().length());
	}

	public static class CameraChecker {
		public boolean hasCamera(Context context) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		}
	}
}

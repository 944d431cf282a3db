/*
 * Gets the shared BLE UHF reader and initialises it with this activity before the pages exist, so
 * the hosted pages can work through uhf. connect checks for an adapter, asks the user to turn
 * Bluetooth on, and validates the entered address before connecting. Status callbacks update
 * statusView on the main thread, and the reader is freed on destroy.
 */
package com.rscja.ht.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.uhfset.UhfSetFragment;
import com.rscja.ht.ui.uhfset.UhfUpdateFragment;

/**
 * UHF reader sled over Bluetooth: connects to the reader at the entered address and hosts its
 * settings (UhfSetFragment) and firmware upgrade (UhfUpdateFragment), which work through uhf.
 */
public class UHFBluetoothActivity extends TabPagerActivity {

	public RFIDWithUHFBLE uhf;
	public BluetoothAdapter bluetoothAdapter;

	private EditText addressEdit;
	private TextView statusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uhf_bluetooth);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		uhf = RFIDWithUHFBLE.getSingleton();
		uhf.init(this);

		addressEdit = (EditText) findViewById(R.id.etAddress);
		statusView = (TextView) findViewById(R.id.tvStatus);
		findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect();
			}
		});
		findViewById(R.id.btnDisconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uhf.disconnect();
			}
		});

		onSetup();
		initPager();
		initTabs();
	}

	@Override
	protected void onSetup() {
		pages.add(new UhfSetFragment());
		pages.add(new UhfUpdateFragment());
		titles.add(getString(R.string.uhf_msg_tab_set));
		titles.add(getString(R.string.uhf_tab_upgrade));
	}

	private void connect() {
		if (bluetoothAdapter == null) {
			UIHelper.showToast(this, R.string.bt_msg_unavailable);
			return;
		}
		if (!bluetoothAdapter.isEnabled()) {
			// No result is awaited, so the user must tap Connect again once Bluetooth is on.
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			return;
		}
		// Input is trimmed and upper-cased because checkBluetoothAddress accepts only upper-case
		// hex pairs separated by colons; an address typed in lower case is then accepted.
		String address = addressEdit.getText().toString().trim().toUpperCase();
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			UIHelper.showToast(this, R.string.bt_msg_address_err);
			return;
		}
		uhf.connect(address, new ConnectionStatusCallback<Object>() {
			@Override
			public void getStatus(final ConnectionStatus status, Object device) {
				// The status is posted with runOnUiThread, so statusView is only touched on the
				// main thread, whichever thread the callback arrives on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shows the status enum constant's name as it stands, with no translation.
						statusView.setText(status.name());
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reader is freed after super.onDestroy, which removes the activity from AppManager.
		uhf.free();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

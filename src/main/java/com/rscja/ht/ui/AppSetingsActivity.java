/*
 * Shows the app settings screen: checkboxes for the ERKOS flag and the 2D barcode option, buttons
 * that start the UHF, RFID and PSAM upgrades, and a button that resets helper scanner data.
 * onCreate first loads the stored state into the controls and then attaches the listeners, so the
 * initial setChecked calls do not write the values back. Each listener writes straight to
 * AppContext or AppConfig, and nothing is collected for a later save.
 */
package com.rscja.ht.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.zebra.adc.decoder.Barcode2DWithSoft;

public class AppSetingsActivity extends BaseActivity {

	private CheckBox erkosCheckBox;

	private Button uhfUpgradeButton;
	private Button rfidUpgradeButton;

	private Button psamUpgradeButton;
	
	private CheckBox barcode2DCheckBox;
	
	private TextView rfidTitleView;
	
	private TextView psamTitleView;
	private Button clearHelperButton;
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.bottom_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_setings);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		erkosCheckBox = (CheckBox) findViewById(R.id.cbERKOS);
		uhfUpgradeButton = (Button) findViewById(R.id.btnUHFUpgrade);
		rfidUpgradeButton = (Button) findViewById(R.id.btnRFIDUpgrade);
		psamUpgradeButton = (Button) findViewById(R.id.btnPSAMUpgrade);
		barcode2DCheckBox = (CheckBox) findViewById(R.id.ck2D);
		rfidTitleView = (TextView) findViewById(R.id.tvRfidTitle);
		psamTitleView = (TextView) findViewById(R.id.tvPsamTitle);
		clearHelperButton = (Button) findViewById(R.id.btn_clear_helper_data);
		
		// Set before the listeners below exist, so loading the stored value does not store it
		// again.
		barcode2DCheckBox.setChecked(AppConfig.getInstance(AppSetingsActivity.this).is2DEnabled());
		
		// The box is only ever checked here, never unchecked, so it keeps its layout default when
		// the flag is off.
		if(appContext.isCbEnabled()){
			erkosCheckBox.setChecked(true);
		}
		// On this model the separate RFID upgrade row is hidden and the PSAM title is relabelled
		// to cover both RFID and PSAM.
		if(AppContext.getModel().equals("C60008909")){
			rfidTitleView.setVisibility(View.GONE);
			rfidUpgradeButton.setVisibility(View.GONE);
			psamTitleView.setText(getString(R.string.msg_rfid_set)+"/"+getString(R.string.msg_psam_set));
		}
		
		erkosCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						appContext.saveCbFlag(isChecked);
					}
				});

		rfidUpgradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.startRFIDUpgrade(AppSetingsActivity.this);
			}
		});
		
		psamUpgradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.startPSAMUpgrade(AppSetingsActivity.this);
			}
		});
		

		uhfUpgradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.startUHFUpgrade(AppSetingsActivity.this);
			}
		});

		clearHelperButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Writes scanner state 0, broadcasts the close action for other components, then
				// shows a success toast without checking either step.
				Barcode2DWithSoft.getInstance().writeScannerState(0);
				Intent intent = new Intent("android.intent.action.CLOSE_BARCODE_RFID");
				sendBroadcast(intent);
				Toast.makeText(AppSetingsActivity.this, "success", Toast.LENGTH_SHORT).show();
			}
		});
		
		// Uses a click listener, so isChecked already holds the new state when it is read; the
		// stored flag follows only user clicks, never setChecked calls.
		barcode2DCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(barcode2DCheckBox.isChecked()){
					AppConfig.getInstance(AppSetingsActivity.this).set2DEnabled(true);
				}else{
					AppConfig.getInstance(AppSetingsActivity.this).set2DEnabled(false);
				}
			}
		});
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

}

/*
 * Routes each launch: on a first run (setting missing or "1") other models go to GlobalSetActivity
 * with toMain set, while CWJ600 stores a fixed module list and goes to the main screen. isFirst is
 * set to "0" before navigating, so later launches go straight to the main screen. The activity
 * then finishes, so it stays out of the back stack.
 */
package com.rscja.ht.ui;

import android.content.Intent;
import android.os.Bundle;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.util.StringUtils;

public class AppStartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_start);

		
		AppContext appContext = (AppContext) getApplication();
		String isFirst = appContext.readSetting("isFirst");
		if (StringUtils.isEmpty(isFirst) || isFirst.equals("1")) {
			if(!AppContext.getModel().equals("CWJ600")){
				appContext.saveSetting("isFirst", "0");
				Intent intent = new Intent(AppStartActivity.this,
						GlobalSetActivity.class);
				intent.putExtra("toMain", true);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.bottom_in, 0);
			}else{ 
				appContext.saveSetting("ModuleIds", "A14443Activity,ISO14443BActivity,FingerprintActivity,BluetoothPrintActivity,KeyTestActivity,GpsActivity,OTGActivity,PowerLedActivity,LowVoltageACCActivity,OBDActivity,AnalogCallActivity");
				appContext.saveSetting("isFirst", "0");
				UIHelper.startMainActivity(AppStartActivity.this);
			}

		} else {
			UIHelper.startMainActivity(AppStartActivity.this);
		}

		this.finish();

	}
}

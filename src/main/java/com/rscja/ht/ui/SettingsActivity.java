/*
 * Lets the user choose one of two area options and stores the choice through AppConfig as the int
 * setting area, 0 or 1. initViews attaches a listener that writes each new choice, then checks the
 * radio button matching the saved value.
 */
package com.rscja.ht.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;

/**
 * 设置
 *
 */
public class SettingsActivity extends BaseActivity {

	private AppConfig prefs;
	private RadioGroup rgArea;

	private void initViews(){
		prefs = AppConfig.getInstance(getApplicationContext());
		
		rgArea = (RadioGroup)findViewById(R.id.rgArea);
		rgArea.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.rb0){
					prefs.setInt("area", 0);
				}else if(checkedId == R.id.rb1){
					prefs.setInt("area", 1);
				}
			}
		});
		
		// The listener is already attached, so this initial check can write the same saved value
		// back; any stored value other than 0 or 1 leaves neither button checked.
		if(prefs.getInt("area", 0) == 0){
			rgArea.check(R.id.rb0);
		}else if(prefs.getInt("area", 0) == 1){
			rgArea.check(R.id.rb1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		initViews();
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if(item.getItemId() == android.R.id.home){
        	onBackPressed();
        }

        return super.onMenuItemSelected(featureId, item);
    }
}

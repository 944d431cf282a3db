/*
 * Runs a repeated reboot test. The user enters a target count, and a six-second countdown ends by
 * broadcasting rebootAction. Progress is kept in appContext settings under stop, setCount and
 * currCount. When the activity starts after each reboot, onStart calls restoreState, which resumes
 * the countdown and raises currCount until it reaches setCount. Pressing the button while it reads
 * stop cancels the countdown and writes stop, which ends the test.
 */
package com.rscja.ht.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rscja.ht.R;
import com.rscja.ht.util.StringUtils;

/**
 * 重启
 *
 */
public class RebootActivity extends BaseActivity {
	
	private EditText countEdit;
	private Button optButton;
	private TextView timerText;
	private TextView setCountText;
	private TextView currCountText;
	
	private CountDownTimer countdownTimer;
	
	private boolean recreated;
	private boolean stateRestored;
	
	private String rebootAction ="com.rscja.cq";
	private String rebootPackage ="com.example.reboot";
	
	private long countdownMillis = 6000;
	
	/**
	 * Cancels any earlier timer first, so only one countdown can reach onFinish and send the
	 * broadcast. With 6000 ms and a 1000 ms step, the first tick shows about 5 and the text then
	 * counts down in whole seconds.
	 */
	private void startCountdown(long countdownMillis){
		cancelCountdown();

		countdownTimer = new CountDownTimer(countdownMillis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				timerText.setVisibility(View.VISIBLE);
				timerText.setText(String.valueOf(millisUntilFinished/1000));
			}

			@Override
			public void onFinish() {
				timerText.setVisibility(View.GONE);
				
				sendRebootBroadcast();
			}
		};
		
		countdownTimer.start();
	}
	
	private void initViews(){
		optButton = (Button)findViewById(R.id.btnOpt);
		countEdit = (EditText)findViewById(R.id.etNum);
		timerText = (TextView)findViewById(R.id.tvTimer);
		setCountText = (TextView)findViewById(R.id.tvSetCount);
		currCountText = (TextView)findViewById(R.id.tvCurrCount);
		
		
	}
	
	/**
	 * 重启后，恢复测试界面的状态
	 */
	private void restoreState(){
		// Trace with a target of 3: the click saves currCount 1. After the first reboot, 1 < 3
		// starts a countdown and saves 2. After the second, 2 < 3 saves 3. After the third, 3 is
		// not below 3, so stop is written and three reboots have run.
		String state = appContext.readSetting("stop");
		
		// Resumes only when the saved state is start, which the button writes; an empty or stop
		// value just resets the controls.
		if(!TextUtils.isEmpty(state) &&!"stop".equals(state)){
			String setCountString = appContext.readSetting("setCount");
			int currCount = StringUtils.toInt(appContext.readSetting("currCount"), 100000);
			// When the activity is recreated without a reboot, the saved count already includes
			// the pending reboot.
			if(recreated){
				currCount -= 1;
			}
			int setCount = StringUtils.toInt(setCountString, 0);
			
			currCountText.setText("" + currCount);
			setCountText.setText("" + setCount);
			countEdit.setText(setCountString);
			
			if(currCount < setCount){
				startCountdown(countdownMillis);
				countEdit.setEnabled(false);
				optButton.setText(R.string.title_stop);
				
				timerText.setVisibility(View.VISIBLE);
				currCount += 1;
				appContext.saveSetting("currCount", ""+currCount);
			}else{
				appContext.saveSetting("stop", "stop");
				optButton.setText(R.string.title_start);
				timerText.setVisibility(View.GONE);
				countEdit.setEnabled(true);
			}
			
		}else{
			
			optButton.setText(R.string.title_start);
			timerText.setVisibility(View.GONE);
			countEdit.setEnabled(true);
		}

	}
	
	/**
	 * 发送重启广播
	 */
	private void sendRebootBroadcast(){
		Intent intent = new Intent(rebootAction);
		// From Android 8.0 most implicit broadcasts no longer reach manifest-declared receivers,
		// so the intent is limited to rebootPackage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setPackage(rebootPackage);
			intent.setFlags(0x01000000);
		}
		sendBroadcast(intent);
	}
	
	private void cancelCountdown(){
		if(countdownTimer != null){
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// True when the system rebuilds the activity from saved state, as opposed to a fresh
		// launch after a reboot.
		recreated = savedInstanceState != null;
		setContentView(R.layout.activity_reboot);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		initViews();
		
		optButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's text is the only record here of whether a countdown is running.
				if(optButton.getText().equals(getString(R.string.title_stop))){
					optButton.setText(R.string.title_start);
					timerText.setVisibility(View.GONE);
					timerText.setText("5");
					appContext.saveSetting("stop", "stop");
					countEdit.setEnabled(true);
					
					cancelCountdown();
					
					return;
				}
				
				int setCount = StringUtils.toInt(countEdit.getText().toString(), 0);
				// A target of 0 leaves the test unstarted and puts focus back on the field.
				if(setCount == 0){
					countEdit.requestFocus();
					return;
				}
				
				optButton.setText(R.string.title_stop);
				countEdit.setEnabled(false);
				timerText.setVisibility(View.VISIBLE);
				setCountText.setText(""+setCount);
				currCountText.setText("0");
				
				appContext.saveSetting("stop", "start");
				appContext.saveSetting("setCount", ""+setCount);
				// Saved as 1 because the reboot about to happen is the first; restoreState
				// compares it with setCount once the device is back.
				appContext.saveSetting("currCount", "1");
				
				startCountdown(countdownMillis);
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Stops the timer so no broadcast fires after the activity is gone.
		cancelCountdown();
		super.onDestroy();
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if(item.getItemId() == android.R.id.home){
        	onBackPressed();
        }

        return super.onMenuItemSelected(featureId, item);
    }

	@Override
	protected void onStart() {

		super.onStart();

		// Runs once per activity instance so the test continues after each reboot.
		if(!stateRestored){
			stateRestored = true;
			restoreState();
		}
	}
}

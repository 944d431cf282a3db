/*
 * Lets the user pick a .bin firmware file and writes it to the ISO15693 RFID module in 240-byte
 * packages. A file chosen in the file manager arrives through FileReceiver, which fills the path
 * field, and the upgrade button checks that path before starting a new UpgradeTask. The task runs
 * upload off the UI thread and reports progress after each package. showResult then prints success
 * or failure. The device handle is fetched once in initViews, initialised at the start of each
 * upload and freed once sending ends. onDestroy unregisters the receiver and cancels any running
 * task.
 */
package com.rscja.ht.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rscja.deviceapi.RFIDWithISO15693;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  RFID固件升级
 */
public class RFIDUpgradeActivity extends BaseActivity {
	
	private Button btnBrowse;
	private Button btnUpgrade;
	private EditText etFilePath;
	private TextView tvResult;
	private TextView tvMsg;
	
	/**
	 * Stays null when getInstance throws ConfigurationException; upload then finds init false and
	 * reports failure without sending anything.
	 */
	private RFIDWithISO15693 rfidDevice;
	
	/**
	 * Holds the most recent task so onDestroy can dismiss its dialog and cancel it.
	 */
	private ProgressTask upgradeTask;
	
	/**
	 * Registered in initViews and unregistered in onDestroy.
	 */
	private FileReceiver fileReceiver = null;
	
	private void initViews(){
		btnBrowse = (Button)findViewById(R.id.btnBrowser);
		btnUpgrade = (Button)findViewById(R.id.btnUpgrade);
		etFilePath = (EditText)findViewById(R.id.et_file);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvResult = (TextView)findViewById(R.id.tvResult);
		tvMsg = (TextView)findViewById(R.id.tvMsg);
		
		btnBrowse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				UIHelper.startFileManager(RFIDUpgradeActivity.this);
			}
		});
		
		btnUpgrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String filePath = etFilePath.getText().toString();
				if(StringUtils.isEmpty((CharSequence)filePath)){
					UIHelper.showToast(RFIDUpgradeActivity.this,  R.string.up_msg_sel_file);
					return;
				}
				
				// Only checks that the lower-cased path contains .bin somewhere, so FW.BIN passes
				// and a path without that text is rejected.
				if(filePath.toLowerCase().lastIndexOf(".bin") < 0){
					UIHelper.showToast(RFIDUpgradeActivity.this,  R.string.msg_file_format_err);
					return;
				}
				
				tvMsg.setText("");
				upgradeTask = null;				
				// A fresh task is built on every click, since an AsyncTask can be executed only
				// once; execute passes no arguments, so the path travels in the constructor.
				upgradeTask = new UpgradeTask(RFIDUpgradeActivity.this, filePath);
				upgradeTask.execute();				
			}
		});
		
		
		// Listens for the file manager's selection broadcast so the chosen path lands in
		// etFilePath.
		fileReceiver = new FileReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(FileManagerActivity.ACTION_FILE_SELECTED);
	    registerReceiver(fileReceiver, filter);
	    
	    try {
			rfidDevice = RFIDWithISO15693.getInstance();
		} catch (ConfigurationException e) {
			UIHelper.showToast(RFIDUpgradeActivity.this, R.string.rfid_mgs_error_config);
		}
	}
	
	private class UpgradeTask extends ProgressTask{

		private String filePath;

		public UpgradeTask(Activity context, String filePath) {
			super(context);
			this.filePath = filePath;
		}
		
		/**
		 * Returns true only if every package was accepted by the module. Example: a 1000-byte file
		 * gives packageCount ceil(1000/240) = 5, so packages 1 to 4 carry 240 bytes at offsets 0,
		 * 240, 480 and 720, and package 5 carries the last 40 bytes from offset 960.
		 */
		protected Boolean upload(String... params) {
			 
           File file = new File(filePath);
           if (!file.exists()){
        	   return false;
           }
          boolean isSucc = false;
	          long uFileSize =  file.length();
	          Log.d("RFIDUpgradeActivity", "uFileSize=" + uFileSize);
	          int packageSize = 240;
	          int packageCount = (int)Math.ceil((double)uFileSize/(double)packageSize); 
	          Log.d("RFIDUpgradeActivity", "packageCount=" + packageCount); 
	          
	          RandomAccessFile rFile = null;
	          try {
	        	  rFile =  new RandomAccessFile(filePath,"r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	          if(rFile == null){
	        	  return false;
	          }
	          
	          // The module must be initialised before rfidUpgrade is called; a null device or a
	          // failed init closes the file and fails at once.
	          boolean init =false;
	          if(rfidDevice != null){
	        	  init = rfidDevice.init();
	          }
	          
	          if(!init){
	        	  try {
	        		  rFile.close();
	        	  } catch (IOException e) {
	        		  e.printStackTrace();
	        	  }
	        	  return false;
	          }
	          
	          // A file shorter than one package goes out in a single call with index 1. For
	          // example, 100 bytes gives packageCount ceil(100/240) = 1, while a zero-byte file
	          // sends an empty package with a count of 0.
	          if(uFileSize < 240){
	        	  int currSize = (int)uFileSize;
	        	  byte[] currData = new byte[currSize]; 
	        	  int rsize = 0;
	        	  try {
					rsize = rFile.read(currData, 0, currSize);
					Log.d("RFIDUpgradeActivity", "1111 currSize=" + currSize + " rsize=" + rsize);

				  } catch (IOException e) {
					e.printStackTrace();
					currData = null;
				  }  
	        	
              // A read failure sets currData to null, so nothing is sent and the upgrade fails.
              boolean result = currData != null && rfidDevice.rfidUpgrade(packageCount, 1, currSize, currData);
              if(result){
            	  isSucc = true;
              }else{
            	  isSucc =false;
              }
              
	          } else {
	          for(int i=0; i<packageCount;i++){
	              
	              int currSize = -1;
	              int offset = i * packageSize;
	              // Only the final package can be short: at offset 960 in a 1000-byte file, 960 +
	              // 240 exceeds 1000, so currSize is 40.
	              if(offset + packageSize > uFileSize){
	                  currSize = (int) (uFileSize - offset);
	              }else{
	                  currSize = packageSize;
	              }
	              byte[] currData = new byte[currSize]; 
	              Log.d("RFIDUpgradeActivity", "currData.len=" + currData.length);
	              try {
						// Positions the read at i * 240 so each package holds its own slice of the
						// file.
						rFile.seek(offset);
						int rsize = rFile.read(currData,0,currData.length);
						Log.d("RFIDUpgradeActivity", "2222 currSize=" + currSize + " rsize=" + rsize + " offset=" + offset);

					} catch (IOException e) {
						e.printStackTrace();
						isSucc = false;
						break;
					} 
              
              // Reported before the package is sent, so i = 2 of 5 shows 40% and the last package
              // shows 80% rather than 100%.
              publishProgress(i, packageCount);
              
              // Package numbers sent to the module are 1-based, while i counts from 0.
              boolean result = rfidDevice.rfidUpgrade(packageCount, i+1, currSize, currData);
              if(result){
            	  isSucc = true;
              }else{
            	  isSucc =false;
            	  // Only a failed first package is retried; a failure on any later package ends
            	  // the loop with isSucc false.
            	  if(i==0){
                      // re-initialize the module and resend the first package, at most 3 times
                      boolean initrfid = false;
                      int sendAgain = 0;
                      do{
                          // At most 3 retries, each freeing and re-initialising the module first.
                          // A failed init ends the retries at once.
                          if(sendAgain == 3){
                              break;
                          }
                          sendAgain++;
                          rfidDevice.free();
                          if(rfidDevice != null){
                        	  initrfid = rfidDevice.init();
                          }
                          
                          if(!initrfid){
                        	  break;
                          }
                          Log.d("RFIDUpgradeActivity", "sendAgain="+sendAgain);
                          boolean result2 = rfidDevice.rfidUpgrade(packageCount, i+1, currSize, currData);
                          if(result2){
                        	  initrfid = true;
                          }else{
                        	  initrfid = false;
                          }
                      }while(!initrfid);
                      // continue moves on to package 2 only if a retry succeeded; otherwise the
                      // loop ends with isSucc false.
                      isSucc = initrfid;
                      if(initrfid){
                    	  continue;
                      }
                  }
            	  break;
              }
	          }
	          }
	          // Reached after the loop whether it finished or broke out, so the file is closed and
	          // the module freed for both outcomes.
	          try {
				rFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	          if(rfidDevice != null){
	        	  rfidDevice.free();
	          }
	          
	     return isSucc;
		}
		
		protected void updateProgress(Integer... values) {
			super.onProgressUpdate(values);
		    // Integer percentage of packages reported so far, e.g. values 3 and 5 give 300 / 5 =
		    // 60.
		    int curr=values[0] * 100 / values[1];
		    progressDialog.setMessage(""+curr+"% "+activity.getString(R.string.app_msg_Upgrade));
			
		};
		
		/**
		 * Runs on the UI thread after upload. It clears the path, so the file must be chosen
		 * again, then shows the outcome as a toast and as red or green text.
		 */
		protected void showResult(Boolean result) {
	        super.onPostExecute(result);
	        dismissDialog();
	        etFilePath.setText("");
	        
	        if (!result) {
	        	UIHelper.showToast(activity, R.string.rfid_msg_upgrade_fail);
	        	tvMsg.setText(R.string.rfid_msg_upgrade_fail);
	        	tvMsg.setTextColor(Color.RED);
	        	return;
	        }
	        UIHelper.showToast(activity, R.string.rfid_msg_upgrade_succ);
	        tvMsg.setText(R.string.rfid_msg_upgrade_succ);
	        tvMsg.setTextColor(Color.GREEN);
	    }
		
		@Override
		protected Boolean doInBackground(String... params) {
			return upload(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 progressDialog.setMessage(activity.getString(R.string.app_msg_Upgrade));
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		
	}
	
	/**
	 * 文件选择广播接收者
	 * 
	 */
	private class FileReceiver extends BroadcastReceiver {

		public FileReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reads the path from the filepath extra and moves the cursor past its last character.
			if(action.equals(FileManagerActivity.ACTION_FILE_SELECTED)){
				String filepath = intent.getStringExtra("filepath");
				etFilePath.setText(filepath);
				
				moveCursorToEnd(etFilePath);
			}
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rfid_upgrade);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(fileReceiver != null){
			unregisterReceiver(fileReceiver);
		}
		
		// Dismisses the progress dialog, interrupts the task if it has not been cancelled, and
		// frees the module only when the task has already finished.
		if(upgradeTask!= null){
			upgradeTask.dismissDialog();
			if(!upgradeTask.isCancelled()){
				upgradeTask.cancel(true);
			}
			
			if(upgradeTask.getStatus() == AsyncTask.Status.FINISHED){
					if(rfidDevice != null){
					rfidDevice.free();
				}
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the main screen through UIHelper and returns true, so the default back
		// handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			UIHelper.startMainActivity(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // The up button also opens the main screen, and the event is still passed on to the
        // superclass.
        if(item.getItemId() == android.R.id.home){
        	UIHelper.startMainActivity(this);
        }

        return super.onMenuItemSelected(featureId, item);
    }

}

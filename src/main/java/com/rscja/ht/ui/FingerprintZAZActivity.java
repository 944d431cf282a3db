/*
 * Runs the ZAZ fingerprint screen with register and identify tabs over one FingerprintWithZAZ
 * instance. onCreate builds the tabs and then initialises the device on a background task,
 * reporting the result to an optional Callback. The menu shows device info, clears templates 1 to
 * 1000, or opens a file picker whose first chosen file is read as hex text and stored as a
 * template under the first free ID. The shared progressDialog covers both the init and the import.
 * Helpers build file paths in the handset FingerprintWithZAZ directory and turn device status
 * codes into messages for the fragments.
 */
package com.rscja.ht.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.rscja.deviceapi.FingerprintWithZAZ;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.lfilepickerlibrary.LFilePicker;
import com.rscja.ht.callback.Callback;
import com.rscja.ht.ui.fingerprint.FingerprintIdentifyFragment;
import com.rscja.ht.ui.fingerprint.FingerprintRegisterFragment;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.view.MessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FingerprintZAZActivity extends TabPagerActivity {

	public FingerprintWithZAZ fingerprint;
	/**
	 * Created in initFingerprint and reused by ImportTask, whose onPreExecute would fail if the
	 * activity never reached initFingerprint.
	 */
	public  ProgressDialog progressDialog;
	/**
	 * Set through setResultListener; only a listener set before the init task finishes is told the
	 * outcome.
	 */
	private Callback resultListener;
	private String tag = FingerprintZAZActivity.class.getSimpleName();
	/**
	 * Kept so showToast can cancel the previous toast, making a new message replace the old one
	 * rather than queue after it.
	 */
	private Toast toast;
	private MessageDialog aboutDialog;

	private void init() {
		
	}

	private void initFingerprint() {
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// getInstance can throw ConfigurationException, in which case no init task starts and
			// fingerprint stays null.
			fingerprint = FingerprintWithZAZ.getInstance();

			new AsyncTask<Void, Integer, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return fingerprint.init();
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog.setMessage(getString(R.string.initializing));
					progressDialog.show();
				}

				@Override
				protected void onPostExecute(Boolean aBoolean) {
					Log.e(tag, "init res=" + aBoolean);
					progressDialog.dismiss();

					// Reads and logs device parameter 8 after every init, whether it succeeded or
					// failed.
					int value = fingerprint.getParam(8);
					Log.e(tag, "getParam value=" + value);

					if (!aBoolean) {
						if (resultListener != null) {
							resultListener.onCancel();
						}
						showToastById(R.string.fingerprint_init_fail);
					} else {
						if (resultListener != null) {
							resultListener.onAccept();
						}
						
					}
				}
			}.execute();
			

			
		} catch (ConfigurationException e) {
			e.printStackTrace();
			showToastById(R.string.fingerprint_init_fail);
		}
	}
	
	private void clearFingerprints() {
		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (fingerprint == null) {
					return false;
				}
				// Deletes template IDs 1 to 1000, the same upper bound the import search uses.
				return fingerprint.delete(1, 1000);
			}
			
			@Override
			protected void onPostExecute(Boolean aBoolean) {
				showToastById(aBoolean ? R.string.clear_succ : R.string.clear_fail);
			}
		}.execute();
	}


	private void openFilePicker() {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Request code 123 must match the check in onActivityResult; multiple files may be chosen,
        // but only the first is imported.
        new LFilePicker()
				.withActivity(this)
				.withRequestCode(
						123)//返回requestcode
				.withMultiMode(true)
				.withChooseFolder(false)
				.withStartPath(rootPath)
				.start();

	}

	private void showDeviceInfo() {
		// The dialog is built once and reused, so later calls only replace its message.
		if (aboutDialog == null) {
			aboutDialog = new MessageDialog(this)
					.setOkHidden(true)
					.setCancelHidden(true)
					.setTitle(getString(R.string.about));
		}

		if (fingerprint == null) {
			showToastById(R.string.fingerprint_init_fail);
			return;
		}
		String dataString = fingerprint.getDeviceInfo();
		Log.e(tag, "deviceInfo=" + dataString);

		aboutDialog.setMessage(String.format(getString(R.string.device_info_is), dataString)).show();

	}




	/**
	 * Creates the directory if needed and returns the path with a trailing separator, so file
	 * names can be appended directly.
	 */
	private String getImportDir() {
		String path = AppConfig.handsetDir + "FingerprintWithZAZ";
		File directory = new File(path);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		path = AppConfig.handsetDir + "FingerprintWithZAZ" + File.separator;
		return path;
	}

	private String createTimestamp() {
		// The pattern gives 14 digits, from a four-digit year down to seconds, so names made
		// within the same second are equal.
		SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getInstance();
		format.applyPattern("yyyyMMddHHmmss");
		return format.format(new Date());
	}

	public void setResultListener(Callback resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Maps known device status codes to Chinese messages; any other code is returned as its
	 * decimal text, so -7 gives "-7".
	 */
	public String getErrorMessage(int status) {
		String msg;
		switch (status) {
			case -100:
				msg = "命令处理失败";
				break;
			case -40:
				msg = "传感器上面没有指纹";
				break;
			case -34:
				msg = "使用参数错误";
				break;
			case 0:
				msg = "采集成功";
				break;
			case -50:
				msg = "手指太干燥";
				break;
			case -49:
				msg = "手指太湿润";
				break;
			case -48:
				msg = "指纹有效面积小";
				break;
			case -38:
				msg = "RamBuffer ID是错误的";
				break;
			case -37:
				msg = "合并模版的计数无效";
				break;
			case -29:
				msg = "指定模版ID无效";
				break;
			case -28:
				msg = "内存(FLASH)错误";
				break;
			case -26:
				msg = "合并模版失败";
				break;
			case -25:
				msg = "指纹图片质量低";
				break;
			case -24:
				msg = "该指纹已经登记";
				break;
			case -23:
				msg = "指定模版数据无效";
				break;
			case -22:
				msg = "没有损坏的模版";
				break;
			case -21:
				msg = "没有有效的注册模版ID";
				break;
			case -20:
				msg = "没有任何注册模版数据";
				break;
			case -19:
				msg = "已在指定ID中存在模版数据";
				break;
			case -18:
				msg = "指定ID中没有注册模版 ";
				break;
			case -17:
				msg = "1:n匹配失败，没有匹配模版 ";
				break;
			case -16:
				msg = "1:1 比对失败";
				break;
			default:
				msg = String.valueOf(status);
		}
		return msg;
	}

	@Override
	protected void onSetup() {
		pages.add(new FingerprintRegisterFragment());
		pages.add(new FingerprintIdentifyFragment());
		
		titles.add(getString(R.string.caiji));
		titles.add(getString(R.string.identification));
		
	}

	public void showToast(String string) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showToastById(int resId) {
		showToast(getString(resId));
	}

	
	public String getImageFilePath() {
		return getImportDir() + "fingerprintImg.bmp";
	}
	
	/**
	 * Builds a new timestamped name on each call, so two calls a second or more apart return
	 * different paths.
	 */
	public String getDataFilePath() {
		return getImportDir() + createDataFileName();
	}


	
	public String createDataFileName() {
		return "fingerprintData_" + createTimestamp() + ".txt";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 123) { 
			Log.e(tag, "resultCode=" + resultCode);
			if (resultCode == RESULT_OK) {
				// Reads the "paths" list sent back by the picker and imports only its first entry,
				// skipping null, empty or blank results.
				List<String> list = data.getStringArrayListExtra("paths");
				if (list != null && !list.isEmpty()) {
					String path = list.get(0);
					Log.e(tag, "path=" + path);
		
					if (!TextUtils.isEmpty(path)) {
						new ImportTask().execute(new File(path));
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fingerprint_zaz);

		onSetup();
		initPager();
		initTabs();

		init();
		initFingerprint();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_fingerprint_zaz, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// After freeing, the field is set to null so later null checks in this class treat the
		// device as gone.
		super.onDestroy();
		if (fingerprint != null) {
			fingerprint.free();
			fingerprint = null;
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_about:
				showDeviceInfo();
				break;
			case R.id.action_import:
				openFilePicker();
				break;
			case R.id.action_clear:
				clearFingerprints();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class ImportTask extends AsyncTask<File, Void, Boolean> {
		/**
		 * Starts at -1 and is passed to downChar and storeChar; onPostExecute shows its first
		 * element through getErrorMessage, so a failure before downChar reports -1.
		 */
		int[] result = {-1};

		@Override
		protected Boolean doInBackground(File... params) {
			return importFile(params);
		}

		protected Boolean importFile(File... params) {
			if (params == null || params.length == 0) {
				return false;
			}
			try {
				FileInputStream fis1 = new FileInputStream(params[0]);
				BufferedReader reader1 = new BufferedReader(new InputStreamReader(fis1));
				StringBuffer imageHexString = new StringBuffer();
				String line;
				// Joins all lines with no separators, so hex split across several lines is decoded
				// as one string.
				while ((line = reader1.readLine()) != null) {
					imageHexString.append(line);
				}
				reader1.close();

				byte[] tbytes = FileUtils.hexToBytes(imageHexString.toString());
				Log.e(tag, "hexStringLength=" + imageHexString.toString().length() + ", bytesDataLength=" + tbytes.length);

				// The template is loaded into buffer B0 first and stored only if that step
				// succeeds.
				if (fingerprint.downChar(FingerprintWithZAZ.BufferEnum.B0, tbytes, result)) {
					// first free template id
					int id = 1;
					// Finds the lowest unused ID: with IDs 1 and 2 taken and 3 free, the loop
					// stops at 3.
					while (fingerprint.exists(id)) {
						id = id + 1;
					}
					// IDs above 1000 are outside the range that clearFingerprints deletes, so the
					// import fails when 1 to 1000 are all used.
					if (id > 1000) {
						return false;
					}
					return fingerprint.storeChar(id, FingerprintWithZAZ.BufferEnum.B0, result);
				}

				return false;
			} catch (Exception e) {
				// Any read, decode or device error ends the import with false, and result keeps
				// whatever value it held at that point.
				Log.e(tag, "Import error:>>>>" + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getString(R.string.importing));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.cancel();
			if (result) {
				showToast("Imported successfully");
			} else {
				showToast("Import failed! " + getErrorMessage(this.result[0]));
			}
		}
	}
}

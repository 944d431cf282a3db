/*
 * Runs a two-tab scanner screen that, while it is visible, reconfigures the 2D barcode scanner
 * through SettingsManager and puts the user's earlier settings back when it leaves. Each onResume
 * starts InitTask. Its background thread broadcasts a request for the current keyboard-helper
 * settings and waits for ScanSettingsReceiver to store the reply in static fields and raise flag.
 * It then applies this screen's own scanner setup. When the screen pauses, closeKeyboardHelper
 * either restores the stored settings, if a reply arrived, or applies fixed defaults; onPause
 * calls it directly, or InitTask's onPostExecute does if the task was still running.
 * detectScannerType and readLicenseFile read device files to identify the scanner hardware and its
 * license text.
 */
package com.rscja.ht.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.keylayout.ErDSoftScanFragmentNew;
import com.rscja.ht.ui.keylayout.ErDSoftSettingsFragmentNew;
import com.velverex.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ErDSoftActivity_new extends TabPagerActivity {

    /**
     * Scanner hardware families told apart by detectScannerType; Unknown stays when no rule
     * matches.
     */
    public enum ScannerType {
        Honeywell,
        MOTO,
        IA400S,
        Unknown
    }

    /**
     * Handshake state shared by the receiver and the open and close helpers: 0 means no settings
     * reply yet, 1 means a reply was stored before the wait ended, and 2 means the wait ended
     * without one. It is static, so onCreate resets it to 0 for each new instance.
     */
    private static int flag;
    /**
     * These hold the scanner settings captured from the last settings reply; closeKeyboardHelper
     * writes them back when flag is 1.
     */
    private static boolean barcode2DOpened;
    private static boolean stopOnKeyRelease;
    private static boolean failureBroadcast;
    private static boolean continuous;
    private static boolean failureSound;
    private static boolean successSound;
    private static boolean enterKey;
    private static boolean tabKey;
    private static boolean masterSwitch;
    private static String outputMode = "";
    private static String broadcastAction = "";
    private static String broadcastExtra = "";
    private static String suffix = "";
    private static String prefix = "";
    String logTag = "ErDSoftActivity_new_AAA";
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy.
     */
    ScanSettingsReceiver receiver = new ScanSettingsReceiver();
    public ScannerType scannerType = ScannerType.Unknown;
    public SettingsManager scanner = SettingsManager.getInstance();
    /**
     * Set true in onPause and false in onResume, so a still-running InitTask knows to restore the
     * settings when it finishes.
     */
    private boolean paused;
    private InitTask initTask;

    /**
     * Reads the first line of a fixed hidden file as an integer scanner id. Returns -3 when the
     * file is absent and -2 when it cannot be read or parsed. For example, an empty file makes
     * readLine return null, parseInt throws, and the result is -2.
     */
    public static int readScannerId() {

        File f = new File("/storage/sdcard0/.2DScannerId");
        if (!f.exists()) {
            return -3;
        }
        FileInputStream fis = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            fis = new FileInputStream(f);
            reader = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(reader);
            String line = bufferedReader.readLine();
            return Integer.parseInt(line);
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            try {
                fis.close();
                reader.close();
                bufferedReader.close();
            } catch (Exception e) {
            }
        }
    }

    //创建 IA400S 的license 文件
    public static void createLicenseFile() {

        // The file is made readable and writable by all users through a chmod shell call, so
        // processes running as other users can open it; failures are only printed.
        String licensePath = Environment.getExternalStorageDirectory() + File.separator + ".IA400S_License";
        File f = new File(licensePath);
        if (!f.exists()) {
            try {
                f.createNewFile();
                Runtime.getRuntime().exec("chmod 0666 " + licensePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on InitTask's background thread. With no reply yet, it broadcasts the settings request
     * and sleeps 800 ms, which leaves the main thread free to deliver the reply to
     * ScanSettingsReceiver. If flag is still 0 after that, it becomes 2, and closeKeyboardHelper
     * will later apply defaults instead of stored values.
     */
    private void openKeyboardHelper() {
        Log.d(logTag, "---------------设置键盘助手功能  open --------------");
        if (flag == 0) {
            sendBroadcast(new Intent("android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST"));
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (flag == 0)
            flag = 2;
        Log.d(logTag, "---------------设置键盘助手功能--------------" + " flag=" + flag);
        // Applies this screen's fixed configuration: 2D enabled, output mode 2, results and
        // failures sent as the given broadcast, and continuous scan, sounds and Enter turned off.
        // The final 1 s sleep keeps InitTask, and so the progress dialog, running for another
        // second.
        scanner.enableFunction(this, SettingsManager.BarcodeType.BARCODE_2D);
        scanner.setReleaseScan(this, false);
        scanner.setOutputMode(this, 2);
        scanner.setScanResultBroadcast(this, "com.obmeren.broadcast", "data");
        scanner.setFailureBroadcast(this, true);
        scanner.setContinuousScan(this, false);
        scanner.setFailureSound(this, false);
        scanner.setSuccessSound(this, false);
        scanner.setEnterEnabled(this, false);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes openKeyboardHelper. A flag of 1 means the user's settings were captured, so each one
     * is written back; any other flag value falls through to fixed defaults.
     */
    private void closeKeyboardHelper() {
        Log.d(logTag, "---------------设置键盘助手功能  close --------------" + " flag=" + flag);
        if (flag == 1) {
            // 2D is switched off, and the scanner closed, only if they were off in the captured
            // settings, so features the user had on stay on.
            if (!barcode2DOpened)
                scanner.disableFunction(this, SettingsManager.BarcodeType.BARCODE_2D);
            if (!masterSwitch)
                scanner.close(this);
            scanner.setReleaseScan(this, stopOnKeyRelease);
            scanner.setFailureBroadcast(this, failureBroadcast);
            scanner.setContinuousScan(this, continuous);
            scanner.setFailureSound(this, failureSound);
            scanner.setSuccessSound(this, successSound);
            scanner.setEnterEnabled(this, enterKey);
            scanner.setTabEnabled(this, tabKey);
            // Only the strings 0 to 3 are applied as an output mode. Null or any other value keeps
            // the current mode, and parseInt is never reached with text it cannot parse.
            if (outputMode != null && (outputMode.equals("0") || outputMode.equals("1") || outputMode.equals("2") || outputMode.equals("3"))) {
                scanner.setOutputMode(this, Integer.parseInt(outputMode));
            }

            // Missing extras arrive as null and are replaced with empty strings before being
            // passed on.
            if (broadcastAction == null)
                broadcastAction = "";
            if (broadcastExtra == null)
                broadcastExtra = "";
            scanner.setScanResultBroadcast(this, broadcastAction, broadcastExtra);
        } else {
            // With no captured settings, the defaults are output mode 0, success sound and Enter
            // on, failure broadcast off, and the scanner closed.
            scanner.setOutputMode(this, 0);
            scanner.setSuccessSound(this, true);
            scanner.setEnterEnabled(this, true);
            scanner.close(this);
            scanner.setFailureBroadcast(this, false);

        }

    }


    @Override
    protected void onSetup() {
        pages.add(new ErDSoftScanFragmentNew());
        pages.add(new ErDSoftSettingsFragmentNew());
        titles.add(getString(R.string.er_dsoft_tab_scan));
        titles.add(getString(R.string.er_dsoft_tab_set));
    }

    /**
     * Checks its rules in order and stores the result in scannerType as well as returning it.
     * Model H100_8953 is always MOTO. On a build display containing 8909, the id file decides: 0
     * or 1 is MOTO, above 1 is Honeywell, and the negative error codes leave the previous value.
     * Otherwise the first line of /proc/wtk_cameraInfo decides; a missing file or a read failure
     * also leaves the previous value.
     */
    public ScannerType detectScannerType() {
        String buildDisplay = Build.DISPLAY.toUpperCase();

        if (AppContext.getModel().contains("H100_8953")) {
            scannerType = ScannerType.MOTO;
            return scannerType;
        }

        if (buildDisplay.contains("8909")) {
            int id = readScannerId();
            if(id == 1 || id == 0){
                scannerType = ScannerType.MOTO;
            }
            else if (id > 1) {
                scannerType = ScannerType.Honeywell;
            }
        } else {
            File file = new File("/proc/wtk_cameraInfo");
            if (file.exists()) {
                FileInputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader reader = null;

                try {
                    inputStream = new FileInputStream(file);
                    inputStreamReader = new InputStreamReader(inputStream);
                    reader = new BufferedReader(inputStreamReader, 1024 * 4);
                    String tempString = reader.readLine();
                    if (tempString != null) {
                        // Any readable line defaults to MOTO. A line containing 6603 becomes
                        // Honeywell; otherwise, one containing the named front camera becomes
                        // IA400S.
                        scannerType = ScannerType.MOTO;
                        if (tempString.contains("6603"))
                            scannerType = ScannerType.Honeywell;
                        else if (tempString.contains("FrontCamera:ialengmipiraw"))
                            scannerType = ScannerType.IA400S;
                    }

                } catch (Exception e) {
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return scannerType;
    }

    /**
     * Makes sure the license file exists, then returns its first line. An empty file makes
     * readLine return null, so null is returned rather than an empty string. An empty string comes
     * back only if the file still does not exist or reading throws.
     */
    public String readLicenseFile() {

        createLicenseFile();
        String licensePath = Environment.getExternalStorageDirectory() + File.separator + ".IA400S_License";

        File f = new File(licensePath);
        if (!f.exists()) {
            return "";
        }
        String license = "";
        FileInputStream fis = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            fis = new FileInputStream(f);
            reader = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(reader);
            license = bufferedReader.readLine();
            return license;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
                reader.close();
                bufferedReader.close();
            } catch (Exception e) {
            }
        }
        return license;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(logTag, "onCreate***********my");

        setContentView(R.layout.activity_er_dsoft_new);
        onSetup();
        initPager();
        initTabs();

        // Scanner type is detected once per activity instance. flag is reset here because static
        // state outlives earlier instances.
        detectScannerType();
        flag = 0;

        // Registered before onResume starts InitTask, so the reply to the request sent from
        // openKeyboardHelper can be caught.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE");
        registerReceiver(receiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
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

    @Override
    protected void onPause() {
        super.onPause();
        // paused is set before the check so that, if InitTask is still running, its onPostExecute
        // sees the flag and does the restore instead of this method doing it while the task is
        // still configuring the scanner.
        paused = true;
        if (initTask == null || initTask.getStatus() == AsyncTask.Status.FINISHED)
            closeKeyboardHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A new task on each resume re-reads the settings and reapplies this screen's
        // configuration, since onPause restored the earlier ones.
        initTask = new InitTask();
        initTask.execute(new String[0]);
    }

    /**
     * Runs on the main thread. Copies the reply's string extras into the static fields; each
     * boolean is true only when its extra is exactly the text true.
     */
    class ScanSettingsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE")) {
                String cbBarcode2D = intent.getStringExtra("scanner_cbBarcode2D_s");
                String cbERKOS = intent.getStringExtra("scanner_cbERKOS");
                outputMode = intent.getStringExtra("scanner_target");
                broadcastAction = intent.getStringExtra("scanner_etBroadcast");
                broadcastExtra = intent.getStringExtra("scanner_etBroadcastKey");
                String failureBroadcast = intent.getStringExtra("scanner_failureBroadcast");
                String continuous = intent.getStringExtra("scanner_Continuous");
                String failureSound = intent.getStringExtra("scanner_failureSound");
                String successSound = intent.getStringExtra("scanner_Sound");
                String enterKey = intent.getStringExtra("scanner_cbEnter");
                String tabKey = intent.getStringExtra("scanner_cbTab");
                String masterSwitch = intent.getStringExtra("scanner_cbOpen");

                suffix = intent.getStringExtra("scanner_etSuffix");
                prefix = intent.getStringExtra("scanner_etPrefix");

                barcode2DOpened = cbBarcode2D.equals("true");//选中表示2D已经启用，不需要打开

                stopOnKeyRelease = cbERKOS.equals("true");//松开扫描按键是否停止扫描

                ErDSoftActivity_new.failureBroadcast = failureBroadcast.equals("true");//选中表示扫描失败也进行广播

                ErDSoftActivity_new.continuous = continuous.equals("true");//连续扫描

                ErDSoftActivity_new.failureSound = failureSound.equals("true");//扫描失败的声音

                ErDSoftActivity_new.successSound = successSound.equals("true");//扫描成功的声音

                ErDSoftActivity_new.enterKey = enterKey.equals("true");//回车

                ErDSoftActivity_new.tabKey = tabKey.equals("true");//TAB

                ErDSoftActivity_new.masterSwitch = masterSwitch.equals("true");//功能总开关

                Log.d(logTag, "---------------获取键盘助手设置--------------");
                Log.d(logTag, "2D是否已经打开=" + cbBarcode2D);
                Log.d(logTag, "松开扫描按键是否停止扫描=" + cbERKOS);
                Log.d(logTag, "输出模式=" + outputMode);
                Log.d(logTag, "设置接收数据的广播ACTION=" + broadcastAction);
                Log.d(logTag, "设置接收数据的广播的EXTRA=" + broadcastExtra);
                Log.d(logTag, "连续扫描=" + continuous);
                Log.d(logTag, "扫描失败的声音=" + failureSound);
                Log.d(logTag, "扫描成功的声音=" + successSound);
                Log.d(logTag, "回车=" + enterKey);
                Log.d(logTag, "TAB=" + ErDSoftActivity_new.tabKey);
                Log.d(logTag, "功能总开关=" + ErDSoftActivity_new.masterSwitch);
                Log.d(logTag, "suffix=" + suffix);
                Log.d(logTag, "prefix=" + prefix);

                // Only a reply arriving while flag is still 0 marks the settings as captured. A
                // reply arriving after the wait ended (flag 2) updates the fields but leaves flag
                // at 2, so defaults are still used on close.
                if (flag == 0)
                    flag = 1;
            }
        }
    }

    /**
     * Raw AsyncTask that shows a non-cancelable spinner, runs openKeyboardHelper off the main
     * thread and, if the activity paused in the meantime, restores the settings when done.
     */
    public class InitTask extends AsyncTask {
        ProgressDialog progressDialog;

        protected Boolean runInit(String... params) {
            openKeyboardHelper();
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ErDSoftActivity_new.this);
            //设置对话框风格
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            //设置提示信息
            progressDialog.setMessage("init...");
            progressDialog.setCanceledOnTouchOutside(false);
            //Makes dialog uncancelable
            progressDialog.setCancelable(false);
            //显示此对话框
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute was given a String array as its varargs array, so the cast of objects to
            // String[] succeeds.
            return runInit((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Closes the dialog first. The restore then runs only if onPause already happened,
            // because onPause skips it while the task is unfinished.
            dismissDialog((Boolean) o);
            if (paused)
                closeKeyboardHelper();
        }

        protected void dismissDialog(Boolean result) {
            // Passes the result to AsyncTask's base onPostExecute before cancelling the dialog.
            super.onPostExecute(result);
            progressDialog.cancel();
        }
    }
}

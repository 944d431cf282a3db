/*
 * Runs the UHF reader screen: it builds six tabbed pages, gets the UART reader and initializes it
 * on a background progress task, then frees it when the screen is destroyed. On models whose name
 * contains C7 or P80, a battery receiver checks the voltage at most once per interval. After
 * repeated low readings or sudden drops it clears scanAllowed and calls the registered
 * StopListener so the scanning page can halt. The options menu shows the reader version, with
 * temperature for R2000 modules, or exports the shared tagList through a progress-dialog task.
 * Battery decisions go to a log file when SimpleConfig is enabled.
 */
package com.rscja.ht.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.R;
import com.rscja.ht.ReaderHelper;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.keylayout.KillFragment;
import com.rscja.ht.ui.keylayout.LockTab;
import com.rscja.ht.ui.keylayout.SetTab;
import com.rscja.ht.ui.keylayout.UhfReadFragment;
import com.rscja.ht.ui.keylayout.UhfReadTagFragment;
import com.rscja.ht.ui.keylayout.UhfWriteFragment;
import com.rscja.ht.util.CsvWriter;
import com.rscja.ht.util.SimpleConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UHFMainActivity extends TabPagerActivity {
    /**
     * Set by initReader and left null if getInstance throws; the menu and free paths check for
     * null before using it.
     */
    public RFIDWithUHFUART reader;
    public boolean initialized = false;
    String TAG = "UHFMainActivity";
    /**
     * Loaded from keyUtils preferences in initReader, defaulting to true when no value is stored.
     */
    public boolean countRepeat = true, soundRepeat = true;
    public static final String logDir = AppConfig.handsetDir + "UHF" + File.separator + "Log" + File.separator;
    public boolean scanning = false;
    private ProgressTask initTask;
    private ReaderHelper readerHelper;
    /**
     * Stays null until filled elsewhere; export reads the keys tagEpc, tagTid, tagCount and
     * tagRssi from each map and runs only when the list is non-empty.
     */
    public ArrayList<HashMap<String, String>> tagList = null;
    StopListener stopListener;
    /**
     * Cleared by the battery receiver on low voltage and set true again by any checked sample at
     * or above the threshold.
     */
    public boolean scanAllowed = true;
    /**
     * Defaults only; configureVoltageMonitor overwrites these per model before the receiver is
     * registered.
     */
    private int lowVoltageThreshold = 3453, lowVoltageCountLimit = 6;
    /**
     * lastVoltage starts at 4200, so the first checked sample counts as a drop if it is more than
     * 8 below that, e.g. 4180 gives 20 > 8 and voltageDropCount becomes 1.
     */
    public int maxVoltage = 3500, lastVoltage = 4200;
    /**
     * Milliseconds; samples that arrive sooner only produce the debug toast and change no
     * counters.
     */
    private long voltageCheckInterval = 10000;

    static {
        // Runs once when the class loads, so the log directory exists before LogWriter first
        // appends.
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        long lastCheckTime = System.currentTimeMillis();
        // voltageDropCount goes up by one for each checked sample more than 8 below the previous
        // one and down by one otherwise, never below zero. lowCount is reset by any sample at or
        // above the threshold, so it counts consecutive low samples.
        int lowCount = 0, voltageDropCount;
        // These flags detect a switch between scanning and idle, so lowCount is reset once per
        // switch rather than on every sample.
        boolean firstRunningLog = true, firstIdleLog = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            //电压:int 整数(毫伏)
            int voltage = intent.getIntExtra("voltage", 0);
            if (SimpleConfig.enabled) {
                Toast.makeText(UHFMainActivity.this, "当前电压:" + voltage, Toast.LENGTH_LONG).show();
            }
            // lastCheckTime is set when the receiver is created, so the sticky battery intent
            // delivered at registration is skipped until the interval has passed.
            if (System.currentTimeMillis() - lastCheckTime > voltageCheckInterval) {
                lastCheckTime = System.currentTimeMillis();
                if (lastVoltage > 0 && lastVoltage - voltage > 8) {
                    voltageDropCount++;
                } else if (voltageDropCount > 0) {
                    voltageDropCount--;
                }
                lastVoltage = voltage;
                log("当前电压:" + voltage + ",uhf是否在运行 runing=" + scanning + ",虚电压累加次数:" + voltageDropCount + "，电压差值:" + (lastVoltage - voltage));
                // Read on every check, so a changed preference applies from the next sample; when
                // false, the counters still move but scanAllowed is never cleared here.
                boolean dropAlarmEnable = keyUtils.getBoolean("voltageDetection", true);
                if (scanning) {
                    if (firstRunningLog) {
                        firstRunningLog = !firstRunningLog;
                        firstIdleLog = true;
                        lowCount = 0;
                        log("UHF正在运行中，第一次进入，低电压累加次数清空为:" + lowCount);
                    }
                    if (voltage < lowVoltageThreshold) {
                        lowCount++;
                        log("UHF正在运行中，低电压累加次数:" + lowCount);
                        // Both triggers apply only to a sample below the threshold. With the
                        // defaults, six consecutive low samples about 10 s apart stop the scan
                        // after roughly a minute; two net sudden drops stop it sooner. Once
                        // triggered, every later low sample fires the toast and onStop again.
                        if (lowCount >= lowVoltageCountLimit || voltageDropCount > 1) {
                            if (dropAlarmEnable) {
                                scanAllowed = false;
                                log("UHF停止扫描 lowBatteryNotice=" + stopListener);
                                Toast.makeText(UHFMainActivity.this, getString(R.string.title_voltageLack), Toast.LENGTH_SHORT).show();
                                if (stopListener != null) {
                                    // Exceptions from the listener are swallowed so the receiver
                                    // keeps handling later broadcasts.
                                    try {
                                        log("UHF停止扫描2");
                                        stopListener.onStop();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    } else {
                        log(String.format("UHF正在运行中，电压大于%d，低电压累加次数清空为:0", maxVoltage));
                        // A single sample at or above the threshold allows scanning again.
                        scanAllowed = true;
                        lowCount = 0;
                    }
                } else {
                    if (firstIdleLog) {
                        firstRunningLog = true;
                        firstIdleLog = !firstIdleLog;
                        lowCount = 0;
                        log("UHF木有在运行，第一次进入，低电压累加次数清空为:" + lowCount);
                    }
                    if (voltage < lowVoltageThreshold) {
                        lowCount++;
                        log("UHF么有在运行，低电压累加次数:" + lowCount);
                        // When idle, only the low-sample count can trigger; the drop count is
                        // ignored.
                        if (lowCount >= lowVoltageCountLimit && dropAlarmEnable) {
                            scanAllowed = false;
                            log("UHF没有在运行中，" + getString(R.string.title_voltageLack));
                            Toast.makeText(UHFMainActivity.this, getString(R.string.title_voltageLack), Toast.LENGTH_SHORT).show();
                            if (stopListener != null) {
                                try {
                                    stopListener.onStop();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        log(String.format("UHF么有在运行，电压大于%d，低电压累加次数清空为:0", lowVoltageThreshold));
                        scanAllowed = true;
                        lowCount = 0;
                    }
                }
            }
        }

        private void log(String s) {
            if (SimpleConfig.enabled) {
                LogWriter.appendLog(s);
            }
        }
    };


    /**
     * Goes through each float's decimal string so BigDecimal uses that decimal form, then rounds
     * half up to digit places, e.g. 1 and 4 with 2 digits give 0.25. A zero divisor throws
     * ArithmeticException; export calls it only with a non-zero size.
     */
    private float safeDivide(float a, float b, int digit) {
        BigDecimal bigDecimal2 = new BigDecimal(Float.toString(a));
        BigDecimal bigDecimal = new BigDecimal(Float.toString(b));
        return bigDecimal2.divide(bigDecimal, digit, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Any exception is ignored, including the IllegalArgumentException from a negative duration,
     * which makes this return at once.
     */
    private void sleepQuietly(long milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (Exception sleepException) {
        }
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * callers.
     */
    private static String currentTimestamp() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(now);
    }


    /**
     * Holds one listener; a later call replaces the earlier one, and null disables the stop
     * callback.
     */
    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public interface StopListener {
        void onStop();
    }


    /**
     * Pages and titles are added in the same order, so the tab at index i gets title i.
     */
    @Override
    protected void onSetup() {
        pages.add(new UhfReadTagFragment());
        pages.add(new UhfReadFragment());
        pages.add(new UhfWriteFragment());
        pages.add(new SetTab());
        pages.add(new LockTab());
        pages.add(new KillFragment());

        titles.add(getString(R.string.uhf_msg_tab_scan));
        titles.add(getString(R.string.uhf_msg_tab_read));
        titles.add(getString(R.string.uhf_msg_tab_write));
        titles.add(getString(R.string.uhf_msg_tab_set));
        titles.add(getString(R.string.uhf_msg_tab_lock));
        titles.add(getString(R.string.uhf_msg_tab_kill));
    }

    public String getModel() {
        return AppContext.getModel();
    }

    /**
     * The menu passes an empty string rather than null when there is no reader, so the task still
     * runs and shows an empty version.
     */
    public void showVersion(String ver) {
        if (ver == null)
            UIHelper.showDialog(this, R.string.action_uhf_ver, "", R.drawable.webtext);
        else
            new VersionTask(ver).execute();
    }

    public class VersionTask extends AsyncTask {
        private String ver;

        public VersionTask(String ver) {
            this.ver = ver;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The R2000 test ignores case; the temperature is read here, off the UI thread.
            if (ver.toUpperCase().contains("R2000"))
                return reader.getTemperature() + "℃";
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A null result means there is no temperature line, so only the version is shown.
            String result = (String) o;
            if (result != null)
                UIHelper.showDialog(UHFMainActivity.this, R.string.action_uhf_ver, ver + "\n" + getString(R.string.title_UHF_model) + result, R.drawable.webtext);
            else
                UIHelper.showDialog(UHFMainActivity.this, R.string.action_uhf_ver, ver, R.drawable.webtext);
        }
    }

    /**
     * Substring tests on the model; a C76 model also contains C7, so it is monitored too.
     */
    public boolean isC7Device() {
        return getModel().contains("C7");
    }

    public boolean isC76Device() {
        return getModel().contains("C76");
    }

    public boolean isP80Device() {
        return getModel().contains("P80");
    }

    public boolean needsBatteryMonitor() {
        return isC7Device() || isP80Device();
    }

    /**
     * Must run after the preferences in keyUtils are usable; on success it starts the background
     * init, and freeReader later depends on initTask being set.
     */
    public void initReader() {
        //读取默认采取模式
        countRepeat = keyUtils.getBoolean("countRepeat", true);
        soundRepeat = keyUtils.getBoolean("soundRepeat", true);
        try {
            //获取UHFReader对象实例
            reader = RFIDWithUHFUART.getInstance();
        } catch (Exception ex) {
            UIHelper.showToastMessage(this, ex.getMessage());
            // Returning here leaves initTask null, which freeReader treats as nothing to free.
            return;
        }
        initTask = new ProgressTask(this) {
            @Override
            protected Boolean doInBackground(String... params) {
                // readerHelper is created only under this flag, and freeReader checks the same
                // flag before releasing it.
                if (AppConfig.isFlagEnabled()) {
                    readerHelper = new ReaderHelper();
                    readerHelper.setReader(reader);
                }
                boolean result = false;
                if (reader != null) {
                    // R2000 modules need init_R2000; the result of either call becomes the task
                    // result.
                    if (keyUtils.isR2000Enabled()) {
                        result = reader.init_R2000();
                        Log.i(TAG, "mReader init_R2000 result=" + result);
                    } else {
                        result = reader.init();
                        Log.i(TAG, "mReader init result=" + result);
                    }
                }
                return result;
            }

            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                // init has ended here, so the reader can be freed safely
                if (reader != null) {
                    reader.free();
                }
            }
        };
        initTask.execute();
    }

    /**
     * While init is running, cancel(true) only requests a stop and onCancelled frees the reader
     * once the background work ends. If the task has already finished, the reader is freed
     * directly here, so each path frees it once.
     */
    public void freeReader() {
        Log.i(TAG, "free()...");
        // the init task is missing when the reader instance could not be obtained
        if (initTask == null) {
            return;
        }
        // The progress dialog is dismissed first so it does not outlive the screen.
        initTask.dismissDialog();
        if (AppConfig.isFlagEnabled() && readerHelper != null) {
            readerHelper.release();
        }
        if (!initTask.isCancelled()) {
            initTask.cancel(true);
        }
        if (initTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (reader != null) {
                reader.free();
            }
        }
    }

    /**
     * onSetup must fill pages and titles before initPager and initTabs read them; monitoring
     * starts last, after the reader init has been queued.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhfmain);
        onSetup();
        initPager();
        initTabs();
        initReader();
        configureVoltageMonitor();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.uhfmain, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregisters under the same condition used to register, so a receiver that was never
     * registered is not unregistered.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (needsBatteryMonitor()) {
            unregisterReceiver(batteryReceiver);
        }
        freeReader();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Always reports the item as handled, whichever item it is.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_ver) {
            String ver = "";
            if (reader != null)
                ver = reader.getVersion();
            showVersion(ver);
        } else if (item.getItemId() == R.id.action_export_data) {
            if (tagList != null && tagList.size() > 0) {
                new ExportDataTask(this).execute();
            } else {
                Toast.makeText(this, "fail", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * The name has one-second resolution, so two exports in the same second get the same file
     * name.
     */
    public String timestampForFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public class ExportDataTask extends AsyncTask<String, Integer, Boolean> {
        protected Activity activity;
        protected ProgressDialog progressDialog;
        boolean canceled = false;
        /**
         * The name and path are fixed when the task is built, so the progress message shows the
         * same path the file is written to.
         */
        String filename = timestampForFile();
        String path = AppConfig.handsetDir + "UHF" + File.separator + filename + ".xls";

        public ExportDataTask(Activity activity) {
            this.activity = activity;
        }

        protected Boolean doInBackground(String... values) {
            File csvFile = new File(path);
            String csvHead[] = new String[]{"EPC", "TID", "COUNT", "RSSI"};
            CsvWriter csvWriter = new CsvWriter();
            csvWriter.create(csvFile, csvHead);
            int size = tagList.size();
            List<String[]> data = new ArrayList<>();
            // Rows are collected in memory and written in one call; canceling the dialog ends the
            // loop early but the rows collected so far are still written.
            for (int k = 0; !canceled && k < size; k++) {
                // For example, with 4 tags the progress goes 25, 50, 75, 100.
                publishProgress((int) (safeDivide(k + 1, size, 2) * 100));
                SimpleConfig.log(TAG, "size:" + tagList.size() + " k=" + k);
                data.add(new String[]{
                        tagList.get(k).get("tagEpc"),
                        tagList.get(k).get("tagTid"),
                        tagList.get(k).get("tagCount"),
                        tagList.get(k).get("tagRssi")
                });
            }
            long startTime = System.currentTimeMillis();
            // 101 lies outside the dialog's 0 to 100 range and tells onProgressUpdate to show the
            // path instead of moving the bar.
            publishProgress(101);
            csvWriter.write(data);
            notifyMediaScanner(csvFile);
            // Pads the write phase to about 6000 ms so the path message stays readable; if the
            // write took longer, the value is negative and sleepQuietly returns at once.
            long leavingTime = 6000 - (System.currentTimeMillis() - startTime);
            sleepQuietly(leavingTime);
            return true;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            // The listener sets the flag that the collecting loop checks on each pass.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    canceled = true;
                }
            });
            if (activity != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
            if (values[0] == 101) {
                progressDialog.setMessage("path:" + path);
            } else {
                progressDialog.setProgress(values[0]);
            }
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // cancel also calls the cancel listener, which only sets the flag now that the work is
            // done.
            progressDialog.cancel();
        }
    }


    static class LogWriter {
        /**
         * Opens the file in append mode on every call and closes it in finally, so no stream is
         * kept open between calls.
         */
        public static void appendLog(String log) {
            // Empty messages are skipped; a null message would throw here.
            if (log.isEmpty()) return;
            //获取log文本
            String mLog = currentTimestamp() + "  " + log + "\r\n";
            String path = logDir + "log.txt";
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    // chmod is run as a shell command to make the new file readable and writable
                    // by others; failures are only printed.
                    Runtime.getRuntime().exec("chmod 0666 " + file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file, true);
                stream.write(mLog.getBytes());
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e1) {

                    }
                }
            }
        }
    }

    /**
     * C76 is tested before the others because its model string also contains C7; the P80 branch
     * sets the threshold and maxVoltage both to 3700. This must run before registration so the
     * first checked sample uses these values.
     */
    private void configureVoltageMonitor() {
        if (isC76Device()) {
            lowVoltageCountLimit = 4;
            lowVoltageThreshold = 3550;
            maxVoltage = 3600;
        } else if (isP80Device()) {
            lowVoltageCountLimit = 2;
            lowVoltageThreshold = maxVoltage = 3700;
        } else {
            lowVoltageCountLimit = 6;
            lowVoltageThreshold = 3453;
            maxVoltage = 3500;
        }
        // Resets the baseline so a re-run compares the next sample against 4200 again.
        lastVoltage = 4200;
        if (needsBatteryMonitor()) {
            Log.i(TAG, getModel() + "====>监控电池电量变化!");
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * The scan broadcast is sent only when the file exists; otherwise the intent is built and
     * dropped.
     */
    public void notifyMediaScanner(File file) {
        SimpleConfig.log(TAG, "notifySystemToScan==>file:" + file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        if (file.exists()) {
            Uri data = Uri.fromFile(file);
            intent.setData(data);
            sendBroadcast(intent);
        }
    }
}

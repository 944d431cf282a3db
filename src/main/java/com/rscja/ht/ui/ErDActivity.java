/*
 * Tests a 2D barcode reader by running single or continuous scans, optionally comparing each read
 * with an expected code, and showing counts and per-mille rates. onResume creates a thread pool
 * and a ProgressTask that opens the device in the background, and onPause stops both and closes
 * the device. startScan, run by the button or the scan key, submits a ScanTask that calls the
 * blocking scan on a worker thread and posts each result as a Message to resultHandler. The
 * handler updates counts, text and sounds on the UI thread. The idle flag is shared between the
 * two threads: a continuous loop runs while it is false.
 */
package com.rscja.ht.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.AppConfig;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ErDActivity extends BaseActivity {
    private Button startButton;
    private Button clearButton;
    private Button backButton;
    private TextView resultView;
    private CheckBox continuousCheck;
    private CheckBox compareCheck;
    private EditText initBarcodeInput;
    private ScrollView resultScroll;
    private EditText intervalInput;

    private ExecutorService scanExecutor;

    private TextView decodeTimeView;
    private TextView scanCountView;
    private TextView succCountView;
    private TextView failCountView;
    private TextView errorCountView;
    private TextView succRateView;
    private TextView failRateView;
    private TextView errorRateView;

    private Barcode2D barcodeDevice;

    /**
     * Reads that matched the expected code, or any read when comparison is off.
     */
    int succCount = 0;
    int failCount = 0;
    /**
     * Reads whose text differed from the expected code in compare mode.
     */
    int errorCount = 0;
    /**
     * False only while a continuous scan runs; the worker loop checks it to know when to stop.
     */
    private boolean idle = true;

    private String failMsg;
    private String errorMsg;
    private String barcode;
    private Handler resultHandler;

    /**
     * Set by the worker at the start of each scan and read by updateStats to show the decode time.
     */
    private long scanStartTime;
    private ProgressTask openTask;
    /**
     * Set only when the open task completes normally; it gates stopScan and close.
     */
    private boolean deviceOpened = false;
    private String resultText = "";

    private void initViews() {
        startButton = (Button) findViewById(R.id.btn_Start);
        clearButton = (Button) findViewById(R.id.btn_Clear);
        resultView = (TextView) findViewById(R.id.tv_result);
        continuousCheck = (CheckBox) findViewById(R.id.cbContinuous);
        compareCheck = (CheckBox) findViewById(R.id.cbCompare);
        intervalInput = (EditText) findViewById(R.id.et_between);
        backButton = (Button) findViewById(R.id.btnBack);
        resultScroll = (ScrollView) findViewById(R.id.svResult);
        initBarcodeInput = (EditText) findViewById(R.id.et_init_barcode);

        decodeTimeView = (TextView) findViewById(R.id.tv_decode_time);
        scanCountView = (TextView) findViewById(R.id.tv_scan_count);
        succCountView = (TextView) findViewById(R.id.tv_succ_count);
        failCountView = (TextView) findViewById(R.id.tv_fail_count);
        errorCountView = (TextView) findViewById(R.id.tv_error_count);

        succRateView = (TextView) findViewById(R.id.tv_succ_rate);
        failRateView = (TextView) findViewById(R.id.tv_fail_rate);
        errorRateView = (TextView) findViewById(R.id.tv_error_rate);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetStats();
            }
        });

        // If getInstance throws, the return skips the start-button listener and handler setup, so
        // the button does nothing, and a null device makes onKeyDown ignore the scan key.
        try {
            barcodeDevice = Barcode2D.getInstance();
        } catch (ConfigurationException e) {
            UIHelper.showToast(ErDActivity.this, R.string.rfid_mgs_error_config);
            return;
        }

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        // Created in initViews on the UI thread, so messages sent from worker threads are handled
        // on that thread.
        resultHandler = new Handler() {

            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg != null) {
                    resultText = "";

                    // The check runs before this message is counted, so the text clears on the
                    // first result and then before the 501st, 1001st and so on.
                    if ((succCount + errorCount + failCount) % 500 == 0) {
                        resultView.setText("");
                    }

                    // arg1: 1 = a barcode was read, 0 = nothing was read
                    switch (msg.arg1) {
                    case 1:
                        // When the expected field is empty, the first read fills it and counts as
                        // a success, and later reads are compared against it.
                        if (compareCheck.isChecked()) {
                            barcode = initBarcodeInput.getText().toString();

                            if (StringUtils.isEmpty(barcode)) {
                                initBarcodeInput.setText(msg.obj.toString());
                                barcode = initBarcodeInput.getText().toString();
                            }

                            if (barcode.equals(msg.obj)) {
                                succCount++;
                            } else {
                                // A mismatched read is counted as an error and shown after the
                                // error prefix.
                                errorCount++;
                                resultText = errorMsg;
                            }
                        } else {
                            succCount++;
                            // Without comparison the expected field is cleared so it cannot hold a
                            // stale code.
                            barcode = "";
                            initBarcodeInput.setText("");
                        }

                        resultText += msg.obj.toString() + "\n";
                        AppContext.playSound(SoundUtils.BARCODE_BEEP);
                        break;
                    case 0:
                        failCount++;
                        resultText = failMsg;
                        AppContext.playSound(SoundUtils.SERROR);
                        break;

                    // Any other arg1 counts as a failure and adds no text, since resultText stays
                    // empty.
                    default:
                        failCount++;
                        AppContext.playSound(SoundUtils.SERROR);
                        break;
                    }
                    resultView.append(resultText);
                    scrollToBottom(resultScroll, resultView);
                    updateStats();
                }
            }
        };
    }

    class ScanTask implements Runnable {
        private boolean continuous = false;
        String barcode = "";
        /**
         * Pause in milliseconds between continuous scans; the constructor takes it as an int.
         */
        private long interval = 1000l;

        Message resultMessage = null;

        public ScanTask(boolean continuous, int interval) {
            this.continuous = continuous;
            this.interval = interval;
        }

        @Override
        public void run() {
            // The do-while scans at least once, so single mode gives exactly one scan. In
            // continuous mode a stop takes effect only after the current scan and its sleep.
            do {
                scanStartTime = System.currentTimeMillis();

                barcode = barcodeDevice.scan();
                Log.i("MY", "barCode " + barcode.trim());
                resultMessage = new Message();
                // Empty results are sent with arg1 0 and an empty string; reads are sent with arg1
                // 1 and the text.
                if (StringUtils.isEmpty(barcode)) {
                    resultMessage.arg1 = 0;
                    resultMessage.obj = "";
                } else {
                    resultMessage.arg1 = 1;
                    resultMessage.obj = barcode;
                }

                resultHandler.sendMessage(resultMessage);

                if (continuous) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (continuous && !idle);
        }
    }

    private void startScan() {
        Log.i("ErDActivity", "scan() ");
        // Starts when idle and stops otherwise. Only continuous mode clears idle, so single-scan
        // presses each submit a new task.
        if (idle) {
            boolean continuous = continuousCheck.isChecked();
            int interval = 0;

            if (continuous) {
                startButton.setText(getString(R.string.title_stop));
                idle = false;
                String stringInterval = intervalInput.getText().toString();

                // An empty interval field means 0, so continuous scans run back to back.
                interval = StringUtils.isEmpty(stringInterval) ? 0 : StringUtils.toInt(stringInterval);
                clearButton.setEnabled(false);

                continuousCheck.setEnabled(false);
            }

            barcode = initBarcodeInput.getText().toString();
            scanExecutor.execute(new ScanTask(continuous, interval));
        } else {
            // Stopping only changes flags; the running task ends on its next loop check.
            startButton.setText(getString(R.string.title_scan));
            idle = true;
            continuousCheck.setEnabled(true);
            clearButton.setEnabled(true);

        }
    }

    private void updateStats() {
        int totalCount = succCount + failCount + errorCount;
        if (totalCount > 0) {
            scanCountView.setText(String.valueOf(totalCount));
            succCountView.setText(String.valueOf(succCount));
            failCountView.setText(String.valueOf(failCount));
            errorCountView.setText(String.valueOf(errorCount));

            // Rates are integer per mille: 7 successes, 2 failures and 1 error out of 10 give
            // 700‰, 200‰ and 100‰, and remainders are truncated.
            errorRateView.setText(String.valueOf(errorCount * 1000 / totalCount) + "‰");
            succRateView.setText(String.valueOf((succCount * 1000 / totalCount) + "‰"));
            failRateView.setText(String.valueOf((failCount * 1000 / totalCount) + "‰"));
        }

        long scanEndTime = System.currentTimeMillis();
        // Runs from the latest scan's start to handling on the UI thread, so message delivery time
        // is included.
        long decodeTime = scanEndTime - scanStartTime;

        decodeTimeView.setText(decodeTime + " ms");
    }

    private void resetStats() {
        resultView.setText("");
        succCount = 0;
        failCount = 0;
        errorCount = 0;
        initBarcodeInput.setText("");

        scanCountView.setText(String.valueOf(0));
        succCountView.setText(String.valueOf(succCount));
        failCountView.setText(String.valueOf(failCount));
        errorCountView.setText(String.valueOf(errorCount));

        errorRateView.setText(String.valueOf(0));
        succRateView.setText(String.valueOf(0));
        failRateView.setText(String.valueOf(0));

        decodeTimeView.setText(String.valueOf(0));
        startButton.setText(getString(R.string.title_scan));
        // Also restores idle and the Scan label, so the next press starts a fresh run.
        idle = true;
    }

    /**
     * Get decoded barcode using hand key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores key auto-repeat, so holding the key starts only one scan.
        if (AppConfig.isScanKey(keyCode) && event.getRepeatCount() == 0 && barcodeDevice != null) {
            startScan();
            Log.i("MY", "keyCode " + keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppConfig.isScanKey(keyCode) && event.getRepeatCount() == 0) {
            // On key release a single scan is stopped, but only once the device has been opened;
            // continuous runs keep going.
            if (!continuousCheck.isChecked() && deviceOpened) {
                barcodeDevice.stopScan();
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_er_d);
        initViews();

        // The fail and error prefixes are loaded once here and reused for every result.
        failMsg = getString(R.string.yid_msg_scan_fail) + "\n";
        errorMsg = getString(R.string.yid_msg_scan_error) + "：";
    }

    @Override
    protected void onPause() {
        super.onPause();
        idle = true;
        // shutdownNow interrupts the workers; a loop caught in sleep continues, but idle is
        // already true so it ends.
        scanExecutor.shutdownNow();
        openTask.dismissDialog();

        if (!openTask.isCancelled()) {
            openTask.cancel(true);
        }

        // The device is closed here only if the open task finished and opening succeeded. A task
        // still running is cancelled above, and its onCancelled closes the device if open returned
        // true.
        if (openTask.getStatus() == AsyncTask.Status.FINISHED && barcodeDevice != null && deviceOpened) {
            barcodeDevice.close();
        }

        continuousCheck.setEnabled(true);
        startButton.setText(getString(R.string.title_scan));
        clearButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new pool is built on each resume because onPause shuts the old one down and it cannot
        // be reused.
        scanExecutor = Executors.newFixedThreadPool(6);
        openTask = new ProgressTask(ErDActivity.this) {

            @Override
            protected Boolean doInBackground(String... params) {
                if (barcodeDevice != null) {
                    // Opening runs off the UI thread while the progress dialog shows.
                    return barcodeDevice.open();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                deviceOpened = result;
            }

            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                // If open succeeded after cancellation, the device is closed here, since
                // onPostExecute never runs and deviceOpened stays false.
                if (Boolean.TRUE.equals(result) && barcodeDevice != null) {
                    barcodeDevice.close();
                }
            }
        };

        openTask.execute();
    }
}

/*
 * Reads RFID tags through the host A14443Activity's rfidReader, either once or repeatedly, and
 * shows each result along with success and total counts. toggleScan starts a ScanLoop on a new
 * thread, and the loop sends one Message per read to resultHandler. That handler runs on the
 * thread that created it in initViews and updates the text, counters and scroll position. The
 * running flag is inverted: true means idle and ready to start, false means a continuous scan is
 * in progress. ScanLoop keeps looping only while running is false and scanThread still refers to
 * its own thread.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.A14443Activity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

public class RfidScanFragment extends BaseFragment {

    /**
     * Both counters are changed only inside resultHandler, on the handler's thread.
     */
    int successCount = 0;// 成功数
    int failCount = 0;// 失败数
    /**
     * true means no continuous scan is active; toggleScan uses it to choose between starting and
     * stopping.
     */
    private boolean running = true;// 标识
    private Handler resultHandler;
    private String outputText = "";
    private String failText;
    /**
     * volatile so a running loop sees when a newer scan replaces it; the older loop then exits at
     * its next condition check.
     */
    private volatile Thread scanThread;

    private A14443Activity activity;

    private TextView resultView, scanCountView, successCountView;

    private Button startButton, clearButton;
    private EditText intervalEdit;
    private CheckBox continuousBox;
    private ScrollView resultScroll;

    /**
     * These are disabled during a continuous scan so the mode and interval cannot change mid-run;
     * the start button stays enabled so it can stop the scan.
     */
    private void setControlsEnabled(boolean enabled) {
        continuousBox.setEnabled(enabled);
        intervalEdit.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    private void initViews() {
        // 初始化控件
        resultView = (TextView) getView().findViewById(R.id.tv_result);

        startButton = (Button) getView().findViewById(R.id.btn_Start);
        intervalEdit = (EditText) getView().findViewById(R.id.et_between);
        resultScroll = (ScrollView) getView().findViewById(R.id.svResult);
        continuousBox = (CheckBox) getView().findViewById(R.id.cbContinuous);

        scanCountView = (TextView) getView().findViewById(R.id.tv_scan_count);
        successCountView = (TextView) getView().findViewById(R.id.tv_succ_count);
        clearButton = (Button) getView().findViewById(R.id.btn_Clear);

        //扫描按钮的点击事件
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                toggleScan();
            }
        });
        //清除按钮的点击事件
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCounts();
            }
        });

        //获取扫描结果
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg == null) {
                    return;
                }

                outputText = "";

                // 累计上限，避免内存分配过大
                if ((successCount + failCount) % 500 == 0) {
                    resultView.setText("");
                }

                // arg1 0 is a failed read and 1 a successful one, with obj holding the tag text.
                // Any other value counts as a failure and appends nothing, because outputText was
                // reset above.
                switch (msg.arg1) {
                    case 0:// 扫描失败
                        failCount++;
                        outputText = failText;
                        break;
                    case 1:// 扫描成功
                        successCount++;
                        outputText = msg.obj.toString() + "\n";
                        AppContext.playSound(SoundUtils.BARCODE_BEEP);
                        break;
                    default:
                        failCount++;
                        break;
                }

                resultView.append(outputText);
                // Keeps the newest result visible after each append.
                scrollToBottom(resultScroll, resultView);

                // 更新结果
                updateCounts();

            }
        };

    }


    /**
     * The counts are written only once the total is above 0; resetCounts writes the zeros itself.
     */
    private void updateCounts() {
        int totalCount = successCount + failCount;
        if (totalCount > 0) {
            scanCountView.setText(String.valueOf(totalCount));
            successCountView.setText(String.valueOf(successCount));
        }
    }

    /**
     * 重置计数
     */
    private void resetCounts() {
        resultView.setText("");
        successCount = 0;// 成功数
        failCount = 0;// 失败数

        scanCountView.setText(String.valueOf(0));
        successCountView.setText(String.valueOf(successCount));
        startButton.setText(getString(R.string.title_scan));// 更新按钮标题
        // Setting running to true also ends any continuous loop at its next check. The clear
        // button is disabled during continuous scanning, so this normally runs while idle.
        running = true;

    }

    @Override
    public void resetState() {
        // Acts like pressing the start button: it stops a continuous scan if one is running,
        // otherwise it starts a new scan.
        toggleScan();
    }

    /**
     * 向下滚动
     */
    public void scrollToBottom(final View scroll, final View inner) {
        // The scroll is posted to the calling thread's queue instead of being done immediately.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // Content height minus viewport height, clamped at 0: an inner view of 1200 in a
                // scroll of 800 gives 400, and an inner view of 500 gives 0.
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(0, offset);
            }
        });
    }

    /**
     * 启动扫描
     */
    public void toggleScan() {
        // In single mode, running stays true and the button label is unchanged, so the thread
        // reads once. In continuous mode, running becomes false and the interval is read from the
        // edit box.
        if (running) {
            boolean continuous = continuousBox.isChecked();
            int between = 0;

            if (continuous) {
                startButton.setText(getString(R.string.title_stop));// 更新按钮标题
                running = false;

                String sBetween = intervalEdit.getText().toString().trim();
                // An empty interval means 0 ms, so continuous reads follow each other with no
                // pause.
                between = StringUtils.isEmpty(sBetween) ? 0 : StringUtils.toInt(sBetween);
                setControlsEnabled(false);
            }
            // Each start creates a new thread and makes it the current scanThread.
            scanThread = new Thread(new ScanLoop(continuous, between));
            scanThread.start();
        } else {
            // Stopping only flips the flag and the UI; the loop thread notices after its current
            // read and sleep.
            startButton.setText(getString(R.string.title_scan));
            running = true;
            setControlsEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (A14443Activity) getActivity();
        Log.i("Scan14443AFragment", "onActivityCreated() ");
        initViews();
        // Built once here; the handler appends it for every failed read.
        failText = getString(R.string.rfid_msg_scan_fail) + "\n";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan1443a_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        successCount = 0;
        failCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops continuous scanning through the flag and re-enables the controls.
        startButton.setText(getString(R.string.title_scan));
        running = true;
        setControlsEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 开启线程持续的扫描标签
     *
     */
    class ScanLoop implements Runnable {
        private boolean continuous = false;// 是否连续扫描
        String text = "";
        /**
         * The constructor always overwrites this default with the caller's interval.
         */
        private long intervalMs = 1000L; //扫描的时间间隔
        Message message = null;

        /**
         * Constructor
         *
         * @param continuous 是否连续扫描
         * @param intervalMs 扫描间隔
         */
        public ScanLoop(boolean continuous, int intervalMs) {
            this.continuous = continuous;
            this.intervalMs = intervalMs;
        }

        @Override
        public void run() {
            // A fresh Message is obtained each pass because each one is handed off once by
            // sendMessage. The loop repeats only while continuous, not running, and still the
            // current scanThread, so single mode reads exactly once.
            do {
                message = resultHandler.obtainMessage();
                SimpleRFIDEntity result = null;
                try {
                    // If request throws, result stays null and the null branch reports it as a
                    // failure, the same as when no tag is found.
                    result = activity.rfidReader.request();
                } catch (Exception e) {
                    message.arg1 = 0;
                    message.obj = "";
                }
                if (result == null) {
                    message.arg1 = 0;
                    message.obj = "";
                } else {
                    message.arg1 = 1;
                    message.obj = result.toString();
                }

                resultHandler.sendMessage(message);

                // Sleeps only in continuous mode; an interruption is printed and the loop goes on
                // to its condition check.
                if (continuous) {
                    try {
                        Thread.sleep(this.intervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (continuous && !running && scanThread == Thread.currentThread());

        }

    }

}

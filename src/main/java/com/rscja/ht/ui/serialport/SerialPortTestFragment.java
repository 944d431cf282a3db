/*
 * Drives a serial-port test page through the device Module. Open powers the module, reads the
 * settings page held by the activity and opens the port. Each send turns the input text, or its
 * hex form, into bytes and blocks in sendAndReceive. The sent and received strings are then posted
 * to mainHandler, which appends timestamped log lines and updates character counters. Continuous
 * mode repeats the same send on a shared Timer at a chosen interval. The open button's enabled
 * state serves as the port-closed flag that gates sending, and onDestroy closes the port and stops
 * the timer.
 */
package com.rscja.ht.ui.serialport;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.Module;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.adapter.BaseListAdapter;
import com.rscja.ht.adapter.ViewHolder;
import com.rscja.ht.ui.SerialPortTestActivity;
import com.rscja.ht.ui.keylayout.BaseFragment;
import com.rscja.ht.util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SerialPortTestFragment extends BaseFragment implements View.OnClickListener {

    private SerialPortTestActivity serialPortActivity;
    /**
     * 数据HEX
     */
    private CheckBox hexCheckBox;
    //连续发送
    private CheckBox continueCheckBox;

    private EditText dataEditText;
    //时间间隔
    private EditText intervalEditText;

    private Button openButton;
    private Button closeButton;
    private Button sendButton;
    private Button clearButton;

    private ListView receiveListView;

    //发送数据长度
    private TextView sendLengthText;
    //接收数据长度
    private TextView receiveLengthText;

    //启动单片机
    private Button startButton;
    //停止单片机
    private Button stopButton;

    /**
     * 日志数据
     */
    private List<String> logLines = new ArrayList<>();
    /**
     * Shows logLines; the handler and the clear button call setData after each change to the list.
     */
    private BaseListAdapter<String> receiveAdapter;

    /**
     * Stays null if Module.getInstance threw; every use checks for null, so sends then only show
     * the failure toast.
     */
    private Module module;

    /**
     * Running lengths of the shown strings, so in hex mode they count hex text characters rather
     * than bytes. Only the clear button resets them.
     */
    private int sentCount;
    private int receivedCount;

    /**
     * One Timer carries the continuous task. onDestroy cancels it, and after that it cannot
     * schedule anything again.
     */
    private Timer timer = new Timer();
    private TimerTask sendTimerTask;
    /**
     * Holds the running repeat task, so a new send or a close can cancel it first.
     */
    private TimerTask continuousSendTask;
    private long idleTime;

    private void initViews(View view) {
        hexCheckBox = (CheckBox) view.findViewById(R.id.cbHexData);
        continueCheckBox = (CheckBox) view.findViewById(R.id.cbContinueSend);
        // The interval field is editable only in continuous mode. Unchecking clears it, so the
        // next run falls back to the hint.
        continueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                intervalEditText.setEnabled(isChecked);
                if (!isChecked) {
                    intervalEditText.getText().clear();
                }
            }
        });

        dataEditText = (EditText) view.findViewById(R.id.et_data);
        // Prefilled payload, sent as plain characters unless the hex box is checked.
        dataEditText.setText("55AA000001000000000000000000000000000000000000000001");
        intervalEditText = (EditText) view.findViewById(R.id.et_between);

        openButton = (Button) view.findViewById(R.id.btnOpen);
        openButton.setOnClickListener(this);
        closeButton = (Button) view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        sendButton = (Button) view.findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        clearButton = (Button) view.findViewById(R.id.btnClear);
        clearButton.setOnClickListener(this);

        startButton = (Button) view.findViewById(R.id.btnStart);
        startButton.setOnClickListener(this);
        stopButton = (Button) view.findViewById(R.id.btnStop);
        stopButton.setOnClickListener(this);

        sendLengthText = (TextView) view.findViewById(R.id.tvSend);
        receiveLengthText = (TextView) view.findViewById(R.id.tvReceive);
        // Shows zero counts; the two counter TextViews must already be looked up.
        updateCounters(0, 0);


        receiveListView = (ListView) view.findViewById(R.id.lvReceiveData);
        receiveAdapter = new BaseListAdapter<String>(getContext(), logLines, R.layout.text) {
            @Override
            public void bindItem(ViewHolder holder, String item, int position) {
                holder.setText(R.id.text1, item);
            }
        };
        receiveListView.setAdapter(receiveAdapter);
        // getInstance may throw ConfigurationException; it is logged and module stays null.
        try {
            module = Module.getInstance();
        } catch (ConfigurationException e) {
            Log.e("SerialPortTestActivity", "Module.getInstance() err:>>" + e.getMessage());
        }
    }

    /**
     * Fills each count into its string resource's format pattern.
     */
    private void updateCounters(int sent, int received) {
        sendLengthText.setText(String.format(getString(R.string.sendLength), sent));
        receiveLengthText.setText(String.format(getString(R.string.receiveLength), received));
    }

    /**
     * Runs on the UI thread for clicks and on the timer thread for continuous sends. UI updates
     * therefore go through mainHandler, and clickFlag is false for timer sends, so no toast is
     * shown there.
     */
    private void sendData(String data, boolean clickFlag) {
        byte[] sendData = data.getBytes();
        if (hexCheckBox.isChecked()) {
            sendData = HexUtils.hexStringToBytes(data);
        }
        // Replies go into a 1024-byte buffer; ret is the count sendAndReceive reports, and only
        // ret > 0 produces a received line.
        byte[] recvData = new byte[1024];
        if (module != null) {
            int ret = module.sendAndReceive(sendData, recvData);

            // The sent line is logged after the call returns, even when nothing came back.
            Message msg = mainHandler.obtainMessage(SEND_DATA, data);
            mainHandler.sendMessage(msg);
            if (ret > 0) {
                // Decodes bytes 0 to ret as text; in hex mode this is replaced by the hex text of
                // exactly those ret bytes.
                String dataValue = new String(recvData, 0, ret);
                if (hexCheckBox.isChecked()) {
                    byte[] recvValue = new byte[ret];
                    System.arraycopy(recvData, 0, recvValue, 0, ret);
                    dataValue = HexUtils.bytesToHexString(recvValue);
                }
                msg = mainHandler.obtainMessage(RECEIVE_DATA, dataValue);
                mainHandler.sendMessage(msg);
            }

            // The success toast only shows that the module exists, not that a reply arrived.
            if (clickFlag) {
                UIHelper.showToast(getActivity(), R.string.obd_send_success);
            }
        } else {
            if (clickFlag) {
                UIHelper.showToast(getActivity(), R.string.obd_send_fail);
            }
        }
    }

    /**
     * The UI is unlocked whether or not closing works. The tasks are cancelled only when
     * closeSerail returns true. A null module and a false result both end in the failure toast.
     */
    private void closePort(boolean clickFlag) {
        if (module != null) {
            module.powerOff(4);
        }
        openButton.setEnabled(true);
        serialPortActivity.settingsPage.setControlsEnabled(true);
        if (module != null) {
            boolean b = module.closeSerail();
            if (b) {
                cancelSendTask();
                cancelContinuousTask();
                if (clickFlag) {
                    UIHelper.showToast(getActivity(), R.string.msg_free_succ);
                }
                return;
            }
        }
        if (clickFlag) {
            UIHelper.showToast(getActivity(), R.string.msg_free_fail);
        }
    }

    /**
     * Forces hex mode so the fixed command is parsed as hex. Start stays disabled until stop
     * re-enables it.
     */
    private void startSending() {
        startButton.setEnabled(false);
        hexCheckBox.setChecked(true);
        sendData("A55A000A822710BF0D0A", true);
    }


    private void stopSending() {
        startButton.setEnabled(true);
        hexCheckBox.setChecked(true);
        sendData("A55A00088C840D0A", true);
    }

    /**
     * Powers the module before opening and locks the settings before reading them. On a false
     * result it unlocks them and powers off again. Number parsing turns a spinner item such as
     * "9600" into 9600, but check passes the spinner position, for example 0 for the first entry.
     * Exceptions are only logged.
     */
    private void openPort() {
        if (module != null) {
            module.powerOn(4);
        }
        try {
            serialPortActivity.settingsPage.setControlsEnabled(false);
            String uart = serialPortActivity.settingsPage.getUartEditText().getText().toString().trim();

            int baudRate = Integer.valueOf(serialPortActivity.settingsPage.getBaudRateSpinner().getSelectedItem().toString());
            int dataBit = Integer.valueOf(serialPortActivity.settingsPage.getDataBitSpinner().getSelectedItem().toString());
            int stopBit = Integer.valueOf(serialPortActivity.settingsPage.getStopBitSpinner().getSelectedItem().toString());
            int check = serialPortActivity.settingsPage.getCheckSpinner().getSelectedItemPosition();
            boolean b = false;
            if (module != null) {
                b = module.openSerail(uart, baudRate, dataBit, stopBit, check);
            }
            if (b) {
                // Disabling open marks the port as open; onClick treats an enabled open button as
                // closed.
                openButton.setEnabled(false);
                UIHelper.showToast(getActivity(), R.string.open_succ);
                onPortOpened();
            } else {
                serialPortActivity.settingsPage.setControlsEnabled(true);
                if (module != null) {
                    module.powerOff(4);
                }
                UIHelper.showToast(getActivity(), R.string.open_fail);
            }
        } catch (Exception ex) {
            Log.e("SerialPortTestActivity", "openSerail error:" + ex.getMessage());
        }
    }

    private String getInputData() {
        Editable editable = dataEditText.getText();
        String data = editable.toString();
        return data;
    }

    /**
     * Cancels any pending send task, then runs the post-open hook.
     */
    private void onPortOpened() {
        cancelSendTask();

        afterOpen();
    }

    /**
     * Empty input only shows a toast. In continuous mode the old repeat task is cancelled first,
     * so two never run at once.
     */
    private void sendInput() {
        String data = getInputData();
        if (!TextUtils.isEmpty(data)) {
            if (continueCheckBox.isChecked()) {
                cancelContinuousTask();
                startContinuousSend();
            } else {
                sendData(data, true);
            }
        } else {
            UIHelper.showToast(getActivity(), R.string.please_input_data_first);
        }
    }

    private void cancelSendTask() {
        if (sendTimerTask != null) {
            sendTimerTask.cancel();
            sendTimerTask = null;
        }
    }

    /**
     * Also unlocks the continuous checkbox that startContinuousSend disabled.
     */
    private void cancelContinuousTask() {
        continueCheckBox.setEnabled(true);
        if (continuousSendTask != null) {
            continuousSendTask.cancel();
            continuousSendTask = null;
        }
    }

    private void afterOpen() {
    }

    /**
     * Each tick rereads the data field, so edits take effect on the next send. Timer periods are
     * in milliseconds: "500" sends at once and then every 500 ms. "0" or "-3" become 2 ms, because
     * Timer.schedule rejects a period that is not positive.
     */
    private void startContinuousSend() {
        continuousSendTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    String data = getInputData();
                    sendData(data, false);
                } catch (Exception ex) {
                    Log.e("SerialPortTestActivity", "mSendTask run error:" + ex.getMessage());
                }
            }
        };

        String strInterval = intervalEditText.getText().toString().trim();
        if (TextUtils.isEmpty(strInterval)) {
            strInterval = intervalEditText.getHint().toString().trim();
        }
        // Non-numeric text is logged and nothing is scheduled. With an empty field the hint is
        // parsed, so the hint must hold a number.
        int interval;
        try {
            interval = Integer.valueOf(strInterval);
        } catch (NumberFormatException ex) {
            Log.e("SerialPortTestActivity", "interval error:" + ex.getMessage());
            return;
        }
        if (interval <= 0) {
            interval = 2;
        }
        // The mode checkbox stays locked while the task runs; cancelContinuousTask unlocks it.
        continueCheckBox.setEnabled(false);
        timer.schedule(continuousSendTask, 0, interval);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // openPort and closePort go through this activity's settingsPage, so the host must be a
        // SerialPortTestActivity.
        serialPortActivity = (SerialPortTestActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_serial_port_test, container, false);
        initViews(view);
        return view;
    }

    /**
     * Built with no explicit Looper, so it posts to the thread that creates the fragment;
     * timer-thread sends reach the UI this way.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String time = DateUtils.formatNow("HH:mm:ss");
            String text = "";
            switch (msg.what) {
                case SEND_DATA:
                    text = (String) msg.obj;
                    if (!TextUtils.isEmpty(text)) {
                        // Sending "55AA" adds 4 to sentCount.
                        sentCount += text.length();
                        updateCounters(sentCount, receivedCount);
                        logLines.add(String.format("%s Send：%s", time, text));
                        receiveAdapter.setData(logLines);
                    }
                    break;
                case RECEIVE_DATA:
                    text = (String) msg.obj;
                    if (!TextUtils.isEmpty(text)) {
                        idleTime = 0;
                        receivedCount += text.length();
                        updateCounters(sentCount, receivedCount);
                        logLines.add(String.format("%s Received：%s", time, text));
                        receiveAdapter.setData(logLines);
                    }
                    break;
            }
        }
    };

    /**
     * An enabled open button means the port is closed, so send, start and stop refuse with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears only the counters and the log; the port and any running task are left as they
            // are.
            case R.id.btnClear:
                sentCount = 0;
                receivedCount = 0;
                updateCounters(0, 0);
                logLines.clear();
                receiveAdapter.setData(logLines);
                break;
            case R.id.btnSend:
                if (openButton.isEnabled()) {
                    UIHelper.showToast(getActivity(), R.string.please_open_port_first);
                    break;
                }
                sendInput();
                break;
            case R.id.btnOpen:
                openPort();
                break;
            case R.id.btnClose:
                closePort(true);
                break;
            case R.id.btnStart: //启动单片机
                if (openButton.isEnabled()) {
                    UIHelper.showToast(getActivity(), R.string.please_open_port_first);
                    break;
                }
                startSending();
                break;
            case R.id.btnStop: //停止启动单片机
                if (openButton.isEnabled()) {
                    UIHelper.showToast(getActivity(), R.string.please_open_port_first);
                    break;
                }
                stopSending();
                break;
        }
    }

    /**
     * Only the two values being different matters to the handler switch.
     */
    private static final int SEND_DATA = 11;// 显示发送消息
    private static final int RECEIVE_DATA = 10;//显示接收消息

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes without toasts, then cancels both tasks again in case closing failed.
        // timer.cancel ends the timer's thread.
        closePort(false);

        cancelSendTask();
        cancelContinuousTask();
        timer.cancel();
    }
}

/*
 * Provides a screen for working with ISO 14443-A CPU cards. The activity gets a type-A reader and
 * a CPU reader, initialises the type-A reader in a progress task on each resume, and frees it on
 * pause once that task has finished. The nested fragment drives the cards in three ways: Init runs
 * request then RATS once, Send (or key 139) sends one hex command, and Auto starts a thread that
 * repeats request, RATS and the command until stopped. Results reach the UI thread through
 * AsyncTask callbacks or a Handler, which update one result text and shared success, failure and
 * total counters.
 */
package com.rscja.ht.ui;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.RFIDWithISO14443A4CPU;
import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.AppContext;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.R;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.UIHelper;

/**
 * Owns the reader handles that the fragment reaches through its cached activity reference.
 */
public class ISO14443A4CPUActivity extends BaseActivity {

    /**
     * Used for RATS and command exchange with a card that typeAReader.request has just selected.
     */
    public RFIDWithISO14443A4CPU cpuReader;
    public RFIDWithISO14443A typeAReader;

    /**
     * Replaced by a new task on every onResume and read in onPause, so onPause relies on onResume
     * having run first.
     */
    private ProgressTask initTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iso14443_a4_cpu);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only adds the fragment on first creation; after recreation the fragment manager restores
        // the existing one, and adding again would put a second fragment in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ISO14443A4CPUFragment())
                    .commit();
        }

        // If either getInstance call throws, that field and any assigned after it stay null and
        // the user only sees a toast; the typeAReader uses below test for null before calling.
        try {
            cpuReader = RFIDWithISO14443A4CPU.getInstance();
            typeAReader = RFIDWithISO14443A.getInstance();
        } catch (ConfigurationException e) {
            UIHelper.showToast(this, R.string.rfid_mgs_error_config);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a1443, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 139 acts like the Send button, but only on the first event of a press; held-key
        // repeats are consumed without sending, and returning true keeps the key out of default
        // handling.
        if (keyCode == 139) {
            if (event.getRepeatCount() == 0) {
                ISO14443A4CPUFragment fragment = ((ISO14443A4CPUFragment) getFragmentManager().findFragmentById(R.id.container));
                fragment.sendInput();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // The action bar home arrow behaves as Back.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.action_ver) {
            // Shows the type-A reader version, or an empty text when no reader was obtained.
            UIHelper.showDialog(this, R.string.action_rfid_ver, typeAReader != null ? typeAReader.getVersion() : "", R.drawable.webtext);
        }
        // Returns true for every item, so any menu selection is reported as handled.
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the progress dialog and cancels the init task if it is still running, then
        // frees the type-A reader only when that task's status is already FINISHED.
        initTask.dismissDialog();
        if (!initTask.isCancelled()) {
            initTask.cancel(true);
        }
        if (initTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (typeAReader != null) {
                typeAReader.free();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh ProgressTask is built each time because an AsyncTask instance can execute only
        // once; its background step returns the reader's init result, or false when there is no
        // reader.
        initTask = new ProgressTask(this) {

            @Override
            protected Boolean doInBackground(String... params) {

                return typeAReader != null ? typeAReader.init() : false;
            }

        };

        initTask.execute();
    }

    public static class ISO14443A4CPUFragment extends Fragment {

        private ISO14443A4CPUActivity activity;

        /**
         * Most recent poll thread; null until Auto is first pressed, and kept after stopping so
         * sendInput can read its running flag.
         */
        private PollThread autoThread;

        @ViewInject(R.id.btnSend)
        private Button sendButton;
        @ViewInject(R.id.btnInit)
        private Button initButton;
        @ViewInject(R.id.btnAuto)
        private Button autoButton;
        @ViewInject(R.id.tv_result)
        private TextView resultView;
        @ViewInject(R.id.etCmd)
        private EditText cmdEdit;

        public ISO14443A4CPUFragment() {
        }

        @ViewInject(R.id.tv_fail_count)
        TextView failCountView;
        @ViewInject(R.id.tv_succ_count)
        TextView succCountView;
        @ViewInject(R.id.tv_scan_count)
        TextView scanCountView;

        /**
         * Reset by Auto start and by Init; incremented by uiHandler and SendTask, both on the UI
         * thread, so no locking is used.
         */
        int successCount = 0;
        int failCount = 0;

        /**
         * The total shown is the sum of the two counters, e.g. 3 successes and 2 failures display
         * 5.
         */
        private void refreshCounts() {
            int scanCount = successCount + failCount;
            failCountView.setText(failCount + "");
            succCountView.setText(successCount + "");
            scanCountView.setText(scanCount + "");
        }

        /**
         * The Auto button is left out so it stays usable for stopping the poll thread.
         */
        private void setButtonsEnabled(boolean enabled) {
            initButton.setEnabled(enabled);
            sendButton.setEnabled(enabled);
        }

        @OnClick(R.id.btnAuto)
        private void btnAuto_onClick(View v) {
            // The button label is the polling state: the auto title means idle, so this click
            // starts polling; any other label means running, so it stops.
            if (autoButton.getText().equals(getString(R.string.b14443_title_auto))) {
                String cmd = cmdEdit.getText().toString().trim();
                // Same checks as sendInput: empty text or text failing SoundUtils.isValid shows an
                // error and starts nothing.
                if (cmd.length() == 0) {
                    resultView.setText(R.string.rfid_mgs_error_not_write_null);
                    return;
                }
                if (!SoundUtils.isValid(cmd)) {
                    resultView.setText(R.string.rfid_mgs_error_nohex);
                    return;
                }

                failCount = 0;
                successCount = 0;
                refreshCounts();
                autoButton.setText(R.string.b14443_title_stop);
                // Disables Init and Send while the thread runs so those tasks do not use the
                // readers at the same time.
                setButtonsEnabled(false);
                autoThread = new PollThread(cmd);
                autoThread.start();
            } else {
                autoButton.setText(R.string.b14443_title_auto);
                setButtonsEnabled(true);
                if (autoThread != null) {
                    // stopPolling only clears the flag; the thread finishes its current round,
                    // possibly posting one more result and sleeping up to a second, before it
                    // exits.
                    autoThread.stopPolling();
                }
            }

        }


        @OnClick(R.id.btnInit)
        private void btnInit_onClick(View v) {
            // Init results do not change the counters, so they stay at zero after this click.
            failCount = 0;
            successCount = 0;
            refreshCounts();
            new InitTask().execute();
        }

        //message pass
        private Handler uiHandler = new Handler() {
            // Handles results posted by PollThread: arg1 4 is a full success; 1, 2 and 3 mean
            // request, RATS or command failed, and all three count as failures.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // obj is always the String that PollThread built for the round.
                resultView.setText(msg.obj.toString());
                if (msg.arg1 == 4) {//успех

                    AppContext.playSound(SoundUtils.BARCODE_BEEP);
                    successCount++;
                } else {

                    AppContext.playSound(SoundUtils.SERROR);
                    failCount++;
                }

                refreshCounts();
            }
        };

        private class PollThread extends Thread {
            /**
             * volatile so a stop from the UI thread is seen by the polling loop, and so sendInput
             * reads a current value.
             */
            private volatile boolean running = true;
            private String command;

            public PollThread(String cmd) {
                command = cmd;
            }

            public void stopPolling() {
                running = false;
            }

            public void run() {
                super.run();
                // A failed step posts its message and continues at once, skipping the one-second
                // sleep, so with no card present rounds repeat back to back.
                while (running) {
                    // obtainMessage returns a message targeted at uiHandler, so sendToTarget
                    // delivers it on the UI thread.
                    Message msg = uiHandler.obtainMessage();
                    SimpleRFIDEntity typeAEntity = activity.typeAReader != null ? activity.typeAReader.request() : null;

                    if (typeAEntity == null) {
                        msg.arg1 = 1;
                        msg.obj = getString(R.string.b14443_msg_init_err);
                        msg.sendToTarget();
                        continue;
                    }

                    // RATS is only attempted after request has returned a card entity.
                    String rev = activity.cpuReader.rats();
                    if (rev == null) {
                        msg.arg1 = 2;
                        msg.obj = getString(R.string.b14443_msg_rats);
                        msg.sendToTarget();
                        continue;
                    }

                    String respData = activity.cpuReader.sendCommand(command);
                    if (respData == null) {
                        msg.arg1 = 3;
						msg.obj = getString(R.string.b14443_msg_send_err);
                        msg.sendToTarget();
                        continue;
                    }
                    //Успех
                    msg.arg1 = 4;
                    // Success text lists the card id, the RATS answer and the command response,
                    // each under its label and separated by CRLF.
                    msg.obj = getString(R.string.b14443_msg_num) + "\r\n" + typeAEntity.getId() + "\r\n" +
                            getString(R.string.b14443_msg_rev) + "\r\n" + rev + "\r\n" +
                            getString(R.string.b14443_msg_cmd_data) + "\r\n" + respData;
                    msg.sendToTarget();

                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps going while running is true.
                        e.printStackTrace();
                    }
                }
            }
        }


        /**
         * Runs one request and RATS without sending a command, and returns either one of two error
         * strings or the formatted card text.
         */
        private class InitTask extends AsyncTask<String, Integer, String> {

            @Override
            protected String doInBackground(String... params) {
                SimpleRFIDEntity typeAEntity = activity.typeAReader != null ? activity.typeAReader.request() : null;

                if (typeAEntity == null) {
                    return getString(R.string.b14443_msg_init_err);
                }

                String respData = activity.cpuReader.rats();

                if (respData == null) {
                    return getString(R.string.b14443_msg_rats);
                }
                String result = getString(R.string.b14443_msg_num) + "\r\n" + typeAEntity.getId() + "\r\n" +
                        getString(R.string.b14443_msg_rev) + "\r\n" + respData;

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                resultView.setText(result);
                // Success or failure is decided by comparing the returned text with the two error
                // strings that doInBackground can return.
                if (result.equals(getString(R.string.b14443_msg_init_err))||result.equals(getString(R.string.b14443_msg_rats))) {
                    AppContext.playSound(SoundUtils.SERROR);
                } else {
                    AppContext.playSound(SoundUtils.BARCODE_BEEP);
                }
            }
        }

        @OnClick(R.id.btnSend)
        private void btnSend_onClick(View v) {
            sendInput();
        }

        public void sendInput() {
            // Manual sends are ignored while a poll thread is running, since both would talk to
            // the reader.
            if (autoThread != null && autoThread.running) {
                return;
            }
            String cmd = cmdEdit.getText().toString().trim();
            if (cmd.length() == 0) {
                resultView.setText(R.string.rfid_mgs_error_not_write_null);
                return;
            }
            if (!SoundUtils.isValid(cmd)) {
                resultView.setText(R.string.rfid_mgs_error_nohex);
                return;
            }
            new SendTask().execute(cmd);
        }

        private class SendTask extends AsyncTask<String, Integer, String> {


            @Override
            protected String doInBackground(String... params) {
                // Null covers both a missing reader and a failed send; either is shown as a send
                // error and counted as a failure.
                String result = activity.cpuReader != null ? activity.cpuReader.sendCommand(params[0]) : null;
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result == null) {

                    resultView.setText(R.string.b14443_msg_send_err);
                    AppContext.playSound(SoundUtils.SERROR);
                    failCount++;
                } else {

                    resultView.setText(getString(R.string.b14443_msg_cmd_data) + "\r\n" + result);
                    successCount++;
                    AppContext.playSound(SoundUtils.BARCODE_BEEP);
                }
                refreshCounts();
            }
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // activity is set only here; click handlers and background work reach the readers
            // through it.
            activity = (ISO14443A4CPUActivity) getActivity();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_iso14443_a4_cpu, container, false);

            // Fills the @ViewInject fields and binds the @OnClick methods from rootView; every
            // handler above depends on this having run.
            ViewUtils.inject(this, rootView);
            return rootView;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Puts the screen back to idle and stops polling when the fragment pauses, so the
            // thread does not keep using the reader while the activity frees it.
            autoButton.setText(R.string.b14443_title_auto);
            setButtonsEnabled(true);
            if (autoThread != null) {
                autoThread.stopPolling();
            }
        }
    }

}

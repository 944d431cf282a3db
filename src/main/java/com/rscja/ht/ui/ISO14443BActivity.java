/*
 * Provides a screen for ISO 14443-B cards built around one reader. The activity gets the reader,
 * initialises it in a progress task on each resume, and frees it on pause or when a cancelled init
 * task completes. The nested fragment offers a UID read, a reset (Init), a single hex command send
 * (button or key 139), and an Auto mode whose thread repeats reset then the command until stopped.
 * Results reach the UI thread through AsyncTask callbacks or a Handler that update a result text
 * and shared success, failure and total counters; the fragment reaches the reader only through the
 * activity cached in onActivityCreated.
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
import com.rscja.deviceapi.RFIDWithISO14443B;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.AppContext;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.R;
import com.rscja.ht.ProgressTask;
import com.rscja.ht.UIHelper;

public class ISO14443BActivity extends BaseActivity {

    /**
     * Stays null when getISO14443BInstance throws ConfigurationException; the fragment paths test
     * for null before calling it.
     */
    public RFIDWithISO14443B reader;
    /**
     * Recreated on every onResume and used by onPause and by the cancelled task's own check, so
     * onPause expects onResume to have run first.
     */
    private ProgressTask initTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iso14443b);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only adds the fragment on first creation; after recreation the restored fragment is
        // reused, and adding again would put a second one in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ISO14443BFragment())
                    .commit();
        }

        try {
            reader = RFIDWithISO14443B.getISO14443BInstance();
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
        // Key code 139 triggers one send per press like the Send button; held-key repeats are
        // consumed without sending, and returning true stops default key handling.
        if (keyCode == 139) {
            if (event.getRepeatCount() == 0) {
                ISO14443BFragment fragment = ((ISO14443BFragment) getFragmentManager().findFragmentById(R.id.container));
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
            // Shows the reader version, or an empty text when no reader was obtained.
            UIHelper.showDialog(this, R.string.action_rfid_ver, reader != null ? reader.getVersion() : "", R.drawable.webtext);
        }
        // Returns true for any item, so every menu selection is reported as handled.
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closes the progress dialog and cancels the init task unless it was already cancelled.
        initTask.dismissDialog();
        if (!initTask.isCancelled()) {
            initTask.cancel(true);
        }
        // The reader is freed here only if the init task had already finished. A task cancelled
        // just above stays RUNNING until its completion is delivered, so in that case the reader
        // is freed when the cancelled task completes.
        if (initTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (reader != null) {
                reader.free();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new ProgressTask is needed each time because an AsyncTask can execute only once; the
        // background step returns the init result, or false with no reader.
        initTask = new ProgressTask(this) {

            @Override
            protected Boolean doInBackground(String... params) {

                return reader != null ? reader.init() : false;
            }

            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                // The identity check means a task cancelled in an earlier pause, if it completes
                // after a later onResume has started a new task, does not free the reader that the
                // new task is initialising.
                if (initTask == this && reader != null) {
                    reader.free();
                }
            }

        };

        initTask.execute();
    }

    public static class ISO14443BFragment extends Fragment {

        private ISO14443BActivity activity;

        public ISO14443BFragment() {
        }

        @ViewInject(R.id.btnSend)
        private Button sendButton;
        @ViewInject(R.id.btnInit)
        private Button initButton;
        @ViewInject(R.id.tv_result)
        private TextView resultView;
        @ViewInject(R.id.etCmd)
        private EditText cmdEdit;
        @ViewInject(R.id.btnAuto)
        private Button autoButton;

        /**
         * Latest poll thread; null until Auto is first pressed, and kept after stopping so
         * sendInput can check whether it is still running.
         */
        private PollThread autoThread;

        @ViewInject(R.id.tv_fail_count)
        TextView failCountView;
        @ViewInject(R.id.tv_succ_count)
        TextView succCountView;
        @ViewInject(R.id.tv_scan_count)
        TextView scanCountView;

        /**
         * Reset by Auto start and by Init; incremented only in uiHandler and SendTask on the UI
         * thread.
         */
        int successCount = 0;
        int failCount = 0;

        /**
         * The total is the sum, e.g. 4 successes and 1 failure show 5.
         */
        private void refreshCounts() {
            int scanCount = successCount + failCount;
            failCountView.setText(failCount + "");
            succCountView.setText(successCount + "");
            scanCountView.setText(scanCount + "");
        }

        /**
         * The Auto button stays enabled so it can stop polling; the UID button is not affected.
         */
        private void setButtonsEnabled(boolean enabled) {
            initButton.setEnabled(enabled);
            sendButton.setEnabled(enabled);
        }


        @OnClick(R.id.btnAuto)
        private void btnAuto_onClick(View v) {
            // The button label holds the state: the auto title means idle and this click starts
            // polling, any other label means it stops.
            if (autoButton.getText().equals(getString(R.string.b14443_title_auto))) {
                String cmd = cmdEdit.getText().toString().trim();
                // Same validation as sendInput: empty or non-hex text, as judged by
                // SoundUtils.isValid, shows an error and nothing starts.
                if (cmd.length() == 0) {
                    resultView.setText(R.string.rfid_mgs_error_not_write_null);
                    return;
                }

                if (!SoundUtils.isValid(cmd)) {
                    resultView.setText(R.string.rfid_mgs_error_nohex);
                    return;
                }

                successCount = 0;
                failCount = 0;
                refreshCounts();
                autoButton.setText(R.string.b14443_title_stop);
                setButtonsEnabled(false);
                autoThread = new PollThread(cmd);
                autoThread.start();
            } else {
                autoButton.setText(R.string.b14443_title_auto);
                setButtonsEnabled(true);
                if (autoThread != null) {
                    // Only clears the flag; the current round, including up to one second of
                    // sleep, finishes first and may post one more result.
                    autoThread.stopPolling();
                }
            }
        }


        @OnClick(R.id.btnGetUID)
        private void btnGetUID_onClick(View v) {
            new UidTask().execute();
        }

        /**
         * Reads the card UID once; a null result, from a missing reader or a failed read, is shown
         * as a UID error with the error sound.
         */
        private class UidTask extends AsyncTask<String, Integer, String> {

            @Override
            protected String doInBackground(String... params) {
                String result = activity.reader != null ? activity.reader.getUID() : null;
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {

                    resultView.setText(R.string.b14443_msg_uid_err);
                    AppContext.playSound(SoundUtils.SERROR);
                } else {

                    resultView.setText(getString(R.string.b14443_msg_uid) + "\r\n" + result);
                    AppContext.playSound(SoundUtils.BARCODE_BEEP);
                }
            }
        }


        @OnClick(R.id.btnInit)
        private void btnInit_onClick(View v) {
            // Reset results do not update the counters, so they remain zero after Init.
            failCount = 0;
            successCount = 0;
            refreshCounts();
            new ResetTask().execute();
        }

        //message pass
        private Handler uiHandler = new Handler() {
            // Handles PollThread results: arg1 3 is a success, while 1 (reset failed) and 2 (send
            // failed) both count as failures.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                resultView.setText(msg.obj.toString());
                if (msg.arg1 == 3) {//успех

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
             * volatile so the UI thread's stop request and sendInput's check see the latest value.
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
                // Failed rounds post a message and continue immediately without the one-second
                // sleep, so with no card present they repeat back to back.
                while (running) {
                    // The message targets uiHandler, so sendToTarget delivers it on the UI thread.
                    Message msg = uiHandler.obtainMessage();
                    String result = activity.reader != null ? activity.reader.reset() : null;
                    if (result == null) {
                        msg.arg1 = 1;
                        msg.obj = getString(R.string.b14443_msg_reset_err);
                        msg.sendToTarget();
                        continue;
                    }

                    // reset only returns non-null when the reader exists, so the reader can be
                    // called here without another null test.
                    String respData = activity.reader.sendCommand(command);
                    if (respData != null) {
                        msg.arg1 = 3;
                        // Success text shows the reset answer and the command response under their
                        // labels, separated by CRLF.
                        msg.obj = getString(R.string.b14443_msg_data) + "\r\n" + result + "\r\n" +
                                getString(R.string.b14443_msg_cmd_data) + "\r\n" + respData;
                        msg.sendToTarget();
                    } else {
                        msg.arg1 = 2;
                        msg.obj = getString(R.string.b14443_msg_send_err);
                        msg.sendToTarget();
                        continue;
                    }

                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; polling continues while running is true.
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs one reset and shows its answer, or a reset error when the result is null.
         */
        private class ResetTask extends AsyncTask<String, Integer, String> {

            @Override
            protected String doInBackground(String... params) {
                String result = activity.reader != null ? activity.reader.reset() : null;
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result == null) {

                    resultView.setText(R.string.b14443_msg_reset_err);
                    AppContext.playSound(SoundUtils.SERROR);
                } else {

                    resultView.setText(getString(R.string.b14443_msg_data) + "\r\n" + result);
                    AppContext.playSound(SoundUtils.BARCODE_BEEP);

                }
            }
        }

        @OnClick(R.id.btnSend)
        public void btnSend_onClick(View v) {
            sendInput();
        }

        private void sendInput() {
            // Manual sends are ignored while the poll thread runs, since both would use the
            // reader.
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
            // The validated command is handed to the task as params[0].
            new SendTask().execute(cmd);
        }

        private class SendTask extends AsyncTask<String, Integer, String> {


            @Override
            protected String doInBackground(String... params) {
                // Null stands for a missing reader or a failed send; both are shown as a send
                // error and counted as a failure.
                String result = activity.reader != null ? activity.reader.sendCommand(params[0]) : null;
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
                    AppContext.playSound(SoundUtils.BARCODE_BEEP);
                    successCount++;
                }
                refreshCounts();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // activity is set only here; click handlers and background work reach the reader
            // through it.
            activity = (ISO14443BActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_iso14443b, container, false);

            // Fills the @ViewInject fields and binds the @OnClick methods from rootView; all
            // handlers above need this first.
            ViewUtils.inject(this, rootView);
            return rootView;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Resets the screen to idle and stops polling when the fragment pauses, so the thread
            // does not keep using the reader while the activity frees it.
            autoButton.setText(R.string.b14443_title_auto);
            setButtonsEnabled(true);
            if (autoThread != null) {
                autoThread.stopPolling();
            }
        }
    }

}

/*
 * Shows nearby Wi-Fi networks, the connected access point's details and a live signal chart, and
 * records connection changes both in an on-screen list and in a file. onCreateView builds the
 * views and a WifiAdmin whose overridden hooks push scan results, connection changes and signal
 * readings into the views. onResume starts a scan thread (ScanPollTask), a state thread
 * (ResumePollTask) that posts to the handler, and a one-second Timer task that writes to a log
 * file. onPause clears the scanning and monitoring flags so both threads stop, and closes the log.
 * The scanResults list is shared with the list adapter, and the scanning flag both gates list
 * refreshes and keeps the scan thread looping.
 */
package com.rscja.ht.ui.keylayout;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.adapter.BaseListAdapter;
import com.rscja.ht.adapter.ViewHolder;
import com.rscja.ht.adapter.WifiListAdapter;
import com.rscja.ht.net.WifiAdmin;
import com.rscja.ht.ui.NetworkStatusActivity;
import com.rscja.ht.util.DateUtils;
import com.rscja.ht.view.ChartView;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiFragment extends Fragment {

    private NetworkStatusActivity activity;

    private WifiAdmin wifiAdmin;

    private ListView wifiListView;

    private ListView statusListView;

    private TextView currentSsidView;

    private TextView currentApInfoView;

    private Button pauseButton;

    private Button statisticsButton;

    private ImageView chartToggle;

    private TextView wifiCountView;

    private TextView avgRssiView;

    private WifiListAdapter wifiAdapter = null;

    /**
     * The same list instance is handed to WifiListAdapter in initWifi and indexed by the item
     * click listener, so refreshScanList refills it in place instead of replacing it.
     */
    private List<ScanResult> scanResults = new ArrayList();

    /**
     * Keeps ScanPollTask looping and lets refreshScanList update the list; cleared by the pause
     * button and onPause.
     */
    private boolean scanning = true;

    /**
     * Keeps ResumePollTask looping; cleared in onPause and set again in onResume before a new
     * thread starts.
     */
    private boolean monitoring = true;

    /**
     * Last RSSI samples for the average label, capped at 60 entries by updateCurrentInfo and
     * emptied by clearInfo.
     */
    private List<Integer> rssiHistory = new ArrayList();

    private ChartView chartView;

    /**
     * Created with no looper argument, so messages run on the looper of the thread that built the
     * fragment; that is where view updates from the polling threads end up. What 0 checks the
     * connection state and logs changes; what 1 shows the connect-failure text and resets the info
     * views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int i = msg.what;
            if (i == 0) {
                WifiFragment.this.recordConnectionState();
            } else if (i == 1) {
                WifiFragment.this.currentSsidView.setText(R.string.network_msg_wifi_conn_fail);
                WifiFragment.this.chartView.setSignal(-200);
                WifiFragment.this.clearInfo();
            }
        }
    };

    private BaseListAdapter<String> statusAdapter;

    private PrintWriter logWriter;

    private TimerTask logTask;

    private String tag = "WiFiFragment";

    /**
     * Swaps between the scan list and the connection-status list; 0 is View.VISIBLE and 8 is
     * View.GONE, and the button text names the view it will switch to.
     */
    private View.OnClickListener statisticsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (WifiFragment.this.statusListView.getVisibility() == 0) {
                WifiFragment.this.statisticsButton.setText(R.string.statistics);
                WifiFragment.this.statusListView.setVisibility(8);
                WifiFragment.this.wifiListView.setVisibility(0);
                return;
            }
            WifiFragment.this.statisticsButton.setText(R.string.button_back);
            WifiFragment.this.statusListView.setVisibility(0);
            WifiFragment.this.wifiListView.setVisibility(8);
        }
    };

    /**
     * Stays true until the first sample from a connected callback, so onRssiChanged readings are
     * not averaged before onConnected has reported.
     */
    private boolean firstRssi = true;

    /**
     * Starts true so the first check that finds a connection adds a line, but a first check that
     * finds none adds nothing.
     */
    private boolean wasDisconnected = true;

    private List<String> statusLog = new ArrayList();

    /**
     * Shared by every startLogging call; only onDestroy cancels it, because a cancelled Timer
     * cannot schedule again.
     */
    private Timer timer = new Timer();

    /**
     * Fixed when the fragment is built, so each resume reopens and truncates the same file through
     * PrintWriter(File).
     */
    private String logFileName = DateUtils.formatNow("yyyyMMddHHmmss") + ".txt";

    class ScanPollTask implements Runnable {

        /**
         * Begins at 600 ms and drops to 300 ms once getScanResultCount returns -1; it is never
         * raised again for the life of this task.
         */
        private long interval = 600;

        ScanPollTask() {
        }

        public void run() {
            // do-while, so one scan is requested even if scanning is already false; clearing the
            // flag ends the loop only after the current sleep.
            do {
                WifiFragment.this.wifiAdmin.startScan();
                if (WifiFragment.this.wifiAdmin.getScanResultCount() == -1) {
                    this.interval = 300;
                }
                try {
                    Thread.sleep(this.interval);
                } catch (InterruptedException e) {
                    // An interrupt is only printed and the loop goes on, so interrupting the
                    // thread does not stop it.
                    e.printStackTrace();
                }
            } while (WifiFragment.this.scanning);
        }
    }

    private class ResumePollTask implements Runnable {

        private long interval;

        public ResumePollTask() {
            this((long) 300);
        }

        public ResumePollTask(long time) {
            this.interval = time;
        }

        public void run() {
            // Each pass requests a scan, waits, then posts message 0 so recordConnectionState runs
            // on the handler's thread rather than on this one.
            do {
                WifiFragment.this.wifiAdmin.startScan();
                try {
                    Thread.sleep(this.interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WifiFragment.this.handler.sendEmptyMessage(0);
            } while (WifiFragment.this.monitoring);
        }
    }

    /** Reads the value after "frequency: " up to the next comma. */
    private int parseFrequency(String str) {
        // Example: "..., frequency: 2437, ..." gives start at the label, the digits between the
        // label end and the next comma, and 2437. A null or empty string, or one without the
        // label, gives 0; a value with no comma after it or non-digits before the comma makes
        // substring or valueOf throw.
        String str2 = "frequency: ";
        if (!TextUtils.isEmpty(str)) {
            int start = str.indexOf(str2);
            if (start != -1) {
                String substring = str.substring(start);
                return Integer.valueOf(substring.substring(str2.length(), substring.indexOf(","))).intValue();
            }
        }
        return 0;
    }

    private void updateCurrentInfo(int rssi, boolean connected) {
        // State 1 from getConnectionState also counts as connected, so RSSI callbacks update the
        // views even when the caller passed false.
        if (connected || this.wifiAdmin.getConnectionState(getContext()) == 1) {
            this.currentSsidView.setText(this.wifiAdmin.getSsid() + " [" + this.wifiAdmin.getBssid() + "]");
            this.currentApInfoView.setText(String.format("IP: %s  %s %s  %s%d dBm", new Object[]{this.wifiAdmin.getIpString(), getString(R.string.network_msg_wifi_speed), this.wifiAdmin.getLinkSpeedText(), getString(R.string.network_msg_wifi_level), Integer.valueOf(rssi)}));
            // With 60 samples the oldest is dropped before the add below, so the window stays at
            // 60; the drop also happens when no sample is added.
            if (this.rssiHistory.size() >= 60) {
                this.rssiHistory.remove(0);
            }
            // A sample counts if it came from a connected callback or one has already been taken;
            // the first such call clears firstRssi. clearInfo empties the history but leaves
            // firstRssi false.
            if (connected || !this.firstRssi) {
                this.firstRssi = false;
                this.rssiHistory.add(Integer.valueOf(rssi));
                this.avgRssiView.setText(String.format(getString(R.string.avgRssi), new Object[]{Integer.valueOf(average(this.rssiHistory))}));
            }
            // Otherwise the chart gets -200, the same value the handler and onWifiDisabled use
            // when there is no usable connection.
            this.chartView.setSignal(rssi);
            return;
        }
        this.chartView.setSignal(-200);
    }

    private void showNetworkDialog(final ScanResult scanResult) {
        // A null scan result opens no dialog.
        if (scanResult != null) {
            final String str = scanResult.SSID;
            // A saved configuration for this SSID decides whether the dialog asks for a password.
            final WifiConfiguration config = this.wifiAdmin.findConfiguredNetwork(str);
            boolean configured = config != null;
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
            final View inflate = inflater.inflate(R.layout.dialog_wifi, null);
            TextView textView = (TextView) inflate.findViewById(R.id.tvBssid);
            TextView textView2 = (TextView) inflate.findViewById(R.id.tvSecurity);
            TextView textView3 = (TextView) inflate.findViewById(R.id.tvIP);
            TableRow tableRow = (TableRow) inflate.findViewById(R.id.tbIP);
            TableRow tableRow2 = (TableRow) inflate.findViewById(R.id.tbPwd);
            textView.setText(scanResult.BSSID);
            textView2.setText(scanResult.capabilities);
            // Matches the SSID as scanned or wrapped in double quotes; for example scan SSID Lab
            // matches a getSsid of "Lab" with its quotes.
            boolean isCurrent = str.equals(this.wifiAdmin.getSsid()) || ("\"" + str + "\"").equals(this.wifiAdmin.getSsid());
            // Current network: show its IP, hide the password row. Saved network: hide both rows.
            // Unknown network: show only the password row.
            if (isCurrent) {
                textView3.setText(this.wifiAdmin.getIpString());
                tableRow.setVisibility(0);
                tableRow2.setVisibility(8);
            } else if (configured) {
                tableRow.setVisibility(8);
                tableRow2.setVisibility(8);
            } else {
                tableRow.setVisibility(8);
                tableRow2.setVisibility(0);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setView(inflate);
            builder.setTitle(scanResult.SSID);
            // The current network gets no connect button, only Cancel.
            if (!isCurrent) {
                if (configured) {
                    builder.setPositiveButton(R.string.network_msg_wifi_conn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WifiFragment.this.wifiAdmin.addAndEnableNetwork(config);
                        }
                    });
                } else {
                    builder.setPositiveButton(R.string.network_msg_wifi_conn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EditText editText = (EditText) inflate.findViewById(R.id.etPwd);
                            // Reads the password only when the button is pressed, from the view
                            // inflated for this dialog.
                            WifiFragment.this.wifiAdmin.connect(str, editText.getText().toString(), 0x13);
                        }
                    });
                }
            }
            builder.setNegativeButton(R.string.download_msg_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Integer division truncates toward zero, so [-50, -51] sums to -101 and gives -50; an empty
     * list would throw ArithmeticException, which updateCurrentInfo avoids by adding a sample
     * first.
     */
    public int average(List<Integer> list) {
        int i = 0;
        for (int i2 = 0; i2 < list.size(); i2++) {
            i += ((Integer) list.get(i2)).intValue();
        }
        return i / list.size();
    }

    /** Turns an address with the first octet in the lowest byte into dotted form. */
    public String formatIp(long address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 4; i > 0; i--) {
            sb.insert(0, address >> (i - 1) * 8 & 0xffL);
            if (i <= 4 && i > 1) {
                sb.insert(0, ".");
            }
        }
        return sb.toString();
    }

    private void initViews(View view) {
        this.wifiListView = (ListView) view.findViewById(R.id.lvWiFi);
        this.statusListView = (ListView) view.findViewById(R.id.lv_connectStatus);
        this.currentSsidView = (TextView) view.findViewById(R.id.tvCurrSSID);
        this.currentApInfoView = (TextView) view.findViewById(R.id.tvCurrApMore);
        this.pauseButton = (Button) view.findViewById(R.id.btnOp);
        // The tag holds the pause state: "goon" means scanning runs, "pause" means the user
        // stopped it; startPolling checks it too.
        this.pauseButton.setTag("goon");
        this.statisticsButton = (Button) view.findViewById(R.id.btn_statistics);
        this.statisticsButton.setOnClickListener(this.statisticsClickListener);
        this.wifiCountView = (TextView) view.findViewById(R.id.tvWifiSize);
        this.avgRssiView = (TextView) view.findViewById(R.id.tvAvgRssi);
        this.avgRssiView.setText("");
        this.chartToggle = (ImageView) view.findViewById(R.id.ivChart);
        this.chartView = (ChartView) view.findViewById(R.id.llChart);
        Date date = new Date();
        // The chart spans the last 60000 ms in 60 steps, with a signal range of -100 to -20.
        this.chartView.setxMax(date.getTime());
        this.chartView.setxMin(date.getTime() - 60000);
        this.chartView.setxAxisCount(60);
        this.chartView.setyMax(-20.0d);
        this.chartView.setyMin(-100.0d);
        this.chartView.initChart();
        this.pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (WifiFragment.this.pauseButton.getTag().equals("goon")) {
                    WifiFragment.this.pauseButton.setTag("pause");
                    WifiFragment.this.pauseButton.setText(WifiFragment.this.activity.getString(R.string.ap_title_goon));
                    // Only clears the flag; the running ScanPollTask ends after its current sleep,
                    // and refreshScanList stops touching the list.
                    WifiFragment.this.scanning = false;
                    return;
                }
                WifiFragment.this.pauseButton.setTag("goon");
                WifiFragment.this.pauseButton.setText(WifiFragment.this.activity.getString(R.string.ap_title_pause));
                WifiFragment.this.scanning = true;
                // Resuming always starts a fresh scan thread because the old one has exited.
                new Thread(new ScanPollTask()).start();
            }
        });
        this.wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes scanResults directly, which is valid because the adapter was
                // built over this same list.
                WifiFragment.this.showNetworkDialog((ScanResult) WifiFragment.this.scanResults.get(position));
            }
        });
        this.chartToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (WifiFragment.this.chartView.getVisibility() == 8) {
                    // Grows the chart vertically from zero height, pivoting on its top edge (type
                    // 1 is relative to the view itself).
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.0f);
                    scaleAnimation.setDuration(500);
                    WifiFragment.this.chartView.startAnimation(scaleAnimation);
                    WifiFragment.this.chartView.setVisibility(0);
                    return;
                }
                ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 1, 0.5f, 1, 0.0f);
                scaleAnimation2.setDuration(500);
                scaleAnimation2.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only when the shrink ends, so the animation stays visible
                        // until then.
                        WifiFragment.this.chartView.setVisibility(8);
                    }
                });
                WifiFragment.this.chartView.startAnimation(scaleAnimation2);
            }
        });
    }

    public void onPause() {
        super.onPause();
        Log.e(this.tag, "onPause()");
        // Both flags go false so the scan and state threads finish their loops; the timer is kept
        // (false) so onResume can schedule a new log task.
        this.wifiAdmin.stopListening();
        this.scanning = false;
        this.monitoring = false;
        this.chartView.pauseChart();
        stopLogging(false);
    }

    public void onResume() {
        super.onResume();
        Log.e(this.tag, "onResume()");
        // wifiAdmin is created in onCreateView, so this relies on the view having been built
        // first.
        this.wifiAdmin.startListening();
        this.chartView.resumeChart();
        startPolling();
        // Set before the state thread starts; otherwise its do-while would run once and stop.
        this.monitoring = true;
        refreshStatusList();
        new Thread(new ResumePollTask()).start();
        startLogging();
    }

    /**
     * Only the detail lines and samples are reset; the SSID line is set by each caller.
     */
    private void clearInfo() {
        this.currentApInfoView.setText("");
        this.avgRssiView.setText("");
        this.rssiHistory.clear();
    }

    private void initWifi() {
        this.wifiAdapter = new WifiListAdapter(getContext(), this.scanResults, R.layout.wifi_list_item);
        this.wifiListView.setAdapter(this.wifiAdapter);
        // Anonymous WifiAdmin whose overrides route its hooks into this fragment's views, lists
        // and polling.
        this.wifiAdmin = new WifiAdmin(getContext()) {

            @Override
            public void onScanResults() {
                WifiFragment.this.refreshScanList();
            }

            @Override
            public void onWifiDisabled() {
                Log.e(WifiFragment.this.tag, "onNotifyWifiClosed");
                // Set true so refreshScanList reaches its Wi-Fi-off branch and empties the list
                // with a count of 0.
                WifiFragment.this.scanning = true;
                WifiFragment.this.clearInfo();
                WifiFragment.this.currentSsidView.setText(R.string.network_msg_wifi_not_enable);
                WifiFragment.this.pauseButton.setEnabled(false);
                WifiFragment.this.chartView.pauseChart();
                WifiFragment.this.chartView.setSignal(-200);
                WifiFragment.this.refreshScanList();
            }

            @Override
            public void onDisconnected() {
                Log.e(WifiFragment.this.tag, "onNotifyWifiConnecting");
                WifiFragment.this.currentSsidView.setText(R.string.network_msg_wifi_conning);
                WifiFragment.this.clearInfo();
            }

            @Override
            public void onConnected() {
                Log.e(WifiFragment.this.tag, "onNotifyWifiConnected");
                WifiFragment.this.pauseButton.setEnabled(true);
                WifiFragment wifiFragment = WifiFragment.this;
                // true lets this reading count as the first RSSI sample and makes the views show
                // the connection regardless of getConnectionState.
                wifiFragment.updateCurrentInfo(wifiFragment.wifiAdmin.getRssi(), true);
                // Restarts scanning unless the user paused it; each non-paused call starts another
                // ScanPollTask thread.
                WifiFragment.this.startPolling();
                WifiFragment.this.chartView.resumeChart();
            }

            @Override
            public void onRetryTimeout() {
                Log.e(WifiFragment.this.tag, "onNotifyWifiConnectFailed");
                // Sent through the handler so the failure text and resets run on the handler's
                // thread.
                WifiFragment.this.handler.sendEmptyMessage(1);
            }

            @Override
            public void onRssiChanged(int rssi, String bssid) {
                Log.e(WifiFragment.this.tag, "onNotifyWifiRssiChanged");
                // false means the sample is averaged only after a connected callback has cleared
                // firstRssi.
                WifiFragment.this.updateCurrentInfo(rssi, false);
                WifiFragment.this.refreshScanList();
            }

            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                Log.e(WifiFragment.this.tag, "myRegisterReceiver");
                // Registers on the fragment's context and returns null instead of any sticky
                // intent the platform call would give.
                WifiFragment.this.getContext().registerReceiver(receiver, filter);
                return null;
            }

            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                Log.e(WifiFragment.this.tag, "myUnregisterReceiver");
                WifiFragment.this.getContext().unregisterReceiver(receiver);
            }
        };
    }

    private void refreshStatusList() {
        BaseListAdapter<String> baseListAdapter = this.statusAdapter;
        // The adapter is created once over statusLog; later calls hand it the same list again.
        if (baseListAdapter == null) {
            final List<String> list = this.statusLog;
            this.statusAdapter = new BaseListAdapter<String>(getContext(), list, R.layout.text) {
                @Override
                public void bindItem(ViewHolder holder, String item, int pos) {
                    holder.setText(R.id.text1, item);
                }
            };
            this.statusListView.setAdapter(this.statusAdapter);
            return;
        }
        baseListAdapter.setData(this.statusLog);
    }

    /** Adds a line to the status list only when the connection state changes. */
    private void recordConnectionState() {
        // Counts as connected only with WifiInfo present, an SSID other than "NULL" or "<unknown
        // ssid>", and a non-zero IP.
        if (this.wifiAdmin.getWifiInfo() != null && !this.wifiAdmin.getSsid().equals("NULL") && !this.wifiAdmin.getSsid().equals("<unknown ssid>") && this.wifiAdmin.getIpAddress() != 0) {
            // Only transitions add a line, so connected, connected, disconnected adds two lines:
            // SSID and BSSID, then the no-connection text.
            if (!this.wasDisconnected) {
                return;
            }
            this.wasDisconnected = false;
            this.statusLog.add(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") + "," + this.wifiAdmin.getSsid() + "," + this.wifiAdmin.getBssid());
        } else {
            if (this.wasDisconnected) {
                return;
            }
            this.wasDisconnected = true;
            this.statusLog.add(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss") + "," + getString(R.string.no_connect));
        }
        refreshStatusList();
    }

    private void stopLogging(boolean cancelTimer) {
        // Only onDestroy passes true; the timer is then cancelled for good and nulled.
        if (cancelTimer && this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // Each resource is nulled after release, so repeated calls, as from onPause and then
        // startLogging, do nothing extra.
        TimerTask timerTask = this.logTask;
        if (timerTask != null) {
            timerTask.cancel();
            this.logTask = null;
        }
        PrintWriter printWriter = this.logWriter;
        if (printWriter != null) {
            printWriter.close();
            this.logWriter = null;
        }
    }

    /** Finds the frequency of the connected access point in the scan results. */
    private int currentFrequency() {
        // ScanResult.toString is searched for the current SSID and BSSID, and its frequency field
        // is read from the matching entry.
        List<ScanResult> scanResults = this.wifiAdmin.getScanResults();
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                String obj = scanResults.get(i).toString();
                String ssid = this.wifiAdmin.getSsid();
                String bssid = this.wifiAdmin.getBssid();
                if (ssid != null && bssid != null) {
                    // A quoted SSID loses its first and last characters, so "Lab" with quotes is
                    // searched as Lab.
                    if (ssid.contains("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    if (obj.indexOf(ssid) != -1 && obj.indexOf(bssid) != -1) {
                        return parseFrequency(obj);
                    }
                }
            }
        }
        // 0 when there are no results, no SSID or BSSID, or no matching entry.
        return 0;
    }

    private void startLogging() {
        // Releases any earlier task and writer first, so only one task writes at a time.
        stopLogging(false);
        File file = new File(AppConfig.handsetDir + "Wifi" + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }
        // mkdirs may fail; then no writer or task is created and nothing is logged.
        if (file.exists()) {
            try {
                this.logWriter = new PrintWriter(new File(file, this.logFileName));
                this.logTask = new TimerTask() {
                    public void run() {
                        // Uses the same connection test as recordConnectionState and writes one
                        // line per tick: timestamp, SSID, BSSID, dotted IP, frequency in MHz, link
                        // speed and RSSI in dBm.
                        if (WifiFragment.this.wifiAdmin.getWifiInfo() != null && !WifiFragment.this.wifiAdmin.getSsid().equals("NULL") && !WifiFragment.this.wifiAdmin.getSsid().equals("<unknown ssid>") && WifiFragment.this.wifiAdmin.getIpAddress() != 0) {
                            // The field is copied to a local and checked, because stopLogging may
                            // null it while this runs on the Timer thread.
                            PrintWriter writer = WifiFragment.this.logWriter;
                            if (writer == null) {
                                return;
                            }
                            StringBuilder sb = new StringBuilder();
                            sb.append(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
                            sb.append(", ");
                            sb.append(WifiFragment.this.wifiAdmin.getSsid());
                            sb.append(", ");
                            sb.append(WifiFragment.this.wifiAdmin.getBssid());
                            sb.append(", ");
                            sb.append(WifiFragment.this.formatIp(WifiFragment.this.wifiAdmin.getIpAddress()));
                            sb.append(", ");
                            sb.append(WifiFragment.this.currentFrequency());
                            sb.append(" MHz");
                            sb.append(", ");
                            sb.append(WifiFragment.this.wifiAdmin.getLinkSpeedText());
                            sb.append(", ");
                            sb.append(WifiFragment.this.wifiAdmin.getRssi());
                            sb.append(" dBm");
                            // PrintWriter(File) buffers, so lines reach the file when the buffer
                            // fills or when stopLogging closes the writer.
                            writer.println(sb.toString());
                        } else {
                            PrintWriter writer = WifiFragment.this.logWriter;
                            if (writer == null) {
                                return;
                            }
                            StringBuilder sb = new StringBuilder();
                            sb.append(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
                            sb.append(", ");
                            sb.append(WifiFragment.this.getString(R.string.no_connect));
                            writer.println(sb.toString());
                        }
                    }
                };
                // First line after 100 ms, then every 1000 ms on the Timer's own thread; a failure
                // to open the file skips scheduling.
                this.timer.schedule(this.logTask, 100, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails if the host activity is not NetworkStatusActivity; the activity is later
        // used for the dialog, strings and the inflater.
        this.activity = (NetworkStatusActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.wifi_fragment, parent, false);
        // Views come first because initWifi sets the adapter on wifiListView.
        initViews(inflate);
        initWifi();
        return inflate;
    }

    public void onDestroy() {
        super.onDestroy();
        stopLogging(true);
    }

    public void startPolling() {
        // Honors the user's pause: the flag stays false and no thread starts.
        if (this.pauseButton.getTag().equals("pause")) {
            this.scanning = false;
            return;
        }
        this.scanning = true;
        new Thread(new ScanPollTask()).start();
    }

    public void refreshScanList() {
        // Nothing changes while scanning is off, which keeps the list frozen when paused.
        if (this.scanning) {
            if (this.wifiAdmin.isWifiEnabled()) {
                // A count of -1 leaves the list and count as they were and skips the adapter
                // refresh.
                if (this.wifiAdmin.getScanResultCount() != -1) {
                    if (this.scanResults != null) {
                        // clear and addAll keep the instance the adapter and click listener use,
                        // so notifyDataSetChanged shows the new data.
                        this.scanResults.clear();
                        this.scanResults.addAll(this.wifiAdmin.getScanResults());
                    } else {
                        this.scanResults = this.wifiAdmin.getScanResults();
                    }
                    this.wifiCountView.setText("" + this.wifiAdmin.getScanResultCount());
                } else {
                    return;
                }
            } else if (this.scanResults != null) {
                // With Wi-Fi off the list is emptied and the count shows 0.
                this.scanResults.clear();
                this.wifiCountView.setText("0");
            } else {
                return;
            }
            this.wifiAdapter.notifyDataSetChanged();
        }
    }
}

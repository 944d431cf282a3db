/*
 * Wraps Android's WifiManager to watch and control the Wi-Fi link, and reports events to a
 * subclass through abstract callbacks. startListening hands wifiReceiver to the subclass's
 * registerReceiver. Each broadcast then reaches handleEvent, which refreshes the cached WifiInfo
 * and dispatches to onConnected, onDisconnected, onWifiDisabled, onRssiChanged or onScanResults. A
 * connect failure while Wi-Fi is on arms a two-second Timer whose ScanTask calls onRetryTimeout on
 * the timer's own thread, and a later connected event cancels it. The constructor must call
 * refreshConnectionInfo first, because wifiManager is assigned only there and most other methods
 * use it.
 */
package com.rscja.ht.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


public abstract class WifiAdmin {
    private WifiInfo wifiInfo;
    private List<ScanResult> scanResults;
    private List<WifiConfiguration> configuredNetworks;
    private WifiManager wifiManager;
    private boolean verbose = true;
    private final static String TAG = "WifiAdmin";
    private String pendingSsid = "";
    private String pendingPassword = "";
    /**
     * Listener lifecycle states; startListening and stopListening move between them under the
     * object lock, so a repeated start or stop call does nothing.
     */
    private final int startingState = 1;
    private final int startedState = 2;
    private final int stoppingState = 3;
    private final int stoppedState = 4;
    private int state = stoppedState;
    /**
     * Timer and task for the pending retry; both stay null until scheduleRetry runs and are
     * cleared again by cancelRetry.
     */
    private Timer scanTimer;
    private ScanTask scanTask;
    private Context context = null;

    /**
     * Returns at once if already starting or started; otherwise asks the subclass to register
     * wifiReceiver for the four Wi-Fi broadcasts that handleEvent dispatches on.
     */
    public synchronized void startListening() {
        if (state != startingState && state != startedState) {
            state = startingState;
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(wifiReceiver, filter);
            state = startedState;
        }
    }

    /**
     * Mirror of startListening: it unregisters only when the receiver was registered, so a second
     * call, or a call before any start, does nothing.
     */
    public synchronized void stopListening() {
        if (state != stoppedState && state != stoppingState) {
            state = stoppingState;
            unregisterReceiver(wifiReceiver);
            state = stoppedState;
        }
    }

    /**
     * Fetching the WifiManager and current WifiInfo here sets up wifiManager before any other
     * method needs it.
     */
    public WifiAdmin(Context context) {
        this.context = context;
        refreshConnectionInfo();
        if (verbose) {
            Log.i(TAG, "getIpAddress = " + wifiInfo.getIpAddress());
        }
    }

    // Maps an RSSI value linearly onto 0..numLevels-1 between -100 dBm and -55 dBm.
    public static int calculateSignalLevel(int rssi, int numLevels) {
        // Example: rssi -70 with 5 levels gives (30 * 4) / 45 = 2.67, truncated to 2; -100 and
        // below give 0, and -55 and above give 4.
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -55) {
            return numLevels - 1;
        }
        return (int) ((float) (rssi - -100) * (numLevels - 1) / 45);
    }

    /**
     * Receives every broadcast from wifiReceiver; connection info is refreshed before any branch
     * runs, so the getters reflect the state at the time of the event.
     */
    private void handleEvent(Intent intent) {
        String action = intent.getAction();
        if (verbose) {
            Log.i(TAG, "NETWORK_STATE_CHANGED_ACTION-->updateWifi  action=" + action);
        }
        refreshConnectionInfo();
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            boolean enabled = (wifiState == WifiManager.WIFI_STATE_ENABLED);
            if (!enabled) {
                onWifiDisabled();
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // A disconnected or missing NetworkInfo falls through to a ConnectivityManager query:
            // state 2 is routed to onConnectFailed and state 3 to onDisconnected, while state 1
            // triggers neither.
            NetworkInfo networkinfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            boolean connected = (networkinfo != null && networkinfo.isConnected());
            if (connected) {
                // Cancels any pending retry, then prefers the WifiInfo carried in the broadcast
                // and queries the manager only when that extra is absent.
                cancelRetry();
                wifiInfo = (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                if (wifiInfo == null) {
                    refreshConnectionInfo();
                    if (verbose) {
                        Log.i(TAG, "NETWORK_STATE_CHANGED_ACTION-->mWifiConnected");
                    }
                }
                onConnected();
            } else if (getConnectionState(context) == 2) {
                if (verbose) {
                    Log.i(TAG, "NETWORK_STATE_CHANGED_ACTION-->WIFI_CONNECT_FAILED");
                }
                onConnectFailed();
            } else if (getConnectionState(context) == 3) {
                onDisconnected();
            }
        } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            refreshConnectionInfo();
            // A missing RSSI extra yields -200; concatenating with an empty string turns a missing
            // BSSID into the text null instead of passing a null reference.
            onRssiChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200), (intent.getExtras().get(WifiManager.EXTRA_BSSID)) + "");
        } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            onScanResults();
        }
    }

    /**
     * 2.4 GHz channels 1 to 13 sit 5 MHz apart from 2412 MHz, e.g. 2437 gives "6"; channel 14 is
     * at 2484 MHz. Any other
     * frequency, including every 5 GHz one, returns "".
     */
    public static String frequencyToChannel(int frequency) {
        String channelString = "";
        switch (frequency) {
        case 2412:
            channelString = "1";
            break;
        case 2417:
            channelString = "2";
            break;
        case 2422:
            channelString = "3";
            break;
        case 2427:
            channelString = "4";
            break;
        case 2432:
            channelString = "5";
            break;
        case 2437:
            channelString = "6";
            break;
        case 2442:
            channelString = "7";
            break;
        case 2447:
            channelString = "8";
            break;
        case 2452:
            channelString = "9";
            break;
        case 2457:
            channelString = "10";
            break;
        case 2462:
            channelString = "11";
            break;
        case 2467:
            channelString = "12";
            break;
        case 2472:
            channelString = "13";
            break;
        case 2484:
            channelString = "14";
            break;
        default:
            channelString = "";
        }
        return channelString;
    }

    /**
     * Returns the capability string itself when it names WEP, PSK or EAP, e.g.
     * [WPA2-PSK-CCMP][ESS]; otherwise returns a fixed label for an open network.
     */
    public static String getSecurityLabel(String capabilities) {
        if (capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP")) {
            return capabilities;
        }
        return "开放";
    }

    /**
     * With Wi-Fi on, reports a disconnection and arms a retry; with Wi-Fi off, the failure is
     * reported as onWifiDisabled instead.
     */
    private void onConnectFailed() {
        if (isWifiEnabled()) {
            onDisconnected();
            scheduleRetry();
        } else {
            onWifiDisabled();
        }
    }

    /**
     * Cancelling first keeps at most one retry pending. The daemon timer fires once after 2000 ms
     * and runs ScanTask on its own background thread, so onRetryTimeout runs off the main thread.
     */
    private void scheduleRetry() {
        cancelRetry();
        scanTimer = new Timer(true);
        scanTask = new ScanTask();
        scanTimer.schedule(scanTask, 2000);
    }

    /**
     * Timer.cancel discards the scheduled task; the fields are cleared so scheduleRetry builds a
     * fresh timer, since a cancelled Timer cannot be reused.
     */
    private void cancelRetry() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
            scanTask = null;
        }
    }

    // Returns 1 when connected, 3 while connecting or obtaining an address, 2 otherwise.
    public int getConnectionState(Context context) {
        // Uses the passed context rather than the stored one, and reads the Wi-Fi NetworkInfo
        // whose detailed state is mapped below.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR || info.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
            return 3;
        } else if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            return 1;
        }
        return 2;
    }

    /**
     * The same receiver instance is passed to both registration and unregistration, which the
     * platform needs in order to match them.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleEvent(intent);
        }
    };

    /**
     * Registration is delegated so the subclass decides which component owns the receiver;
     * startListening and stopListening are its callers here.
     */
    public abstract Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter);

    public abstract void onRssiChanged(int newRssi, String bssid);

    public abstract void unregisterReceiver(BroadcastReceiver receiver);

    /**
     * Saved configurations keep SSIDs wrapped in double quotes, so the plain name is quoted before
     * comparison; returns the first match, or null when none matches or the manager returns no
     * list.
     */
    public WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> localList = wifiManager.getConfiguredNetworks();
        if (localList == null) {
            return null;
        } else {
            Iterator<WifiConfiguration> stations = localList.iterator();
            while (stations.hasNext()) {
                WifiConfiguration config = (WifiConfiguration) stations.next();
                if (config.SSID.equals("\"" + ssid + "\"")) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * The int holds the address least significant byte first: 0x0101A8C0 reads bytes C0, A8, 01,
     * 01 in turn and yields 192.168.1.1.
     */
    public String ipToString(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Re-reads the WifiManager and the current connection snapshot; called at construction and at
     * the start of every broadcast.
     */
    public void refreshConnectionInfo() {
        if (verbose) {
            Log.i(TAG, "getConnInfo()");
        }
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    /**
     * addNetwork returns -1 when the configuration is rejected; otherwise the new id is enabled
     * with the flag that asks the system to connect to it.
     */
    public boolean addAndEnableNetwork(WifiConfiguration wifiConfig) {
        int nid = wifiManager.addNetwork(wifiConfig);
        if (nid == -1) {
            return false;
        }
        return wifiManager.enableNetwork(nid, true);
    }

    /**
     * Rejects a null SSID or password and an empty SSID before anything changes; an empty password
     * is accepted.
     */
    public boolean connect(String ssid, String password, int type) {
        if (ssid == null || password == null || ssid.equals("")) {
            return false;
        }
        WifiConfiguration wifiConfig = buildConfiguration(ssid, password, type);
        return addAndEnableNetwork(wifiConfig);
    }

    /**
     * Besides building the configuration, this removes any saved network with the same SSID from
     * the WifiManager, so calling it on its own already changes the saved list.
     */
    public WifiConfiguration buildConfiguration(String ssid, String password, int type) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        wifiConfig.SSID = "\"" + ssid + "\"";
        WifiConfiguration tempConfig = findConfiguredNetwork(ssid);
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }
        // Type 17 allows no key management; 18 puts the password in WEP key slot 0 with shared
        // authentication; 19 sets it as a WPA pre-shared key. Any other type leaves only the
        // quoted SSID set.
        if (type == 17) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 18) {

            wifiConfig.hiddenSSID = true;
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;

        } else if (type == 19) {
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;

        }
        return wifiConfig;
    }

    public void enableWifi() {
        // Requests the change only when Wi-Fi is off; the outcome arrives later as
        // WIFI_STATE_CHANGED_ACTION.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public abstract void onConnected();

    public abstract void onRetryTimeout();

    public abstract void onDisconnected();

    public abstract void onWifiDisabled();

    /**
     * Unregisters the receiver if the object is collected while still listening.
     */
    @Override
    protected void finalize() {
        try {
            super.finalize();
            stopListening();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public abstract void onScanResults();

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * startScan only requests a scan, so the lists read right after it hold the previous results;
     * new ones are announced through onScanResults.
     */
    public void startScan() {
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        configuredNetworks = wifiManager.getConfiguredNetworks();
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    /**
     * These getters read the WifiInfo cached by the last refresh or connected broadcast, falling
     * back to the text NULL or 0 when none is cached.
     */
    public String getBssid() {
        return wifiInfo == null ? "NULL" : wifiInfo.getBSSID();
    }

    public int getIpAddress() {
        return wifiInfo == null ? 0 : wifiInfo.getIpAddress();
    }

    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public int getRssi() {
        return wifiInfo == null ? 0 : wifiInfo.getRssi();
    }

    public String getSsid() {
        return wifiInfo == null ? "NULL" : wifiInfo.getSSID();
    }

    public String getLinkSpeedText() {
        return wifiInfo == null ? "NULL" : wifiInfo.getLinkSpeed() + " Mbps";
    }

    /**
     * On API 22 and later the band comes from the first digit of the link frequency, e.g. 2437
     * gives (2.4G) and 5180 gives (5G). Earlier versions strip the quotes from the SSID and check
     * the scan results with that name until one has a frequency starting with 2 or 5. Any
     * exception, or no match, yields an empty string.
     */
    public String getBandLabel() {
        if (wifiInfo == null)
            return "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String frequency = wifiInfo.getFrequency() + "";
                if (frequency.startsWith("2")) {
                    return "(2.4G)";
                } else if (frequency.startsWith("5")) {
                    return "(5G)";
                }
            } else {
                String ssid = wifiInfo.getSSID();
                if (ssid != null && ssid.length() > 2) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                    List<ScanResult> list = wifiManager.getScanResults();
                    for (ScanResult scanResult : list) {
                        if (scanResult.SSID.equals(ssid)) {
                            int frequency = scanResult.frequency;

                            if (verbose) {
                                Log.e(TAG, "frequency=" + frequency);
                            }

                            String bandLabel = String.valueOf(frequency);
                            bandLabel = bandLabel.substring(0, 1);
                            if (bandLabel.equals("2")) {
                                return "(2.4G)";
                            } else if (bandLabel.equals("5")) {
                                return "(5G)";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public String getIpString() {
        return (wifiInfo == null ? "0.0.0.0" : ipToString(wifiInfo.getIpAddress()));
    }

    public int getScanResultCount() {
        // -1 tells "no scan yet" apart from an empty result list.
        return scanResults == null ? -1 : scanResults.size();
    }

    /**
     * Runs on the Timer thread once the retry delay ends and only forwards to onRetryTimeout.
     */
    class ScanTask extends TimerTask {
        @Override
        public void run() {
            onRetryTimeout();
        }
    }
}

package com.obmeren.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rscja.deviceapi.SimField;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the keyboard-helper app (another program on the handheld), not the real thing. It
 * listens for the android.intent.action.*_BARCODE_RFID commands of BarcodeBroadcaster and keeps
 * what they set. Plain rules:
 * <ul>
 * <li>SCAN_KEYBOARD_HELPER_PARAM_REQUEST is answered with SCAN_KEYBOARD_HELPER_PARAM_RESPONSE
 * carrying the current settings as strings (the scanner_* keys of {@link #settings()}).</li>
 * <li>ENABLE/DISABLE_FUNCTION with function 2 switch the 2D scanner on/off; enabling also turns
 * the helper on; CLOSE_BARCODE_RFID turns it off.</li>
 * <li>START_BARCODE_RFID (helper on, function enabled) reads the barcode of the simulated field
 * ({@link SimField}, kind "barcode"). In output mode 2 the result is broadcast on the set result
 * action under the set key, with prefix and suffix, and SCAN_STATE "success"; with nothing in the
 * field and the failure broadcast on, the key carries "" and SCAN_STATE "fail". Other output modes
 * type into the focused field, which this stand-in does not do.</li>
 * </ul>
 * It runs once {@link #start(Context)} registered it, as the installed helper would be running.
 */
public class KeyboardHelper extends BroadcastReceiver {
    private static final String A = "android.intent.action.";
    private static final String[] ACTIONS = {"SCAN_KEYBOARD_HELPER_PARAM_REQUEST", "CLOSE_BARCODE_RFID",
            "ENABLE_FUNCTION_BARCODE_RFID", "DISABLE_FUNCTION_BARCODE_RFID", "START_BARCODE_RFID",
            "STOP_BARCODE_RFID", "SCAN_ZEBRA_PARAM_SET", "SUFFIX_CHARACTER_BARCODE_RFID",
            "PREFIX_CHARACTER_BARCODE_RFID", "FILTER_CHARACTER_BARCODE_RFID", "SCAN_RESULT_BROADCAST",
            "SUCCESS_SOUND_BARCODE_RFID", "FAIL_SOUND_BARCODE_RFID", "VIBRATE_BARCODE_RFID",
            "ENABLE_ENTER_BARCODE_RFID", "ENABLE_TAB_BARCODE_RFID", "OUTPUT_BARCODE_RFID", "FORMAT_BARCODE",
            "CONTINUOUS_SCAN_BARCODE_RFID", "TRIM_LEFT_CHARACTER_BARCODE_RFID",
            "TRIM_RIGHT_CHARACTER_BARCODE_RFID", "SCAN_FAILURE_BROADCAST", "SCAN_RELEASESCAN",
            "TIMEOUT_BARCODE_RFID"};

    private static final Map<String, String> settings = new HashMap<String, String>();
    private static final Map<Integer, Integer> zebraParams = new HashMap<Integer, Integer>();
    private static Context runningOn;

    static {
        reset();
    }

    /** Factory settings of the helper. */
    public static synchronized void reset() {
        settings.clear();
        zebraParams.clear();
        settings.put("scanner_cbOpen", "true");
        settings.put("scanner_cbBarcode2D_s", "true");
        settings.put("scanner_cbERKOS", "true");
        settings.put("scanner_target", "0");
        settings.put("scanner_etBroadcast", "");
        settings.put("scanner_etBroadcastKey", "");
        settings.put("scanner_failureBroadcast", "false");
        settings.put("scanner_Continuous", "false");
        settings.put("scanner_failureSound", "true");
        settings.put("scanner_Sound", "true");
        settings.put("scanner_cbEnter", "true");
        settings.put("scanner_cbTab", "false");
        settings.put("scanner_etSuffix", "");
        settings.put("scanner_etPrefix", "");
    }

    /** Registers the helper on the application of context (once per application). */
    public static synchronized void start(Context context) {
        Context app = context.getApplicationContext();
        if (runningOn == app) {
            return;
        }
        runningOn = app;
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(A + action);
        }
        app.registerReceiver(new KeyboardHelper(), filter);
    }

    /** A copy of the current settings (scanner_* keys as in the parameter response). */
    public static synchronized Map<String, String> settings() {
        return new HashMap<String, String>(settings);
    }

    /** Value set for a scanner parameter by SCAN_ZEBRA_PARAM_SET, or null. */
    public static synchronized Integer zebraParam(int paramId) {
        return zebraParams.get(paramId);
    }

    private static void put(String key, boolean value) {
        settings.put(key, String.valueOf(value));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction().substring(A.length());
        Intent out = null;
        synchronized (KeyboardHelper.class) {
            if (action.equals("SCAN_KEYBOARD_HELPER_PARAM_REQUEST")) {
                out = new Intent(A + "SCAN_KEYBOARD_HELPER_PARAM_RESPONSE");
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    out.putExtra(e.getKey(), e.getValue());
                }
            } else if (action.equals("CLOSE_BARCODE_RFID")) {
                put("scanner_cbOpen", false);
            } else if (action.equals("ENABLE_FUNCTION_BARCODE_RFID")) {
                if (intent.getIntExtra("function", -1) == 2) {
                    put("scanner_cbBarcode2D_s", true);
                }
                put("scanner_cbOpen", true);
            } else if (action.equals("DISABLE_FUNCTION_BARCODE_RFID")) {
                if (intent.getIntExtra("function", -1) == 2) {
                    put("scanner_cbBarcode2D_s", false);
                }
            } else if (action.equals("START_BARCODE_RFID")) {
                out = scan(intent.getIntExtra("function", -1));
            } else if (action.equals("SCAN_ZEBRA_PARAM_SET")) {
                zebraParams.put(intent.getIntExtra("paramId", -1), intent.getIntExtra("paramValue", -1));
            } else if (action.equals("SUFFIX_CHARACTER_BARCODE_RFID")) {
                settings.put("scanner_etSuffix", intent.getStringExtra("suffix"));
            } else if (action.equals("PREFIX_CHARACTER_BARCODE_RFID")) {
                settings.put("scanner_etPrefix", intent.getStringExtra("prefix"));
            } else if (action.equals("SCAN_RESULT_BROADCAST")) {
                settings.put("scanner_etBroadcast", intent.getStringExtra("resultAction"));
                settings.put("scanner_etBroadcastKey", intent.getStringExtra("data"));
            } else if (action.equals("SUCCESS_SOUND_BARCODE_RFID")) {
                put("scanner_Sound", intent.getBooleanExtra("successSound", false));
            } else if (action.equals("FAIL_SOUND_BARCODE_RFID")) {
                put("scanner_failureSound", intent.getBooleanExtra("failureSound", false));
            } else if (action.equals("ENABLE_ENTER_BARCODE_RFID")) {
                put("scanner_cbEnter", intent.getBooleanExtra("enter", false));
            } else if (action.equals("ENABLE_TAB_BARCODE_RFID")) {
                put("scanner_cbTab", intent.getBooleanExtra("tab", false));
            } else if (action.equals("OUTPUT_BARCODE_RFID")) {
                settings.put("scanner_target", String.valueOf(intent.getIntExtra("mode", 0)));
            } else if (action.equals("CONTINUOUS_SCAN_BARCODE_RFID")) {
                put("scanner_Continuous", intent.getBooleanExtra("isContinuous", false));
            } else if (action.equals("SCAN_FAILURE_BROADCAST")) {
                put("scanner_failureBroadcast", intent.getBooleanExtra("enable", false));
            } else if (action.equals("SCAN_RELEASESCAN")) {
                put("scanner_cbERKOS", intent.getBooleanExtra("enable", false));
            }
            // filter, vibrate, format, trim and timeout change nothing this stand-in shows
        }
        if (out != null) {
            context.sendBroadcast(out);
        }
    }

    private static Intent scan(int function) {
        if (function != 2 || !"true".equals(settings.get("scanner_cbOpen"))
                || !"true".equals(settings.get("scanner_cbBarcode2D_s"))
                || !"2".equals(settings.get("scanner_target"))) {
            return null;
        }
        String action = settings.get("scanner_etBroadcast");
        String key = settings.get("scanner_etBroadcastKey");
        if (action == null || action.isEmpty()) {
            return null;
        }
        String[] barcode = SimField.first("barcode");
        Intent out = new Intent(action);
        if (barcode != null) {
            out.putExtra(key, settings.get("scanner_etPrefix") + barcode[0] + settings.get("scanner_etSuffix"));
            out.putExtra("SCAN_STATE", "success");
        } else if ("true".equals(settings.get("scanner_failureBroadcast"))) {
            out.putExtra(key, "");
            out.putExtra("SCAN_STATE", "fail");
        } else {
            return null;
        }
        return out;
    }
}

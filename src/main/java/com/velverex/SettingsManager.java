/*
 * Funnels scanner configuration and scan control from callers into one shared BarcodeScannerApi
 * obtained from BarcodeScannerFacade. Callers get the single SettingsManager through getInstance,
 * then call its methods, each of which checks context and forwards its arguments unchanged to
 * scanner, except BarcodeType arguments, which are turned into their integer codes first. No state
 * is kept here besides the two static references.
 */
package com.velverex;

import android.content.Context;

import com.obmeren.BarcodeScannerApi;
import com.obmeren.broadcast.BarcodeScannerFacade;

/**
 * Singleton front for the shared scanner. Each setter forwards one setting to scanner while
 * holding this object's lock, so calls from different threads reach scanner one at a time.
 */
public class SettingsManager {
    /**
     * Static and resolved when the class loads, so every caller works through this same scanner.
     */
    private static BarcodeScannerApi scanner = BarcodeScannerFacade.getInstance();
    /**
     * Created by the first getInstance call and never cleared here, so later calls keep getting
     * the same object.
     */
    private static SettingsManager instance = null;

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private SettingsManager() {
    }

    /**
     * Being static synchronized, the method already holds the SettingsManager.class monitor, so
     * the inner block re-enters that same monitor. Only the first caller sees null and constructs
     * the object. This monitor is separate from the instance lock the other methods use.
     */
    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Like every method here, a null context makes this a silent no-op: nothing reaches scanner and
     * the caller gets no error.
     */
    public synchronized void close(Context context) {
        if (context == null) {
            return;
        }
        scanner.close(context);
    }

    public synchronized void setSuccessSound(Context context, boolean successSound) {
        if (context == null) {
            return;
        }
        scanner.setSuccessSound(context, successSound);
    }

    /**
     * Only context is checked, so a null broadcastAction or data still reaches scanner.
     */
    public synchronized void setScanResultBroadcast(Context context, String broadcastAction, String data) {
        if (context == null) {
            return;
        }
        scanner.setScanResultBroadcast(context, broadcastAction, data);
    }

    /**
     * paramId and paramValue go to scanner as raw ints with no range check here.
     */
    public synchronized void setZebraParam(Context context, int paramId, int paramValue) {
        if (context == null) {
            return;
        }
        scanner.setZebraParam(context, paramId, paramValue);
    }

    public synchronized void setOutputMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        scanner.setOutputMode(context, mode);
    }

    public synchronized void setPrefix(Context context, String prefix) {
        if (context == null) {
            return;
        }
        scanner.setPrefix(context, prefix);
    }

    public synchronized void setSuffix(Context context, String suffix) {
        if (context == null) {
            return;
        }
        // String concatenation turns a null suffix into the text null, so the message is built
        // even when suffix is null.
        log("设置后缀字符 suffix=" + suffix);
        scanner.setSuffix(context, suffix);
    }

    public synchronized void setFilterChars(Context context, String chars) {
        if (context == null) {
            return;
        }
        scanner.setFilterChars(context, chars);
    }

    /**
     * Each constant carries the code handed to scanner, not its ordinal. AUTOMATIC_ADAPTATION sends
     * 101 although it is fourth. Reordering the constants keeps the codes, but editing a value
     * changes what scanner receives.
     */
    public enum BarcodeType {
        BARCODE_1D(0),
        BARCODE_2D_H(1),
        BARCODE_2D(2),
        AUTOMATIC_ADAPTATION(101);

        /**
         * Fixed when each constant is created, so getValue always returns the code written beside
         * the constant.
         */
        private final int value;

        BarcodeType(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Takes no lock and has an empty body, so calling it only costs building its argument.
     */
    public void log(String str) {
    }

    /**
     * Both null checks come before getValue, so a null barcodeType returns quietly instead of
     * throwing. For example, AUTOMATIC_ADAPTATION reaches scanner.enableFunction as 101, and
     * BARCODE_2D as 2.
     */
    public synchronized void enableFunction(Context context, BarcodeType barcodeType) {
        if (context == null || barcodeType == null) {
            return;
        }
        scanner.enableFunction(context, barcodeType.getValue());
    }

    public synchronized void disableFunction(Context context, BarcodeType barcodeType) {
        if (context == null || barcodeType == null) {
            return;
        }
        scanner.disableFunction(context, barcodeType.getValue());
    }

    /**
     * The type is passed as its code, so stopping with a type different from the one started with
     * sends scanner a different number.
     */
    public synchronized void stopScan(Context context, BarcodeType barcodeType) {
        if (context == null || barcodeType == null) {
            return;
        }
        scanner.stopScan(context, barcodeType.getValue());
    }

    public synchronized void startScan(Context context, BarcodeType barcodeType) {
        if (context == null || barcodeType == null) {
            return;
        }
        scanner.startScan(context, barcodeType.getValue());
    }

    /**
     * time is passed through as given, so zero or negative values reach scanner unchanged.
     */
    public synchronized void setTimeout(Context context, int time) {
        if (context == null) {
            return;
        }
        scanner.setTimeout(context, time);
    }

    /**
     * num is not checked here, so zero or negative counts go straight to scanner; trimRight
     * behaves the same way.
     */
    public synchronized void trimLeft(Context context, int num) {
        if (context == null) {
            return;
        }
        scanner.trimLeft(context, num);
    }

    public synchronized void setTabEnabled(Context context, boolean tab) {
        if (context == null) {
            return;
        }
        scanner.setTabEnabled(context, tab);
    }

    public synchronized void setReleaseScan(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        scanner.setReleaseScan(context, enable);
    }

    public synchronized void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null) {
            return;
        }
        scanner.setContinuousScan(context, isContinuous);
    }

    public synchronized void trimRight(Context context, int num) {
        if (context == null) {
            return;
        }
        scanner.trimRight(context, num);
    }

    /**
     * Forwards to scanner.setScanFailureBroadcast, whose name differs from this method's, so
     * search for that name when tracing the call.
     */
    public synchronized void setFailureBroadcast(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        scanner.setScanFailureBroadcast(context, enable);
    }

    public synchronized void setEnterEnabled(Context context, boolean enter) {
        if (context == null) {
            return;
        }
        scanner.setEnterEnabled(context, enter);
    }

    public synchronized void setVibrate(Context context, boolean vibrate) {
        if (context == null) {
            return;
        }
        scanner.setVibrate(context, vibrate);
    }

    public synchronized void setFailureSound(Context context, boolean failureSound) {
        if (context == null) {
            return;
        }
        scanner.setFailureSound(context, failureSound);
    }

    /**
     * format is a plain int, unlike enableFunction, which takes a BarcodeType; nothing here maps
     * or validates it.
     */
    public synchronized void setBarcodeFormat(Context context, int format) {
        if (context == null) {
            return;
        }
        scanner.setBarcodeFormat(context, format);
    }
}

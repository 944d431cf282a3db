package com.velverex;

import android.content.Context;

import com.obmeren.BarcodeScannerApi;
import com.obmeren.broadcast.BarcodeScannerFacade;

/**
 * Singleton front for the shared scanner store. Each setter forwards one setting to store while
 * holding this object's lock, so calls from different threads reach store one at a time.
 */
public class SettingsManager {
    /**
     * Static and resolved when the class loads, so every caller works through this same store.
     */
    private static BarcodeScannerApi store = BarcodeScannerFacade.getInstance();
    private static SettingsManager instance = null;

    private SettingsManager() {
    }

    /**
     * The method lock already serializes callers, so at most one instance is ever created and
     * every thread gets that same one.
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
     * Like every method here, a null context makes this a silent no-op: nothing reaches store and
     * the caller gets no error.
     */
    public synchronized void restore(Context context) {
        if (context == null) {
            return;
        }
        store.close(context);
    }

    public synchronized void setEnabled(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setSuccessSound(context, z);
    }

    public synchronized void setPair(Context context, String str, String str2) {
        if (context == null) {
            return;
        }
        store.setScanResultBroadcast(context, str, str2);
    }

    public synchronized void setRange(Context context, int i, int i2) {
        if (context == null) {
            return;
        }
        store.setZebraParam(context, i, i2);
    }

    public synchronized void setMode(Context context, int i) {
        if (context == null) {
            return;
        }
        store.setOutputMode(context, i);
    }

    public synchronized void setPrefix(Context context, String str) {
        if (context == null) {
            return;
        }
        store.setPrefix(context, str);
    }

    public synchronized void setSuffix(Context context, String str) {
        if (context == null) {
            return;
        }
        log("设置后缀字符 suffix=" + str);
        store.setSuffix(context, str);
    }

    public synchronized void setKey(Context context, String str) {
        if (context == null) {
            return;
        }
        store.setFilterChars(context, str);
    }

    /**
     * Each constant carries the code handed to store, not its ordinal. AUTOMATIC_ADAPTATION sends
     * 101 although it is fourth. Reordering the constants keeps the codes, but editing a value
     * changes what store receives.
     */
    public enum BarcodeType {
        BARCODE_1D(0),
        BARCODE_2D_H(1),
        BARCODE_2D(2),
        AUTOMATIC_ADAPTATION(101);

        private final int value;

        BarcodeType(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    public void log(String str) {
    }

    public synchronized void setBarcodeType(Context context, BarcodeType barcodeType) {
        // A null type is skipped the same way as a null context, so no type code is sent.
        if (context == null || barcodeType == null) {
            return;
        }
        store.enableFunction(context, barcodeType.getValue());
    }

    public synchronized void setFallbackType(Context context, BarcodeType barcodeType) {
        if (context == null || barcodeType == null) {
            return;
        }
        store.disableFunction(context, barcodeType.getValue());
    }

    public synchronized void setExtendedType(Context context, BarcodeType barcodeType) {
        if (context == null || barcodeType == null) {
            return;
        }
        store.stopScan(context, barcodeType.getValue());
    }

    public synchronized void setAdvancedType(Context context, BarcodeType barcodeType) {
        if (context == null || barcodeType == null) {
            return;
        }
        store.startScan(context, barcodeType.getValue());
    }

    public synchronized void setTimeout(Context context, int i) {
        if (context == null) {
            return;
        }
        store.setTimeout(context, i);
    }

    public synchronized void setCount(Context context, int i) {
        if (context == null) {
            return;
        }
        store.trimLeft(context, i);
    }

    public synchronized void setContinuous(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setTabEnabled(context, z);
    }

    public synchronized void setAutoRotate(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setReleaseScan(context, z);
    }

    public synchronized void setInverted(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setContinuousScan(context, z);
    }

    public synchronized void setSize(Context context, int i) {
        if (context == null) {
            return;
        }
        store.trimRight(context, i);
    }

    public synchronized void setFailureBroadcast(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setScanFailureBroadcast(context, z);
    }

    public synchronized void setAutoFocus(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setEnterEnabled(context, z);
    }

    public synchronized void setFlash(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setVibrate(context, z);
    }

    public synchronized void setBeep(Context context, boolean z) {
        if (context == null) {
            return;
        }
        store.setFailureSound(context, z);
    }

    public synchronized void setLevel(Context context, int i) {
        if (context == null) {
            return;
        }
        store.setBarcodeFormat(context, i);
    }
}

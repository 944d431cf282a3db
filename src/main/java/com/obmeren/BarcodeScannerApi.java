/*
 * Declares the full command set a scanner client can send, from closing the service through
 * per-function enabling and scan start/stop to shaping what a scan outputs. All methods return
 * void, so a caller gets no acknowledgement and can see an effect only in the scanner's later
 * behaviour.
 */
package com.obmeren;

import android.content.Context;

/**
 * Operations of the keyboard-helper scanner service. Every call carries the Context that sends the
 * command; none returns a result.
 */
public interface BarcodeScannerApi {

    void close(Context context);

    /**
     * The same int function selector is also taken by disableFunction, startScan and stopScan.
     */
    void enableFunction(Context context, int function);

    void disableFunction(Context context, int function);

    void startScan(Context context, int function);

    void stopScan(Context context, int function);

    /**
     * Takes a bare id and value pair, so a parameter with no dedicated method is still passed
     * through here.
     */
    void setZebraParam(Context context, int paramId, int paramValue);

    void setPrefix(Context context, String prefix);

    void setSuffix(Context context, String suffix);

    void setFilterChars(Context context, String chars);

    void setScanResultBroadcast(Context context, String broadcastAction, String data);

    void setSuccessSound(Context context, boolean successSound);

    void setFailureSound(Context context, boolean failureSound);

    void setVibrate(Context context, boolean vibrate);

    void setEnterEnabled(Context context, boolean enter);

    void setTabEnabled(Context context, boolean tab);

    void setContinuousScan(Context context, boolean isContinuous);

    void setScanFailureBroadcast(Context context, boolean enable);

    void setReleaseScan(Context context, boolean enable);

    void setOutputMode(Context context, int mode);

    void setBarcodeFormat(Context context, int format);

    void trimLeft(Context context, int num);

    void trimRight(Context context, int num);

    void setTimeout(Context context, int time);
}

/*
 * Implements the scanner command set as a lazily created process-wide singleton. Each call is
 * forwarded unchanged, with its arguments in the same order, to the instance
 * BarcodeBroadcaster.getInstance returns. The only state it holds is that delegate. So ordering,
 * checks and what happens on a null Context or null string all depend on the broadcaster.
 */
package com.obmeren.broadcast;

import android.content.Context;

import com.obmeren.BarcodeScannerApi;

/**
 * The implementation BarcodeScannerFacade uses on API 28. It speaks the same broadcast contract
 * to the keyboard helper and hands every call to BarcodeBroadcaster.
 */
class LegacyBarcodeScanner implements BarcodeScannerApi {
    /**
     * Stays null until the first getInstance call and is then reused for the life of the process.
     */
    private static LegacyBarcodeScanner instance = null;
    /**
     * Fetched once, when the singleton is constructed. Its type is the interface itself, so each
     * method below maps one-to-one onto a delegate method.
     */
    private final BarcodeScannerApi sender = BarcodeBroadcaster.getInstance();

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private LegacyBarcodeScanner() {
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot both see null and build two
     * instances.
     */
    static synchronized LegacyBarcodeScanner getInstance() {
        if (instance == null) {
            instance = new LegacyBarcodeScanner();
        }
        return instance;
    }

    @Override
    public void close(Context context) {
        // Every override from here down passes its arguments straight on without checking or
        // changing them. A rule on arguments therefore belongs to the broadcaster.
        sender.close(context);
    }

    @Override
    public void enableFunction(Context context, int function) {
        sender.enableFunction(context, function);
    }

    @Override
    public void disableFunction(Context context, int function) {
        sender.disableFunction(context, function);
    }

    @Override
    public void startScan(Context context, int function) {
        sender.startScan(context, function);
    }

    @Override
    public void stopScan(Context context, int function) {
        sender.stopScan(context, function);
    }

    @Override
    public void setZebraParam(Context context, int paramId, int paramValue) {
        sender.setZebraParam(context, paramId, paramValue);
    }

    @Override
    public void setPrefix(Context context, String prefix) {
        sender.setPrefix(context, prefix);
    }

    @Override
    public void setSuffix(Context context, String suffix) {
        sender.setSuffix(context, suffix);
    }

    @Override
    public void setFilterChars(Context context, String chars) {
        sender.setFilterChars(context, chars);
    }

    @Override
    public void setScanResultBroadcast(Context context, String broadcastAction, String data) {
        // Both strings are passed on in the same order; nothing here checks them for null or
        // empty.
        sender.setScanResultBroadcast(context, broadcastAction, data);
    }

    @Override
    public void setSuccessSound(Context context, boolean successSound) {
        sender.setSuccessSound(context, successSound);
    }

    @Override
    public void setFailureSound(Context context, boolean failureSound) {
        sender.setFailureSound(context, failureSound);
    }

    @Override
    public void setVibrate(Context context, boolean vibrate) {
        sender.setVibrate(context, vibrate);
    }

    @Override
    public void setEnterEnabled(Context context, boolean enter) {
        sender.setEnterEnabled(context, enter);
    }

    @Override
    public void setTabEnabled(Context context, boolean tab) {
        sender.setTabEnabled(context, tab);
    }

    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        sender.setContinuousScan(context, isContinuous);
    }

    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        sender.setScanFailureBroadcast(context, enable);
    }

    @Override
    public void setReleaseScan(Context context, boolean enable) {
        sender.setReleaseScan(context, enable);
    }

    @Override
    public void setOutputMode(Context context, int mode) {
        sender.setOutputMode(context, mode);
    }

    @Override
    public void setBarcodeFormat(Context context, int format) {
        sender.setBarcodeFormat(context, format);
    }

    @Override
    public void trimLeft(Context context, int num) {
        sender.trimLeft(context, num);
    }

    @Override
    public void trimRight(Context context, int num) {
        sender.trimRight(context, num);
    }

    @Override
    public void setTimeout(Context context, int time) {
        sender.setTimeout(context, time);
    }
}

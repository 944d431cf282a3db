/*
 * Wraps the remote barcode service in methods that each make one call on the proxy and turn remote
 * failures into a logged error and a default result. It gives BaseEngine the service action and
 * the Stub conversion. Because it extends BaseEngine without a type argument, mService is an
 * IInterface that every call casts to IBarcodeService. startEngine opens a camera by index and
 * stopEngine releases it, tracking this in mEngineStarted. scan, decode and stopScan drive
 * decoding, and the option methods read or write integer scan options and per-symbology settings,
 * with on-off options sent as 1 and 0.
 */
package com.quatevia.barcodecore;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Map;

public final class DecodeEngine extends BaseEngine {
    private static final String TAG = "DecodeEngine";
    /**
     * Used as the intent action when BaseEngine starts and binds the service; together with the
     * package it selects the service reached.
     */
    private static final String SERVICE_ACTION = "com.quatevia.barcodecore.IBarcodeService";

    /**
     * Set only after openCamera returns without a RemoteException and cleared only after
     * releaseCamera does. A disconnect leaves it unchanged.
     */
    private boolean mEngineStarted = false;

    public DecodeEngine(Context ctx, OnEngineStatusChangeListener listener) {
        super(ctx, listener);
    }

    @Override
    protected String getServiceAction() {
        return SERVICE_ACTION;
    }

    @Override
    protected IBarcodeService binderAsInterface(IBinder service) {
        return  IBarcodeService.Stub.asInterface(service);
    }

    public boolean isEngineStarted()
    {
        // Combines readiness with the started flag, so after a disconnect this returns false even
        // if mEngineStarted is still true.
        return isEngineReady() && mEngineStarted;
    }

    /**
     * This is the only synchronized method here, so only concurrent calls to startEngine run one
     * at a time.
     */
    public synchronized boolean startEngine(int camIdx) {
        boolean started = false;
        if (!mServiceDisconnected ) {
            try {
                ((IBarcodeService)mService).openCamera(camIdx);
                started = true;
                mEngineStarted = true;
            } catch (RemoteException e) {
                // A RemoteException leaves mEngineStarted as it was, so a failed reopen after an
                // earlier successful start still reports the engine as started.
                android.util.Log.e(TAG, "open camera failed", e);
            }
        } else {
            android.util.Log.e(TAG, "Service is not available when start engine");
        }

        return  started;
    }

    public boolean stopEngine()
    {
        boolean stopped = false;
        if (!mServiceDisconnected && mService != null) {
            try {
                ((IBarcodeService)mService).releaseCamera();
                mEngineStarted = false;
                stopped = true;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "release camera failed", e);
            }
        } else {
            android.util.Log.e(TAG, "Service is not available when stop engine");
        }

        return stopped;
    }

    public Symbology scan()
    {
        // The result stays null when the service is unbound, when the service returns no
        // symbology, or when any exception is caught; these cases differ only in the log.
        Symbology symbology = null;
        String errorMsg = "scan unknown error";
        try {
            if (mService != null) {
                long beforeTick = System.currentTimeMillis();
                symbology = ((IBarcodeService)mService).scan();
                long afterTick = System.currentTimeMillis();
                // Wall-clock duration of the remote scan: for example, 1200 before and 1450 after
                // logs a time span of 250 ms.
                long timeSpan = afterTick - beforeTick;
                if (null != symbology) {
                    Log.i(TAG, String.format("%s scaned, Timespan:%d", symbology.getData(), timeSpan));
                } else {
                    Log.i(TAG, String.format("No symbology scanned"));
                }
            } else {
                Log.i(TAG, "BarcodeService is not bound.");
            }
        } catch (RemoteException e) {
            errorMsg = "scan remote error";
            Log.e(TAG, errorMsg, e);
        } catch (Exception e) {
            Log.e(TAG, errorMsg, e);
        }

        return symbology;
    }

    public Symbology decode(byte[] data, int len, int imgFormat)
    {
        String errorMsg = "decode unknown error";
        try {
            if (mService != null) {
                long beforeTick = System.currentTimeMillis();
                // data, len and imgFormat are passed to the service without any check here.
                Symbology symbology = ((IBarcodeService)mService).decode(data, len, imgFormat);
                long afterTick = System.currentTimeMillis();
                long timeSpan = afterTick - beforeTick;
                Log.i(TAG, String.format("decode takes:%dms", timeSpan));
                return symbology;
            }
            Log.i(TAG, "BarcodeService is not bound when decode.");
            return null;
        } catch (RemoteException e) {
            errorMsg = "decode remote error";
            Log.e(TAG, errorMsg, e);
        } catch (Exception e) {
            Log.e(TAG, errorMsg, e);
        }

        // Both the unbound case and a caught exception give null, so a null result does not show
        // whether decoding was tried.
        return null;
    }

    public void stopScan()
    {
        String errorMsg = "stopScan unknown error";
        try {
            String msg;
            if (null != mService) {
                long beforeTick = System.currentTimeMillis();
                ((IBarcodeService)mService).stopScan();
                long afterTick = System.currentTimeMillis();
                long timeSpan = afterTick - beforeTick;
                msg = String.format("stopScan takes:%dms", timeSpan);
            } else {
                msg = "BarcodeService is not bound when stopScan.";
            }
            // Logs either the call's duration or the unbound notice. Exceptions are logged and
            // swallowed, so the caller gets no failure signal.
            Log.i(TAG, msg);
        } catch (RemoteException e) {
            errorMsg = "stopScan remote error";
            Log.e(TAG, errorMsg, e);
        } catch(Exception e) {
            Log.e(TAG, errorMsg, e);
        }
    }

    public boolean needTorch()
    {
        boolean needTorch = false;
        if (!mServiceDisconnected) {
            try {
                // Only a returned 1 gives true. A 0, a -1, any other value or a RemoteException
                // all give false, so failure looks like off.
                needTorch = ((IBarcodeService)mService).getScanOption(ScanOptionType.Torch.getVal()) == 1 ? true : false;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "get needTorch failed", e);
            }
        } else {
            android.util.Log.e(TAG, "get needTorch-Service is not available");
        }
        return  needTorch;
    }

    public  boolean needTorch(boolean besNeeded)
    {
        boolean success = false;
        if (!mServiceDisconnected) {
            try {
                ((IBarcodeService)mService).setScanOption(ScanOptionType.Torch.getVal(), besNeeded ? 1 : 0, null);
                // True only means the call reached the service without a RemoteException. The
                // torch value is sent as 1 or 0 with no extension map.
                success = true;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "set needTorch failed", e);
            }
        } else {
            android.util.Log.e(TAG, "set needTorch-Service is not available");
        }
        return  success;

    }

    public  boolean needControlAE()
    {
        boolean needAEControl = false;
        if (!mServiceDisconnected) {
            try {
                // Uses the same 1-means-on decoding as needTorch, applied to the AE option.
                needAEControl = ((IBarcodeService)mService).getScanOption(ScanOptionType.AE.getVal()) == 1 ? true : false;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "get needControlAEfailed", e);
            }
        } else {
            android.util.Log.e(TAG, "get needControlAE-Service is not available");
        }
        return  needAEControl;
    }

    public  boolean needControlAE(boolean controlAE)
    {
        boolean success = false;
        if (!mServiceDisconnected) {
            try {
                ((IBarcodeService)mService).setScanOption(ScanOptionType.AE.getVal(), controlAE ? 1 : 0, null);
                // AE control is written as 1 or 0 with a null extension map, and the success rule
                // matches the torch setter.
                success = true;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "set needControlAE failed", e);
            }
        } else {
            android.util.Log.e(TAG, "set needControlAE-Service is not available");
        }
        return  success;
    }

    public boolean setScanOption(ScanOptionType scanOptionType, int scanOptionValue, Map<Integer, String> scanOptionExt)
    {
        boolean success = false;
        if (!mServiceDisconnected) {
            try {
                ((IBarcodeService)mService).setScanOption(scanOptionType.getVal(), scanOptionValue, scanOptionExt);
                success = true;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "setScanOption failed", e);
            }
        } else {
            android.util.Log.e(TAG, "setScanOption-Service is not available");
        }
        return success;
    }

    public int getScanOption(ScanOptionType scanOptionType)
    {
        // -1 marks a failed call or an unavailable service, so it cannot be told apart from an
        // option whose real value is -1.
        int scanOptionValue = -1;
        if (!mServiceDisconnected) {
            try {
                scanOptionValue = ((IBarcodeService)mService).getScanOption(scanOptionType.getVal());
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "getScanOption failed", e);
            }
        } else {
            android.util.Log.e(TAG, "getScanOption-Service is not available");
        }
        return scanOptionValue;
    }

    public Map<Integer, String> getScanOptionExt(ScanOptionType scanOptionType)
    {
        // Stays null on failure; otherwise it holds the map the service returns for that option
        // type.
        Map<Integer, String> result = null;
        if (!mServiceDisconnected) {
            try {
                result = ((IBarcodeService)mService).getScanOptionExt(scanOptionType.getVal());
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "getScanOptionExt failed", e);
            }
        } else {
            android.util.Log.e(TAG, "getScanOptionExt-Service is not available");
        }
        return result;
    }

    public boolean getIsDiagMode()
    {
        boolean isDiagMode = false;
        if (!mServiceDisconnected) {
            try {
                // DiagMode is decoded like the other on-off options, where only 1 gives true.
                isDiagMode = ((IBarcodeService)mService).getScanOption(ScanOptionType.DiagMode.getVal()) == 1 ? true : false;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "get isDiagMode failed", e);
            }
        } else {
            android.util.Log.e(TAG, "get isDiagMode-Service is not available");
        }
        return isDiagMode;
    }

    public boolean setIsDiagMode(boolean isDiagMode)
    {

        boolean success = false;
        // Writes 1 for true and 0 for false with no extension map.
        if (!mServiceDisconnected) {
            try {
                ((IBarcodeService)mService).setScanOption(ScanOptionType.DiagMode.getVal(), isDiagMode ? 1 : 0, null);
                success = true;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "set setIsDiagMode failed", e);
            }
        } else {
            android.util.Log.e(TAG, "set setIsDiagMode-Service is not available");
        }
        return success;
    }

    public  boolean aimerOn()
    {
        boolean console = false;
        if (!mServiceDisconnected) {
            try {
                // Holds the aimer option; a returned 1 gives true and anything else, including a
                // failure, gives false.
                console = ((IBarcodeService)mService).getScanOption(ScanOptionType.Aimer.getVal()) == 1 ? true : false;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "get aimerOn failed", e);
            }
        } else {
            android.util.Log.e(TAG, "aimerOn()-Service is not available");
        }
        return console;
    }
    public  boolean setAimerOn(boolean aimerOn)
    {
        boolean success = false;
        if (!mServiceDisconnected) {
            try {
                ((IBarcodeService)mService).setScanOption(ScanOptionType.Aimer.getVal(), aimerOn ? 1 : 0, null);
                success = true;
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "setAimerOn failed", e);
            }
        } else {
            android.util.Log.e(TAG, "setAimerOn-Service is not available");
        }
        return success;
    }


    public int getSymbologySetting(String symbologyName, int param)
    {
        // -1 is returned when the call fails or the service is flagged as disconnected, just as in
        // getScanOption.
        int result = -1;
        if (!mServiceDisconnected) {
            try {
                result = ((IBarcodeService)mService).getSymbologySetting(symbologyName, param);
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "getSymbologySetting failed", e);
            }
        } else {
            android.util.Log.e(TAG, "getSymbologySetting - Service is not available");
        }
        return result;
    }

    public boolean setSymbologySetting(String symbologyName, int param, int value)
    {
        boolean ok = false;
        if (!mServiceDisconnected) {
            try {
                // Unlike the other setters, the result comes from the service itself, so false can
                // mean either that the service refused or that the call failed.
                ok = ((IBarcodeService)mService).setSymbologySetting(symbologyName, param, value);
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "setSymbologySetting failed", e);
            }
        } else {
            android.util.Log.e(TAG, "setSymbologySetting - Service is not available");
        }
        return ok;
    }

    public SymbologySettingData[] getAllSymbologySettings()
    {
        // Stays null on failure, otherwise it holds the array the service returns, so callers must
        // check for null before iterating.
        SymbologySettingData[] allVals = null;
        if (!mServiceDisconnected) {
            try {
                allVals = ((IBarcodeService)mService).getAllSymbologySettings();
            } catch (RemoteException e) {
                android.util.Log.e(TAG, "getAllSymbologySettings failed", e);
            }
        } else {
            android.util.Log.e(TAG, "getAllSymbologySettings - Service is not available");
        }
        return allVals;
    }

}

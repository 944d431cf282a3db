package com.quatevia.barcodecore;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Client for ILicenseService. activate blocks on the service, so callers run it off the UI thread;
 * it reports false when the service is not bound or the call fails.
 */
public final class LicenseEngine extends BaseEngine<ILicenseService> {
    private static final String TAG = "LicenseEngine";
    private static final String SERVICE_ACTION = "com.quatevia.barcodecore.ILicenseService";

    public LicenseEngine(Context ctx, OnEngineStatusChangeListener listener) {
        super(ctx, listener);
    }

    @Override
    protected String getServiceAction() {
        return SERVICE_ACTION;
    }

    @Override
    protected ILicenseService binderAsInterface(IBinder service) {
        return ILicenseService.Stub.asInterface(service);
    }

    public boolean activate(String code) {
        if (!isEngineReady()) {
            Log.e(TAG, "activate: engine not ready");
            return false;
        }
        try {
            return mService.activate(code);
        } catch (RemoteException e) {
            Log.e(TAG, "activate failed", e);
            return false;
        }
    }
}

/*
 * Holds the client side of a connection to a service in the barcode service package, generic over
 * the binder interface that a subclass converts the IBinder into. Subclasses supply the intent
 * action and that conversion. initialize first starts the service and then binds to it with the
 * same explicit intent. The ServiceConnection callbacks store the interface in mService, keep the
 * mServiceDisconnected flag, and report Connected or Disconnected to the optional listener.
 * release unbinds and clears the same state.
 */
package com.quatevia.barcodecore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

public abstract class BaseEngine<T extends IInterface> {
    public interface OnEngineStatusChangeListener
    {
        public void onEngineStatusChanged(EngineStatus engineStatus);
    }
    private static final String TAG = "BaseEngine";
    protected static final String kBarcodeServicePackage = "com.quatevia.barcodeservice";
    public enum EngineStatus
    {
        Disconnected(0),
        Connected(1);

        private int mVal;
        private EngineStatus(int val) {
            mVal = val;
        }
        public int getVal() {
            return mVal;
        }
    }

    protected Context mCtx;
    protected OnEngineStatusChangeListener mListener;
    protected T mService;
    /**
     * Starts false, so before the first onServiceConnected only the still-null mService keeps
     * isEngineReady false.
     */
    protected boolean mServiceDisconnected = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "onServiceConnected");
            mService = BaseEngine.this.binderAsInterface(service);
            if (mService  == null) {
                Log.e(TAG, "Failed to bind  service");
            }
            try {
                // Delays the Connected event by 100 ms on the thread that delivers the callback.
                // Connected is reported even when the conversion returned null, and in that case
                // isEngineReady still returns false.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mServiceDisconnected = false;
            if (mListener != null) {
                mListener.onEngineStatusChanged(EngineStatus.Connected);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected()");
            // The listener runs before the flag is set and mService is cleared, so isEngineReady
            // can still return true inside this callback.
            if (mListener != null) {
                mListener.onEngineStatusChanged(EngineStatus.Disconnected);
            }
            mServiceDisconnected = true;
            mService  = null;
        }
    };

    protected abstract String getServiceAction();
    protected abstract T binderAsInterface(IBinder service);

    public BaseEngine(Context ctx, OnEngineStatusChangeListener listener)
    {
        mCtx = ctx;
        mListener = listener;
    }

    public void initialize()
    {
        // The service is started as well as bound, so unbinding in release does not by itself stop
        // it.
        startBarcodeService();
        bindBarcodeService();
    }

    public boolean isEngineReady()
    {
        return !mServiceDisconnected && mService != null;
    }


    private void startBarcodeService()
    {
        Intent serviceIntent = new Intent();
        String serviceAction = getServiceAction();
        serviceIntent.setAction(serviceAction);
        serviceIntent.setPackage(kBarcodeServicePackage);
        mCtx.startService(serviceIntent);
    }

    private void bindBarcodeService()
    {
        Intent serviceIntent = new Intent();
        String serviceAction = getServiceAction();
        serviceIntent.setAction(serviceAction);
        serviceIntent.setPackage(kBarcodeServicePackage);
        mCtx.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void release()
    {
        if (mCtx == null || mServiceConnection == null) {
            if (mCtx == null) {
                Log.w(TAG, "mCtx is null");
            } else if (mServiceConnection == null) {
                Log.w(TAG, "mSerConn is null");
            }
        } else {
            // unbindService does not trigger onServiceDisconnected, so the state is cleared here
            // directly. A second release on the same connection makes unbindService throw
            // IllegalArgumentException.
            mCtx.unbindService(mServiceConnection);
            mServiceDisconnected = true;
            mService = null;
        }

        Log.i(TAG, "released");
    }

}

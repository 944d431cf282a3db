package com.quatevia.barcodeservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatevia.barcodecore.ILicenseService;

/**
 * Stand-in for the licence service of the barcode service app (package
 * com.quatevia.barcodeservice, action com.quatevia.barcodecore.ILicenseService), not the real
 * thing. It refuses every activation code: no key is accepted, the licence stays in force.
 */
public class LicenseService extends Service {

    private final ILicenseService.Stub binder = new ILicenseService.Stub() {
        @Override
        public boolean activate(String code) {
            return false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

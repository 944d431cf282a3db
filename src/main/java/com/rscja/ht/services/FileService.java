package com.rscja.ht.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service of the file functions; it holds no work of its own and is stopped when the
 * app exits.
 */
public class FileService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

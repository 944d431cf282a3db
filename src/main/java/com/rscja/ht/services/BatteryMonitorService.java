/*
 * Runs in the background, logging battery state to a text file on external storage and showing an
 * ongoing notification while active. onStart reads the sampling interval and registers three
 * receivers once. Battery changes build a status line, screen on/off updates the suffix kept in
 * screenState, and shutdown writes a marker line. Every line goes through writeLog, which appends
 * to a file named from the date taken in onCreate. onDestroy logs a final line, removes the
 * notification and unregisters whichever receivers are still non-null.
 */
package com.rscja.ht.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class BatteryMonitorService extends Service {

	private String fileName;
	private PendingIntent pendingIntent;
	private Notification notification;
	private NotificationManager notificationManager;
	private com.rscja.ht.AppContext appContext;
	/**
	 * Seconds between logged battery updates; -1 logs every broadcast.
	 */
	private int interval = -1;
	private boolean receiversRegistered = false;
	/**
	 * Set at construction, so with an interval set, broadcasts inside that first window after the
	 * service object is made are skipped too.
	 */
	private long lastUpdateTime = System.currentTimeMillis();
	private String screenState = "-screen is on";
	private int level = 0, backupLevel = 0, voltage = 0, temperature = 0;
	private String batteryInfo = "";

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (interval != -1) {
				// With interval 60, events less than 60000 ms after the last logged one return
				// early; the timestamp only advances when a line is logged.
				if ((System.currentTimeMillis() - lastUpdateTime) < interval * 1000) {
					return;
				} else {
					lastUpdateTime = System.currentTimeMillis();
				}
			}
			level = intent.getIntExtra("level", 0);
			backupLevel = intent.getIntExtra("level_backup", 0);
			batteryInfo = "main:" + level + "%";
			int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			// Adds the low-battery tag when not charging and at or below 15%: level 12 while
			// discharging gives "main:12%  low battery  " before the voltage.
			if (status != BatteryManager.BATTERY_STATUS_CHARGING && level <= 15) {
				batteryInfo += "  low battery  ";
			}

			voltage = intent.getIntExtra("voltage", 0);
			temperature = intent.getIntExtra("temperature", 0);
			int current = intent.getIntExtra("current", -1);
			batteryInfo += " " + voltage + "mV";
			if (current != -1)
				batteryInfo += " current:" + current + " ";

			// From KITKAT the second battery is detected by the present_2nd flag; older versions
			// treat a nonzero backup level as present.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				boolean present = intent.getBooleanExtra("present_2nd", false);
				if (present) {
					current = intent.getIntExtra("current_backup", -1);
					batteryInfo += " extra:" + backupLevel + "%";
					if (current != -1)
						batteryInfo += " current:" + current + " ";
				}
			} else {
				if (backupLevel != 0) {
					current = intent.getIntExtra("current_backup", -1);
					batteryInfo += " extra:" + backupLevel + "%";
					if (current != -1)
						batteryInfo += " current:" + current + " ";

				}
			}
			writeLog(batteryInfo);
		}
	};

	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				Log.d("BatteryMonitorService", "-----------------screen is on...");
				screenState = "-screen is on";
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Log.d("BatteryMonitorService", "----------------- screen is off...");
				screenState = "-screen is off";
			}
		}
	};
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SHUTDOWN.equals(action)) {
				writeLog("Handset shutdown");
				Log.d("BatteryMonitorService", ".........Handset shutdown.........");
			}
		}
	};

	private void showNotification() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notification = new Notification();
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.icon = R.drawable.icon_notify;
		} else {
			notification.icon = R.drawable.ic_launcher;
		}

		notification.tickerText = this.getString(R.string.battery_msg_background_monitoring);

		Intent intent = new Intent(this, com.rscja.ht.ui.BatteryMonitorActivity.class);
		intent.putExtra("pendingIntent", true);
		// A service has no activity task, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
		// keeping the old ones.
		pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(this.getString(R.string.battery_msg_background_monitoring));
		builder.setContentText(this.getString(R.string.battery_msg_runing));
		builder.setContentIntent(pendingIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.icon_notify);
		} else {
			builder.setSmallIcon(R.drawable.ic_launcher);
		}
		builder.setTicker(this.getString(R.string.battery_msg_background_monitoring));
		Notification notify = builder.getNotification();
		// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user; the id 2 below
		// must match the one in cancelNotification.
		notify.flags = Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(2, notify);
	}
	private void cancelNotification() {
		// The manager is fetched here when showNotification never ran, for example when onStart
		// returned early.
		if(notificationManager==null){
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		notificationManager.cancel(2);
	}

	public void writeLog(String txt) {
		// An empty fileName means onCreate returned without an application, so nothing is written.
		if (StringUtils.isEmpty((CharSequence) fileName) || StringUtils.isEmpty((CharSequence) txt))
			return;

		if (!FileUtils.isSdCardMounted())
			return;

		String path = AppConfig.handsetDir + "/BatteryMonitor/";
		if (!FileUtils.fileExists(path)) {
			FileUtils.createDirectory(path);
		}

		File f = new File(path + fileName);
		FileWriter fw = null;
		boolean isCreated = false;
		try {
			if (!f.exists()) {
				f.createNewFile();
				isCreated = true;
			}

			// Opened in append mode, so earlier lines in the file are kept.
			fw = new FileWriter(f, true);

			// a new log file starts with the device serial
			if (isCreated) {
				fw.append("\n******" + appContext.getSerial() + "******\n");
			}
			// Each line is the text, then " -- ", the formatted time, and the current screen state
			// suffix.
			fw.append(txt + " -- " + StringUtils.formatTime(System.currentTimeMillis()) + screenState + "\n");
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Write errors are only printed. The writer is closed here whether or not the append
			// worked, and failures on close are ignored.
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ex1) {
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("BatteryMonitorService", "onCreate");
		Application app = this.getApplication();
		if (app == null) {
			// The receivers are nulled so that onDestroy skips unregistering them.
			batteryReceiver = null;
			screenReceiver = null;
			shutdownReceiver = null;
			Log.i("BatteryMonitorService", "application==null");
			return;
		}
		appContext = (com.rscja.ht.AppContext) app;
		fileName = StringUtils.getDateString() + ".txt";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("BatteryMonitorService", "BatteryMonitorService Destroy");
		writeLog("BatteryMonitorService Destroy");
		cancelNotification();
		if(batteryReceiver!=null)
			unregisterReceiver(batteryReceiver);
		if(shutdownReceiver!=null)
			unregisterReceiver(shutdownReceiver);
		if(screenReceiver!=null)
			unregisterReceiver(screenReceiver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("BatteryMonitorService", "onStart");
		// A null intent can arrive when the system restarts the service; the receivers are then
		// dropped and none is registered.
		if (intent == null) {
			Log.i("BatteryMonitorService", "intent==null");
			batteryReceiver = null;
			screenReceiver = null;
			shutdownReceiver = null;
			return;
		}

		// Read on every start, so a later startService call can change the interval while the
		// receivers stay registered.
		interval = intent.getIntExtra("between", -1);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		// The flag stops repeated starts from registering the same receivers again. The battery
		// receiver gets the current sticky ACTION_BATTERY_CHANGED intent right after it is
		// registered.
		if (!receiversRegistered) {
			receiversRegistered = true;
			// Screen on/off broadcasts reach only receivers registered at runtime, as here.
			registerReceiver(screenReceiver, filter);
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
		}
		showNotification();
	}
}

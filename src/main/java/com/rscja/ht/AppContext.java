package com.rscja.ht;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rscja.ht.util.NetworkUtil;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

import java.util.List;
import java.util.UUID;

/**
 * The application: settings (kept by AppConfig's properties file), the 1 = success / 2 = failure
 * sound, device identity, and the results the automatic network test passes between screens.
 */
public class AppContext extends Application {

	/** Results of the automatic network test (ping, download, upload), read by AutoRunNetworkActivity. */
	public boolean pingOk, downloadOk, uploadOk, autoRun;
	public String pingText = "", downloadText = "", uploadText = "", failMessage = "";

	@Override
	public void onCreate() {
		super.onCreate();
		SoundUtils.loadSounds(this);
		Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(200);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/** 1 = success, 2 = failure (SoundUtils.BARCODE_BEEP / SERROR). */
	public static void playSound(int id) {
		SoundUtils.playSound(id);
	}

	public String readSetting(String key) {
		return AppConfig.getInstance(this).getProperty(key);
	}

	public void saveSetting(String key, String value) {
		AppConfig.getInstance(this).setProperty(key, value);
	}

	public boolean isCbEnabled() {
		return "1".equals(readSetting("cbFlag"));
	}

	public void saveCbFlag(boolean enabled) {
		saveSetting("cbFlag", enabled ? "1" : "0");
	}

	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info == null) {
			info = new PackageInfo();
		}
		return info;
	}

	/** An id made on first use and kept in the settings. */
	public String getUniqueId() {
		String uniqueId = readSetting("APP_UNIQUEID");
		if (StringUtils.isEmpty(uniqueId)) {
			uniqueId = UUID.randomUUID().toString();
			saveSetting("APP_UNIQUEID", uniqueId);
		}
		return uniqueId;
	}

	@SuppressWarnings("deprecation")
	public String getSerial() {
		return Build.SERIAL;
	}

	/**
	 * The IMEI of the first slot; when outSecondImei has room, its first element gets the second
	 * slot's IMEI ("" if none).
	 */
	@SuppressWarnings("deprecation")
	public String getImei(String[] outSecondImei) {
		String imei = null;
		String second = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			if (outSecondImei != null && outSecondImei.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				second = tm.getDeviceId(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (outSecondImei != null && outSecondImei.length > 0) {
			outSecondImei[0] = second == null ? "" : second;
		}
		return imei;
	}

	/** The Wi-Fi MAC address, or "NULL" when there is none. */
	public String getMac() {
		String mac = null;
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		}
		return mac == null ? "NULL" : mac;
	}

	/** True on a 2G connection, where the network tests allow more time. */
	public boolean isSlowNetwork() {
		return "2G".equals(NetworkUtil.getNetworkType(this));
	}
}

/*
 * Keeps application settings in two stores: SharedPreferences files (a shared "config" file plus
 * one file per flag for "2D", "R2000" and "UnitedStatesStandard") and a Properties file named
 * "config" inside the app-private "config" directory. A process-wide singleton holds the Context
 * from the first getInstance call, and every instance method reads or writes through it. Static
 * helpers uppercase the model name from AppContext and match substrings to decide which key codes
 * count as scan keys and which device family applies. Server addresses are chosen from the stored
 * "area" int, and a stored "server" property can override them.
 */
package com.rscja.ht;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 应用程序配置信息存储类
 */
public class AppConfig {
	
	/**
	 * Each path starts at the external storage root and ends with a separator, so callers append a
	 * file name directly; barcodeDir and crashDir sit under handsetDir.
	 */
	public static final String parkingDir = Environment.getExternalStorageDirectory() +File.separator+ "Parking"+File.separator;
	public static final String handsetDir =  Environment.getExternalStorageDirectory() +File.separator+ "handset"+ File.separator;
	public static final String barcodeDir = handsetDir +  "Barcode2D" + File.separator;
	public static final String crashDir = AppConfig.handsetDir+"Crash" + File.separator;
	public static  String serverHost = "192.168.1.1";
	public static  int serverPort = 8080;
	private static boolean enabled = false;
	
	private static String TAG = "AppConfig";
	private static AppConfig instance;
	private Context context;
	
	private AppConfig(){}
	
	/**
	 * Only the first call creates the instance and keeps its context; later calls return that same
	 * instance and ignore their argument.
	 */
	public static AppConfig getInstance(Context context){
		if(instance == null){
			instance = new AppConfig();
			instance.context = context;
		}		
		return instance;
	}
	public static String getModel(){
		return AppContext.getModel();
	}
	/**
	 * Overwrites the whole file with the given set, so callers must pass every key (setProperty
	 * loads the file first); any exception is printed and swallowed.
	 */
	private void saveProperties(Properties props){
		FileOutputStream fos = null;
		try {
			File dirConf = context.getDir("config", Context.MODE_PRIVATE);
			File conf = new File(dirConf, "config");
			Log.i(TAG, "*********setProps() exists="+conf.exists());
			fos = new FileOutputStream(conf);
			props.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {} 
		}
	}
	
	// 各机型扫描键的键值
	public static boolean isScanKey(int keyCode){
		Log.e(TAG,"isScanKey="+keyCode);
		// These two codes return true before any model check, so the model branches below can only
		// add codes, never remove them.
		if(139 == keyCode || 280 == keyCode){
			return true;
		}
		// H100 C66
		if(getUpperModel().contains("H100") || getUpperModel().contains("C66")){
			// For the first pair of model substrings, six codes are accepted; for example, 277
			// returns true there but falls through to false on models matching neither pair.
			return 277 == keyCode || 278 == keyCode 
					|| 279 == keyCode || 280 == keyCode 
					|| 291 == keyCode || 293 == keyCode;
		}
		
		// P80 C7
		if(getUpperModel().contains("P80") || getUpperModel().contains("C7")){
			// Second pair of models: besides the two common codes, 293 is accepted only when the
			// model also contains "6763"; without it, 293 returns false here even though the
			// default branch below would accept it.
			if(280 == keyCode || 139 == keyCode){
				return true;
			}else if(getUpperModel().contains("6763")){
				return 293 == keyCode; 
			}
			return false;
		}
		return 139 == keyCode || 280 == keyCode || 293 == keyCode;
	}

	/**
	 * Uppercasing makes every substring match above case-insensitive.
	 */
	public  static String getUpperModel(){
		return getModel().toUpperCase();
	}
	
	public static boolean isP80Family(){
		return getUpperModel().contains("P80") || getUpperModel().contains("A8") || getUpperModel().equals("CWJ600");
	}

	public static boolean isC66(){
		return getUpperModel().contains("C66");
	}
	
	public static boolean isFlagEnabled() {
		return enabled;
	}
	
	private SharedPreferences getPrefs() {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
	private SharedPreferences.Editor getPrefsEditor() {
		return getPrefs().edit();
	}
	/**
	 * A missing key yields an empty string, not null.
	 */
	public String getString(String key) {
		return getPrefs().getString(key, "");
	}
	
	public void setString(String key, String value) {		
		SharedPreferences.Editor e = getPrefsEditor();
		e.putString(key, value);
		// commit() writes synchronously; this setter drops its result, while setInt and setBoolean
		// return it.
		e.commit();
	}
	public void set2DEnabled(boolean enabled){
		// Each flag lives in its own preferences file named after its key; is2DEnabled reads the
		// same file and key, defaulting to false.
		SharedPreferences.Editor e = context.getSharedPreferences("2D", Context.MODE_PRIVATE).edit();
		e.putBoolean("2D", enabled);
		e.commit();
	}
	public boolean setInt(String key, int value) {
		SharedPreferences.Editor e = getPrefsEditor();
		e.putInt(key, value);
		return e.commit();
	}
	public boolean setBoolean(String key, boolean value) {
		SharedPreferences.Editor e = getPrefsEditor();
		e.putBoolean(key, value);
		return e.commit();
	}
	public int getInt(String key, int defaultValue) {
		return getPrefs().getInt(key, defaultValue);
	}
	public String getProperty(String key)
	{
		// Returns null when the key is absent, including when the file is missing, since
		// loadProperties then returns an empty set.
		String res = null;
		Properties props = loadProperties();
		if(props!=null){
			res = props.getProperty(key);
		}
		return res;
	}
	
	public void setProperty(String key,String value)
	{
		Log.i("MY", "AppConfig.set "+value);
		// Read-modify-write: the whole file is loaded, one key is set and everything is rewritten,
		// so other keys survive.
		Properties props = loadProperties();
		props.setProperty(key, value);
		saveProperties(props);
	}
	
	public void setR2000Enabled(boolean enabled){
		SharedPreferences.Editor e = context.getSharedPreferences("R2000", Context.MODE_PRIVATE).edit();
		e.putBoolean("R2000", enabled);
		e.commit();
	}
	
	public boolean getBoolean(String key, boolean defaultValue){
		return getPrefs().getBoolean(key, defaultValue);
	}
	
	public void setUnitedStatesStandard(boolean enabled){
		SharedPreferences.Editor e = context.getSharedPreferences("UnitedStatesStandard", Context.MODE_PRIVATE).edit();
		e.putBoolean("UnitedStatesStandard", enabled);
		e.commit();
	}
	
	public String getServerAddress() {
		// Area 0 and area 1 map to fixed addresses; any other stored value, such as 5, falls back
		// to the area-0 address.
		if(getInt("area", 0) == 0){
			Log.e(TAG, "192.168.100.1");
			return "192.168.100.1";
		}else if(getInt("area", 0) == 1){
			Log.e(TAG, "10.10.0.1");
			return "10.10.0.1";
		}
		
		return "192.168.100.1";
	}
	
	public String getServerEndpoint(){
		if(getInt("area", 0) == 0){
			// Same area mapping as getServerAddress, but each fixed host:port goes through
			// getServer, so a stored "server" property replaces it for every area.
			return getServer("192.168.100.16:9099");
		}else if(getInt("area", 0) == 1){
			return getServer("203.0.113.10:9099");
		}
		
		return getServer("192.168.100.16:9099");
	}

	/**
	 * The setting "server" (host:port), when stored, stands for every fixed server address of the
	 * network screens (test server, service page); otherwise the fixed address is used.
	 */
	public String getServer(String fixedAddress) {
		String server = getProperty("server");
		// An empty stored value counts as unset.
		return server == null || server.isEmpty() ? fixedAddress : server;
	}
	public Properties loadProperties()
	{
		// A missing or unreadable file is printed and leaves the set empty; the method never
		// returns null.
		Properties props=new Properties(); 
		FileInputStream fis = null;
		try
		{
			File dirConf = context.getDir("config", Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath()+File.separator+"config");
			props.load(fis);	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				fis.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return props;
	}
	
	public boolean is2DEnabled() {
		return context.getSharedPreferences("2D", Context.MODE_PRIVATE).getBoolean("2D", false);
	}
	public boolean isR2000Enabled(){
		return context.getSharedPreferences("R2000", Context.MODE_PRIVATE).getBoolean("R2000", false);
	}
	
	public boolean isUnitedStatesStandard(){
		return context.getSharedPreferences("UnitedStatesStandard", Context.MODE_PRIVATE).getBoolean("UnitedStatesStandard", false);
	}
}

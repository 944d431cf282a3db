/*
 * Plays two roles: an Exception wrapper tagged with a byte type (1 for unknown-host or connect
 * failures, 2 for other socket errors, 3 for a bare code, 4 for anything else) that writes its
 * cause to the error log when built, and the process's uncaught-exception handler. On a crash,
 * uncaughtException asks handleCrash to build a report and show a dialog on a new looper thread.
 * If that is not possible, it hands off to the previously installed default handler. Either way it
 * then waits two seconds and restartApplication schedules MainActivity to relaunch before killing
 * the process.
 */
package com.rscja.ht;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.rscja.ht.services.BatteryMonitorService;
import com.rscja.ht.ui.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * errorType and errorCode are set only by the three-argument constructor; the handler instance
 * built by the no-argument constructor leaves both at zero.
 */
public class AppException extends Exception implements Thread.UncaughtExceptionHandler
{
	private byte errorType;
	private int errorCode;
	
	/**
	 * Logging happens at construction, so merely creating a wrapped exception stops the battery
	 * service and appends to errorlog.txt, even if it is never thrown.
	 */
	private AppException(byte type, int code,Exception excp) {
		super(excp);
		this.errorType = type;
		this.errorCode = code;
		this.writeErrorLog(excp);
	}
		
	public static AppException forCode(int errorCode){
		return new AppException((byte) 3, errorCode, null);
	}
	public static AppException fromGeneric(Exception e){
		return new AppException((byte) 4, 0, e);
	}
	public static AppException fromSocket(Exception e){
		return new AppException((byte) 2, 0, e);
	}
	public static AppException fromException(Exception e) {
		// Order matters: ConnectException is a subclass of SocketException, so testing
		// SocketException first would turn connect failures into type 2.
		if(e instanceof UnknownHostException ||
				e instanceof ConnectException){
			return new AppException((byte) 1, 0, e);		
        }
    	else if(e instanceof SocketException){
    		return fromSocket(e);
        }
        return fromGeneric(e);
	}
	
	private String buildErrorReport(Context context,Throwable throwable){
		// The application context must be an AppContext or this cast throws; the report lists
		// version name and code, OS release, device model, the message, then one line per stack
		// frame of this throwable only.
		AppContext ac=(AppContext)context.getApplicationContext();
		PackageInfo pi=ac.getPackageInfo();
		StringBuffer sb = new StringBuffer();
		sb.append("Version: ");
		sb.append(pi.versionName);
		sb.append("(");
		sb.append(pi.versionCode);
		sb.append(")\n");
		sb.append("Android: ");
		sb.append(android.os.Build.VERSION.RELEASE);
		sb.append("(");
		sb.append(android.os.Build.MODEL);
		sb.append(")\n");
		sb.append("Exception: ");
		sb.append(throwable.getMessage());
		sb.append("\n");
		
		StackTraceElement[] trace = throwable.getStackTrace();
		for(int i=0;i<trace.length;i++)
			sb.append(trace[i].toString()+"\n");
		
		return sb.toString();
	}
	
	private void restartApplication(){
		Log.e("AppException","restartApplication");
		final AppManager appM = AppManager.getInstance();
		Context context=appM.currentActivity();
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, MainActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending restart; the alarm fires one second
		// later, after finishAllActivities and killProcess have ended this process, and relaunches
		// MainActivity.
		PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
		appM.finishAllActivities();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	//处理handle异常
	private boolean handleCrash(Throwable throwable){
		// Returning false for a null throwable or when no activity is current makes
		// uncaughtException fall back to the previous handler.
		if (throwable == null) return false;

		final AppManager appM = AppManager.getInstance();
		final Context context=appM.currentActivity();
		if (context==null)
			return false;
		final String errorReport =buildErrorReport(context,throwable);
		new Thread(){
			@Override
			public void run() {
				// prepare() gives this new thread a message queue so the AlertDialog built in
				// showErrorDialog can run; loop() then blocks the thread for as long as it lives.
				Looper.prepare();
				//记录错误报告到本地
				AppException.this.writeErrorLog(new Exception(throwable));
				UIHelper.showErrorDialog(context, errorReport);
				Looper.loop();
			}
		}.start();
		return true;
	}
	
	//将错误信息写到本地
	public void writeErrorLog(Exception ex) {
		// Before writing, the current activity is used to cancel the notification with id 2 and
		// stop BatteryMonitorService; that step is skipped when no activity is current.
		Context ctx=AppManager.getInstance().currentActivity();
		if(ctx!=null){
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(2);
			Intent it=new Intent(ctx,BatteryMonitorService.class);
			ctx.stopService(it);
		}
		PrintWriter writer = null;
		FileWriter fw = null;

		String fileName = "";
		try {
			// Logging happens only when external storage is mounted; otherwise no file name is set
			// and the method returns early.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				fileName = AppConfig.handsetDir +"Log" + File.separator;
	
				File dirs = new File(fileName);
				if (!dirs.exists()) 
					dirs.mkdirs();
				fileName = fileName+"errorlog.txt";
			}
			if (fileName == "") return;
	
			File f = new File(fileName);

			if (!f.exists()) {
				f.createNewFile();
			}
			// Append mode: each entry adds a dated separator line and the stack trace to the same
			// file.
			fw = new FileWriter(f, true);
			writer = new PrintWriter(fw);
			writer.println("\n--------------------" + (new Date()) + "---------------------\n");
			ex.printStackTrace(writer);
			writer.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) { }
			}
		}
	}
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	private AppException(){
         // The handler in place when this instance is built is kept, so it must be constructed
         // before being installed, or it would capture itself.
         defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

	/** The crash handler, made around the current default handler; AppContext installs it. */
	public static AppException getAppExceptionHandler(){
		return new AppException();
	}
 
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // When handleCrash succeeds, the previous handler is not called; the two-second sleep lets
        // the dialog thread log and show its dialog before the restart kills the process.
        if (!handleCrash(ex) && defaultHandler != null ) {
         defaultHandler.uncaughtException(thread, ex);
         Log.e("AppException","uncaughtException 1");
         }
 
         try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        	Log.e("AppException", "error : ", e);
         }
        restartApplication();
    }

}

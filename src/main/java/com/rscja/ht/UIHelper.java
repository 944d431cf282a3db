/*
 * Static helpers shared by the screens: dp-to-pixel conversion, one reused Toast with a custom
 * top-aligned layout, activity launchers, a double back-press exit, and a hidden settings entry
 * reached by repeated clicks. State lives in static fields (the toast, the last back-press time,
 * the click counters) shared by every caller in the process. handleBackPress and showAppSettings
 * cast their context to MainActivity, so they work only when called with it.
 */
package com.rscja.ht;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.LedLight;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.services.BatteryMonitorService;
import com.rscja.ht.services.FileService;
import com.rscja.ht.ui.GlobalSetActivity;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.ui.LightAndPSensorActivity;
import com.rscja.ht.ui.MainActivity;
import com.rscja.ht.ui.PSAMUpgradeActivity;
import com.rscja.ht.ui.RFIDUpgradeActivity;
import com.rscja.ht.ui.RebootActivity;
import com.rscja.ht.ui.ToServicePageActivity;
import com.rscja.ht.ui.UHFUpgradeActivity;
import com.rscja.ht.ui.VolumActivity;
import com.rscja.ht.util.SoundUtils;

public class UIHelper {
	
	/**
	 * Created once from the first caller's context and reused, so each new message replaces the
	 * text on screen instead of stacking toasts.
	 */
	private static Toast toast;
	private static long lastToastTime;
	 
	// dip转换px
	public static int dipToPx(Context context, float dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
		// + 0.5 = 5.0, so 5 px.
		return (int) (dip * scale + 0.5f);
	}

	public static Toast getToast()
	{
		return toast;
	}

	public static void showDialog(final Activity a,int title,String msg,int icon){
		SoundUtils.showDialog(a, title, msg, icon);
	}
	
	public static void startFileManager(Context context){
		Intent intent = new Intent(context,FileManagerActivity.class);
		context.startActivity(intent); 
	}

	public static void showToast(Context paramContext, int paramInt){
		// Duration 1 is Toast.LENGTH_LONG; showToastMessage passes 0, which is LENGTH_SHORT.
		showToastInternal(paramContext, paramContext.getString(paramInt), 1);
	}

	public static void showFormattedToast(Context paramContext, int paramInt,String paramString){
		showToastInternal(paramContext, paramContext.getString(paramInt) + paramString, 1);
	}

	public static void showToastMessage(Context paramContext, String paramString){
		showToastInternal(paramContext, paramString, 0);
		Log.i("UIHelper","ToastMessage() msg="+paramString);
	}
	
	public static void showToastWithDuration(Context paramContext, String paramString,int duration){
		showToastInternal(paramContext, paramString, duration);
	}


	
	public static void startMainActivity(Context paramContext){
		paramContext.startActivity(new Intent(paramContext, MainActivity.class));
	}

	public static void handleBackPress(Context paramContext, String paramString){
		// First press shows the message and stamps the time; a second press within 2000 ms exits.
		// A press at t=0 shows the toast, one at t=1500 exits, and one at t=2500 would only show
		// the toast again.
		if (System.currentTimeMillis() - lastToastTime > 2000L){
			showToastMessage(paramContext, paramString);
			lastToastTime = System.currentTimeMillis();
		} else {
			// Before exiting: close the LED if MainActivity opened it, cancel notification 2, stop
			// both services, then let AppManager finish the app.
			if (((MainActivity)paramContext).ledOpened){
				LedLight.getInstance().close();
			}
			AppContext appContext= (AppContext)paramContext.getApplicationContext();
			NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(2);
			paramContext.stopService(new Intent(paramContext, BatteryMonitorService.class));
			appContext.stopService(new Intent(appContext,FileService.class));
			AppManager.getInstance().exitApp(paramContext);
		}
	}
	public static void showToastInternal(Context paramContext, String paramString, int paramInt){
		if (toast == null){
			// The placeholder text is always overwritten below; duration is reset on every call
			// because the toast is shared.
			toast = Toast.makeText(paramContext, "Toast", Toast.LENGTH_SHORT);
		}
		toast.setDuration(paramInt);
		// On the first call the default view has no custom TextView, so the custom layout is
		// inflated, stretched to the current activity's display width and pinned to the top; later
		// calls find it and only change the text.
		TextView localTextView = (TextView)toast.getView().findViewById(R.id.ivory_toast_text);
		if (localTextView == null){
			View localView = LayoutInflater.from(paramContext).inflate(R.layout.toast_view, null);
			localTextView = (TextView)localView.findViewById(R.id.ivory_toast_text);
			ViewGroup.LayoutParams localLayoutParams = localTextView.getLayoutParams();
			Activity activity=AppManager.getInstance().currentActivity();
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			localLayoutParams.width=point.x;
			localTextView.setLayoutParams(localLayoutParams);
			toast.setView(localView);
			toast.setGravity(Gravity.TOP, 0, dipToPx(paramContext, 0.0F) );
		}
		localTextView.setText(paramString);
		toast.show();
	}
	
	/*****************
	 * 跳转重启界面
	 * @param context
	 */
	public static void startRebootActivity(Context context){
		Intent intent = new Intent(context,RebootActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * 错误弹出框
	 * @param context
	 * @param errorMsg	错误信息
	 */
	public static void showErrorDialog(Context context,String errorMsg){
		// The crash handler calls this from its looper thread with the current activity as
		// context; the title and message come from string resources.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.app_error);
		builder.setMessage(R.string.app_error_message);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);//点击dialog周围不自动消失
		dialog.show();
	}
	
	public static void startRFIDUpgrade(Context context){
		Intent intent = new Intent(context,RFIDUpgradeActivity.class);	
		context.startActivity(intent); 
	}
	
	public static void startPSAMUpgrade(Context context){
		Intent intent = new Intent(context,PSAMUpgradeActivity.class);
		context.startActivity(intent);
	}
	
	public static void startUHFUpgrade(Context context){
		Intent intent = new Intent(context,UHFUpgradeActivity.class);
		context.startActivity(intent);
	}
	
	public static void startLightAndPSensor(Context context){
		Intent intent = new Intent(context,LightAndPSensorActivity.class);
		context.startActivity(intent);
	}
	
	public static void startVolume(Context context){
		Intent intent = new Intent(context,VolumActivity.class);
		context.startActivity(intent);
	}
	public static void startKeyTest(Context context){
		Intent intent = new Intent(context,KeyTestActivity.class);
		context.startActivity(intent);
	}
	public static void startToServicePage(Context context){
		Intent intent = new Intent(context,ToServicePageActivity.class);
		context.startActivity(intent);
	}
	public static void showAppSettings(Context context){ 
		Log.d("UIHelper","*********showAppSet()*********");
		// The "toMain" extra and request code 0 go to GlobalSetActivity; the context must be
		// MainActivity, and the screen slides in from the bottom.
		Intent intent = new Intent(context,GlobalSetActivity.class);
		intent.putExtra("toMain", true);
		MainActivity activity = ((MainActivity)context);
		activity.startActivityForResult(intent, 0);
		activity.overridePendingTransition(R.anim.bottom_in,0);
	}
	
	/**
	 * Click counter and start time of the current two-second window, shared across every caller.
	 */
	private static long setClickCount;
	private static long lastSetClickTime;
	/*****
	 * 点击事件,2秒内连续点击5次打开设置界面
	 * @param ctx
	 */
	public static void onSetClicked(Context ctx){
		Log.i("MY", "showSetCount="+setClickCount);
    	// The window is measured from the click that reset it, since the time is stamped only on
    	// reset. Click 1 resets the count to 0, clicks 2 to 4 raise it to 3, and click 5 finds 3 >
    	// 2 and opens settings, all within 2000 ms of click 1.
    	if(System.currentTimeMillis() - lastSetClickTime > 2000){
    		setClickCount = 0;
    		lastSetClickTime = System.currentTimeMillis();
    		
    	}else if(setClickCount > 2){
    		setClickCount = 0;
    		UIHelper.showAppSettings(ctx);
    	}else{
    		setClickCount++;
    	}
	}
}

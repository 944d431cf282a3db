/*
 * When boot completes, opens the reboot activity unless the stored "stop" property is missing,
 * empty or equal to "stop".
 */
package com.rscja.ht.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.ht.AppConfig;
import com.rscja.ht.UIHelper;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Log.i("BootReceiver", "Action:"+intent.getAction());
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
        	String isStop = AppConfig.getInstance(context).getProperty("stop");
        	Log.i("BootReceiver", "isStop:"+isStop);
        	// A value such as "start" launches the activity, while a null, empty or "stop" value
        	// leaves nothing started.
        	if(!TextUtils.isEmpty(isStop) && !"stop".equals(isStop)){
            	Log.i("BootReceiver", "start activity");
            	
            	UIHelper.startRebootActivity(context);
            	
        	}
        	
        }
    }
}

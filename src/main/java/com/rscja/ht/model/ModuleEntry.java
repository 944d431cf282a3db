/*
 * Describes one launchable feature of the app: its label, display order, visibility and the simple
 * name of the activity to start. launchActivity resolves that name to a class and starts it.
 * CaptureActivity gets special handling, because it needs a camera. ErDSoftActivity also gets
 * special handling: it switches to a newer variant on Android N and later, and otherwise refuses
 * to start while a state file reads 1.
 */
package com.rscja.ht.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.BaseActivity;
import com.rscja.ht.util.FileUtils;

import java.io.File;

public class ModuleEntry extends BaseModel {
	private String label; //功能名
	private int order; //显示顺序
	private boolean visible;
	/**
	 * Simple class name of the activity. launchActivity may rewrite it once on Android N and
	 * later.
	 */
	private String activityName; 
	
	public String getActivityName() {
		return activityName;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public ModuleEntry(String label, int order, String activityName, boolean visible) {
		super();
		this.label = label;
		this.order = order;
		this.activityName = activityName;
		this.visible = visible;
	}
	
	public void launchActivity(Context context) {
		// A null or empty name means the call does nothing.
		if (activityName != null && activityName.length() > 0) {
			try {
				Intent intent;
				if(activityName.equals("CaptureActivity"))
				{
					// The context must be a BaseActivity here. Its cameraChecker decides whether
					// the capture screen may open; if there is no camera, a toast is shown
					// instead.
					if (((BaseActivity)context).cameraChecker.hasCamera(context) == false) {
						UIHelper.showToast(context, R.string.camera_none);
						return;
					}
					
					intent = new Intent(context, Class.forName("com.rscja.zxing.client.android.CaptureActivity"));
				}
				else
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activityName.equals("ErDSoftActivity"))
					{
						// The new name is stored in the field, so this call and every later call
						// start the new variant and skip the state-file check below.
						activityName = "ErDSoftActivity_new";
					}
					
					if(activityName.equals("ErDSoftActivity"))
					{
						String path1 = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerState";
						Log.e("Module", "path=" + path1);
						// If the state file is missing, the launch goes ahead. Only content that
						// trims to exactly 1 blocks it.
						if(new File(path1).exists())
						{
							String state = FileUtils.readFile(path1).trim();
							if(state.equals("1")) //如果其他程序已经开启
							{
								Toast.makeText(context, context.getString(R.string.has_opened_in_keyboardemulator), Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}									
					
					// Other names resolve to classes in the ui subpackage of the app's package;
					// for example, Foo in package a.b becomes a.b.ui.Foo.
					intent = new Intent(context, Class.forName(context.getPackageName() + ".ui." + activityName));
				}
				
				context.startActivity(intent);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getLabel() {
		return label;
	}

	public int getOrder() {
		return order;
	}

	public boolean isVisible() {
		return visible;
	}


}

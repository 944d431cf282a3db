package com.rscja.ht;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The stack of open activities; the base activities add themselves on create and remove
 * themselves on destroy.
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** The most recently created activity still open, or null. */
	public Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	public void finishAllActivities() {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity != null) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	public void exitApp(Context context) {
		finishAllActivities();
	}
}

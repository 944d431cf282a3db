// Stands in for the AndBase library's AbTask (com.ab.task), not served by a registry: runs each
// item's listener get() in the background, then its update() on the main thread.
package com.ab.task;

import android.os.AsyncTask;

public class AbTask extends AsyncTask<AbTaskItem, Integer, AbTaskItem[]> {

	@Override
	protected AbTaskItem[] doInBackground(AbTaskItem... items) {
		for (AbTaskItem item : items) {
			if (item.getListener() != null) {
				item.getListener().get();
			}
		}
		return items;
	}

	@Override
	protected void onPostExecute(AbTaskItem[] items) {
		for (AbTaskItem item : items) {
			if (item.getListener() != null) {
				item.getListener().update();
			}
		}
	}
}

package com.rscja.ht;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * A device task that shows a spinner while doInBackground runs; subclasses supply
 * doInBackground and may extend the other steps (calling super).
 */
public abstract class ProgressTask extends AsyncTask<String, Integer, Boolean> {

	protected Activity activity;
	protected Context context;
	protected ProgressDialog progressDialog;

	public ProgressTask(Activity activity) {
		this.activity = activity;
		this.context = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getString(R.string.initializing));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		dismissDialog();
	}

	/** Closes the spinner if it shows. */
	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}

/*
 * A ProgressDialog whose spinner image is swapped for the progress drawable in onCreate; the
 * stored context is used only to look up that drawable.
 */
package com.rscja.ht.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.rscja.ht.R;

public class LoadingProgressDialog extends ProgressDialog {

	private Context context;

	public LoadingProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress));// 设置滚动条的图片样式
	}
}

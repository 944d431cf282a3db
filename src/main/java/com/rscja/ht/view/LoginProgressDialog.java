/*
 * An AlertDialog for a login in progress: the constructor reads the message from string resources,
 * and onCreate, which runs when the dialog is first shown, sets the loading layout and puts the
 * message into the tips text.
 */
package com.rscja.ht.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rscja.ht.R;

public class LoginProgressDialog extends AlertDialog {

	private TextView tipsText;
	private TextView secondaryText;
	private ProgressBar loadingBar;

	/**
	 * Stays null with the no-argument constructor, so the tips text then shows empty.
	 */
	private String message = null;

	public LoginProgressDialog() {
		super(null);
	}

	public LoginProgressDialog(Context context) {
		super(context);
		message = getContext().getResources().getString(R.string.msg_login_ing);
	}

	public void setTouchOutsideCancelable(boolean flag) {
		this.setCanceledOnTouchOutside(flag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_loading_dialog);
		tipsText = (TextView) this.findViewById(R.id.tips_loading_msg);
		secondaryText = (TextView) this.findViewById(R.id.text2);
		loadingBar = (ProgressBar) this.findViewById(R.id.loading);

		tipsText.setText(message);

	}

}

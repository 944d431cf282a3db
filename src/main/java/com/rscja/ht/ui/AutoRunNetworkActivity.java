/*
 * Serves as the start and result screen of an automatic network test. Its button checks
 * connectivity and opens PingActivity with the fromAuto and intranet flags. When reopened with
 * fromAuto, it shows the ping, download and upload results left in the shared AppContext,
 * colouring each one red or green, beeps, then clears those fields. Both the back key and the home
 * button return to the main activity.
 */
package com.rscja.ht.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.util.NetworkUtil;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

public class AutoRunNetworkActivity extends BaseActivity {

	@ViewInject(R.id.btnAutoStart)
	private Button autoStartButton;

	@ViewInject(R.id.llAutoResult)
	private LinearLayout autoResultLayout;
	@ViewInject(R.id.tvPing)
	private TextView pingResultView;
	@ViewInject(R.id.tvDownload)
	private TextView downloadResultView;
	@ViewInject(R.id.tvUpload)
	private TextView uploadResultView;

	@ViewInject(R.id.cbIntranet)
	private CheckBox intranetCheckBox;

	private boolean fromAuto = false;

	@Override
	protected void updateTitle() {
		super.updateTitle();

		// The title gets the current network type appended to it.
		setTitle(getString(R.string.title_activity_auto_run_network)
				+ networkType);

		// On Wi-Fi the intranet option is shown and checked by default; on any other non-empty
		// type it is hidden, and with an empty type its visibility is left unchanged.
		if (networkType.toUpperCase().contains("WIFI")) {
			intranetCheckBox.setVisibility(View.VISIBLE);
			intranetCheckBox.setChecked(true);
		} else if (!StringUtils.isEmpty(networkType)) {
			intranetCheckBox.setVisibility(View.GONE);

		}
	}

	@OnClick({ R.id.btnAutoStart })
	public void btnSave_onClick(View view) {

		// With no connection, a toast is shown and no test starts.
		if (!NetworkUtil.isConnected(this)) {
			Toast.makeText(this, getString(R.string.msg_network_none),
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(this, PingActivity.class);
		intent.putExtra("fromAuto", true);
		// The checkbox state is passed on as the intranet flag so the test chain knows which
		// target to use.
		intent.putExtra("intranet", intranetCheckBox.isChecked());
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_auto_run_network);
		ViewUtils.inject(this);

		// autoRunMode is set before the shared appContext is read below.
		autoRunMode = true;
		fromAuto = getIntent().getBooleanExtra("fromAuto", false);

		// fromAuto marks a return from the test chain; only then are results shown and the restart
		// label used.
		if (fromAuto) {

			autoStartButton.setText(R.string.title_ping_restart);
			autoResultLayout.setVisibility(View.VISIBLE);
			if (!appContext.pingOk) {
				pingResultView.setTextColor(Color.RED);
			} else {
				pingResultView.setTextColor(getResources()
						.getColor(R.color.green));
			}
			if (!appContext.downloadOk) {
				downloadResultView.setTextColor(Color.RED);
			} else {
				downloadResultView.setTextColor(getResources().getColor(
						R.color.green));
			}
			if (!appContext.uploadOk) {
				uploadResultView.setTextColor(Color.RED);
			} else {
				uploadResultView.setTextColor(getResources().getColor(
						R.color.green));
			}
			pingResultView.setText(appContext.pingText);
			downloadResultView.setText(appContext.downloadText);
			uploadResultView.setText(appContext.uploadText);

			AppContext.playSound(SoundUtils.BARCODE_BEEP);

			// The results are cleared after display so a later visit or test run does not show
			// stale values.
			appContext.pingOk = false;
			appContext.downloadOk = false;
			appContext.uploadOk = false;

			appContext.pingText = "";
			appContext.downloadText = "";
			appContext.uploadText = "";
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Opens the main activity, then still passes the key on to super, so the default back
			// handling also runs.
			UIHelper.startMainActivity(AutoRunNetworkActivity.this);
			break;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			UIHelper.startMainActivity(AutoRunNetworkActivity.this);
			break;
		}
		return super.onMenuItemSelected(featureId, item);

	}

}

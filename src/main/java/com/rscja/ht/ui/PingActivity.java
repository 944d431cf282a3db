/*
 * Runs the pings on a worker thread and posts each reply or timeout line, and then the summary, to
 * the main thread through handler. On the main thread, onPingDone stores pingOk and the full log
 * text in the shared AppContext.
 */
package com.rscja.ht.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;

import java.io.IOException;
import java.net.InetAddress;

/**
 * First step of the automatic network test: pings the test server's host (the intranet one when
 * "intranet" is set) PING_COUNT times, stores the result for AutoRunNetworkActivity and, when
 * started with "fromAuto", goes on to DownloadActivity. Passes only when no echo is lost.
 */
public class PingActivity extends BaseActivity {
	private static final int PING_COUNT = 4;
	private static final int PING_TIMEOUT = 2000;
	private static final int PING_INTERVAL = 1000;

	private TextView tvResult;
	private boolean fromAuto = false;
	private boolean intranet = false;
	private String host;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ping);

		// Must be set before onResume so BaseActivity listens for network changes. networkType was
		// already read in super.onCreate, so the title below can use it.
		autoRunMode = true;
		fromAuto = getIntent().getBooleanExtra("fromAuto", false);
		intranet = getIntent().getBooleanExtra("intranet", false);
		String server = AppConfig.getInstance(appContext)
				.getServer(intranet ? "192.168.100.13:8032" : "203.0.113.10:8032");
		// Keeps only the part before the first colon, so "host:8032" becomes "host"; a value
		// without a colon is used whole.
		host = server.split(":")[0];

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(String.format(getString(R.string.ping_title), networkType));
		tvResult = (TextView) findViewById(R.id.tvResult);
		tvResult.setText("ping " + host + "\n");
		startPing();
	}

	private void startPing() {
		new Thread() {
			@Override
			public void run() {
				int received = 0;
				long totalTime = 0;
				for (int i = 0; i < PING_COUNT; i++) {
					long start = System.currentTimeMillis();
					boolean reached;
					try {
						// Each attempt waits at most PING_TIMEOUT ms. A failed lookup or an I/O
						// error counts as a lost echo.
						reached = InetAddress.getByName(host).isReachable(PING_TIMEOUT);
					} catch (IOException e) {
						reached = false;
					}
					// The timing spans both the name lookup and the reachability check, so a reply
					// time includes the lookup.
					long time = System.currentTimeMillis() - start;
					final String line;
					if (reached) {
						received++;
						totalTime += time;
						line = String.format(getString(R.string.ping_msg_reply), host, time);
					} else {
						line = getString(R.string.ping_msg_timeout);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							tvResult.append(line + "\n");
						}
					});
					// There is no pause after the last attempt. An interrupt ends the loop early,
					// and the skipped attempts count as lost, because the summary uses PING_COUNT.
					if (i < PING_COUNT - 1) {
						try {
							Thread.sleep(PING_INTERVAL);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				// The average covers replies only. For example, three replies totalling 150 ms
				// plus one timeout give received 3, lost 1, average 50 and ok false. The zero
				// check avoids dividing by zero when nothing replied.
				final boolean ok = received == PING_COUNT;
				final String summary = String.format(getString(R.string.ping_msg_summary), PING_COUNT,
						received, PING_COUNT - received, received == 0 ? 0 : totalTime / received);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPingDone(ok, summary);
					}
				});
			}
		}.start();
	}

	private void onPingDone(boolean ok, String summary) {
		tvResult.append(summary);
		appContext.pingOk = ok;
		appContext.pingText = tvResult.getText().toString();
		// intranet is passed on so the next step uses the same server. This screen is not
		// finished, so it stays under DownloadActivity.
		if (fromAuto) {
			Intent intent = new Intent(this, DownloadActivity.class);
			intent.putExtra("fromAuto", true);
			intent.putExtra("intranet", intranet);
			startActivity(intent);
		}
	}
}

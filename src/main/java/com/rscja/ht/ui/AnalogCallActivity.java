/*
 * Holds a press-to-talk record-and-replay screen: a touch near the record button starts an
 * AudioRecorder writing to a temp file, and lifting the finger either discards the take or plays
 * it back once. The activity's onTouchEvent drives it, comparing touch coordinates with the window
 * positions of the record button and the delete area. The recorder is started on a worker thread
 * and playback runs on another, while uiHandler brings view changes back to the main thread. The
 * flags recording and showingTooShort are shared between the touch handler and the posted
 * runnables.
 */
package com.rscja.ht.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.util.AudioRecorder;

import java.io.File;
import java.io.IOException;

public class AnalogCallActivity extends BaseActivity {
	private TextView recordButton;
	@ViewInject(R.id.del_re)
	private LinearLayout deleteArea;
	@ViewInject(R.id.rcChat_popup)
	private LinearLayout chatPopup;
	@ViewInject(R.id.voice_rcd_hint_loading)
	private LinearLayout loadingHint;
	@ViewInject(R.id.voice_rcd_hint_rcding)
	private LinearLayout recordingHint;
	@ViewInject(R.id.voice_rcd_hint_tooshort)
	private LinearLayout tooShortHint;
	@ViewInject(R.id.img1)
	private ImageView micImage;
	@ViewInject(R.id.sc_img1)
	private ImageView cancelImage;
	@ViewInject(R.id.volume)
	private ImageView volumeImage;
	private boolean recording;
	private long startTime;
	private long endTime;
	private AudioRecorder voiceRecorder;
	private MediaPlayer player;
	/**
	 * Message 101 shows the loading hint while playback runs; 102 hides it and the popup once
	 * playback ends or fails. playRecording runs on a worker thread, so it changes views only
	 * through these messages.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 101:
				loadingHint.setVisibility(View.VISIBLE);
				break;
			case 102:
				loadingHint.setVisibility(View.GONE);
				chatPopup.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * True while the too-short hint is up, so the delayed switch to the recording hint does not
	 * cover it.
	 */
	private boolean showingTooShort = false;
	private String tempFileName = "voice_tmp";
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};
	/**
	 * Polls the recorder every 300 ms and reposts itself until stopRecording removes it from the
	 * handler.
	 */
	private Runnable amplitudeRunnable = new Runnable() {
		@Override
		public void run() {
			double amplitude = voiceRecorder.getAmplitude();
			setAmplitudeIcon(amplitude);
			uiHandler.postDelayed(this, 300);
		}
	};

	private void setAmplitudeIcon(double amplitude) {
		// Maps the integer part of the amplitude to one of seven icons in steps of two: 5.7
		// becomes 5 and shows amp3, and anything from 12 up, or any other value the cases do not
		// list, shows amp7.
		switch ((int) (amplitude)) {
		case 0:
		case 1:
			volumeImage.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volumeImage.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			volumeImage.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volumeImage.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volumeImage.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volumeImage.setImageResource(R.drawable.amp6);
			break;
		default:
			volumeImage.setImageResource(R.drawable.amp7);
		}
	}

	/**
	 * Both callbacks are removed before the recorder stops, so the amplitude poll does not read a
	 * stopped recorder.
	 */
	private void stopRecording() {
		uiHandler.removeCallbacks(resetRunnable);
		uiHandler.removeCallbacks(amplitudeRunnable);
		voiceRecorder.stopRecording();
		volumeImage.setImageResource(R.drawable.amp1);
		recording = false;

	}

	/**
	 * This is called from a worker thread. recording is already true; if the finger was lifted
	 * while the recorder started, it is stopped again on the main thread.
	 */
	private void startRecording(String tempFileName) {
		voiceRecorder.startRecording(tempFileName);
		// The recording check has to run on the main thread, where onTouchEvent changes that flag,
		// which is why it is posted instead of read here.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (recording) {
					uiHandler.postDelayed(amplitudeRunnable, 300);
				} else {
					voiceRecorder.stopRecording();
				}
			}
		});
	}

	private void playRecording() {
		// Nothing is played if the temp file was never written or has already been deleted.
		final File file = new File(AppConfig.handsetDir + tempFileName);
		if (!file.exists()) {
			return;
		}
		player = new MediaPlayer();

		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// When the file cannot be prepared, the player is released and the popup hidden, so
			// the screen does not stay on the loading hint.
			player.release();
			uiHandler.sendEmptyMessage(102);
			return;
		}

		player.start();

		uiHandler.sendEmptyMessage(101);

		// On completion the player is released and the temp file deleted, so each take is played
		// only once.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				file.delete();
				uiHandler.sendEmptyMessage(102);
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analog_call);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ViewUtils.inject(this);

		voiceRecorder = new AudioRecorder();
		recordButton = (TextView) findViewById(R.id.btnRecord);
		// The listener consumes nothing; recording is driven from the activity's onTouchEvent.
		recordButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases any player, stops an unfinished recording and removes the temp file, so nothing
		// is left behind once the screen closes.
		if (player != null) {
			player.release();
		}
		if (recording) {
			stopRecording();
		}
		final File file = new File(AppConfig.handsetDir + tempFileName);
		if (file.exists()) {
			file.delete();
		}
		Log.e("RecordPlayThread", "onDestroy()");
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onMenuItemSelected(featureId, item);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without external storage no touch is handled and a toast is shown instead.
		if (!Environment.getExternalStorageDirectory().exists()) {
			UIHelper.showToast(this, R.string.download_msg_sdcard_not_exist);
			return false;
		}

		int[] _voiceRecordButton = new int[2];
		// The button and delete-area positions are re-read on every event, since the delete area
		// is shown and hidden as the finger moves.
		recordButton.getLocationInWindow(_voiceRecordButton);

		int _recordY = _voiceRecordButton[1];
		int _recordX = _voiceRecordButton[0];

		int[] _voiceRecordCancelArea = new int[2];
		deleteArea.getLocationInWindow(_voiceRecordCancelArea);

		final int _cancelAreaY = _voiceRecordCancelArea[1];
		final int _cancelAreaX = _voiceRecordCancelArea[0];

		if (event.getAction() == MotionEvent.ACTION_DOWN && !recording) {
			// A press counts only if it lands below and to the right of the button's top-left
			// corner.
			if (event.getY() > _recordY && event.getX() > _recordX) {
				recordButton
						.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
				recordButton.setText(R.string.title_analog_call_touch_off);
				chatPopup.setVisibility(View.VISIBLE);
				loadingHint.setVisibility(View.VISIBLE);
				recordingHint.setVisibility(View.GONE);
				tooShortHint.setVisibility(View.GONE);

				// After 200 ms the loading hint gives way to the recording hint, unless the
				// too-short hint from the last take is still up.
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						if (!showingTooShort) {
							loadingHint.setVisibility(View.GONE);
							recordingHint.setVisibility(View.VISIBLE);
						}
					}
				}, 200);
				micImage.setVisibility(View.VISIBLE);
				deleteArea.setVisibility(View.GONE);
				startTime = System.currentTimeMillis();
				// Set here, so an ACTION_UP that arrives before the recorder starts still stops it.
				recording = true;
				// The recorder is started off the main thread so the touch handler does not wait
				// for it.
				new Thread() {
					@Override
					public void run() {
						startRecording(tempFileName);
					}
				}.start();

			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && recording) {
			recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
			recordButton.setText(R.string.title_analog_call_touch_on);
			// Lifting inside the delete area's bounds cancels the take and deletes whatever was
			// written.
			if (event.getY() >= _cancelAreaY
					&& event.getY() <= _cancelAreaY + deleteArea.getHeight()
					&& event.getX() >= _cancelAreaX
					&& event.getX() <= _cancelAreaX + deleteArea.getWidth()) {
				chatPopup.setVisibility(View.GONE);
				micImage.setVisibility(View.VISIBLE);
				deleteArea.setVisibility(View.GONE);
				stopRecording();

				final File file = new File(AppConfig.handsetDir + tempFileName);
				if (file.exists()) {
					file.delete();
				}

			} else {// 松开手指，完成录音,即播放
				recordingHint.setVisibility(View.GONE);
				stopRecording();
				endTime = System.currentTimeMillis();
				// Integer division gives whole seconds: a 999 ms hold gives 0 and is too short,
				// while 1500 ms gives 1 and is played.
				int recordTime = (int) ((endTime - startTime) / 1000);
				Log.i("AnalogCallActivity", "startVoiceT=" + startTime
						+ " endVoiceT=" + endTime);
				if (recordTime < 1) {
					this.showingTooShort = true;
					loadingHint.setVisibility(View.GONE);
					recordingHint.setVisibility(View.GONE);
					tooShortHint.setVisibility(View.VISIBLE);
					// The too-short hint and popup are hidden after 400 ms, and only then is the
					// flag cleared.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tooShortHint.setVisibility(View.GONE);
							chatPopup.setVisibility(View.GONE);
							showingTooShort = false;

						}
					}, 400);
					// Returns early, which skips the delete-area update at the end for this event.
					return false;
				}
				// Playback runs on a worker thread because prepare() blocks.
				new Thread() {

					@Override
					public void run() {
						playRecording();
					}
				}.start();

			}
		}

		// While the finger is above the button's top edge, the delete area replaces the mic; it is
		// highlighted and animated only while the finger is inside its bounds.
		if (event.getY() < _recordY) {
			Animation _animationRotate = AnimationUtils.loadAnimation(this,
					R.anim.cancel_rc);
			Animation _animationAlpha = AnimationUtils.loadAnimation(this,
					R.anim.cancel_rc2);
			micImage.setVisibility(View.GONE);
			deleteArea.setVisibility(View.VISIBLE);
			deleteArea.setBackgroundResource(R.drawable.voice_rcd_cancel_bg);
			if (event.getY() >= _cancelAreaY
					&& event.getY() <= _cancelAreaY + deleteArea.getHeight()
					&& event.getX() >= _cancelAreaX
					&& event.getX() <= _cancelAreaX + deleteArea.getWidth()) {
				deleteArea
						.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
				cancelImage.startAnimation(_animationRotate);
				cancelImage.startAnimation(_animationAlpha);
			}
		} else {
			// Below the button the mic returns and the delete area is hidden with its background
			// cleared.
			micImage.setVisibility(View.VISIBLE);
			deleteArea.setVisibility(View.GONE);
			deleteArea.setBackgroundResource(0);
		}
		return super.onTouchEvent(event);
	}

}

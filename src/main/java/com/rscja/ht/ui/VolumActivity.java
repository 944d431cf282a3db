/*
 * Shows one SeekBar for each of six audio streams (voice call, system, ring, music, notification,
 * alarm) and keeps each bar in step with AudioManager. syncVolumes copies each stream's maximum
 * and current volume into its bar and then attaches the listeners; it runs in onResume and on
 * every volume key press. Each listener writes its bar's progress to its stream with
 * FLAG_PLAY_SOUND and shows the value in a toast. ringtone is only stopped and cleared in onPause.
 */
package com.rscja.ht.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.rscja.ht.R;
import com.rscja.ht.UIHelper;

public class VolumActivity extends BaseActivity {
	private SeekBar voiceCallSeek, musicSeek, ringSeek, notificationSeek, alarmSeek,
			systemSeek;
	/**
	 * Set in onCreate, before onResume first calls syncVolumes, which depends on it.
	 */
	private AudioManager audioManager;
	/**
	 * If set, it is stopped and cleared when the activity pauses.
	 */
	private Ringtone ringtone;

	private void bindViews() {
		systemSeek = (SeekBar) findViewById(R.id.sb_systen);
		alarmSeek = (SeekBar) findViewById(R.id.sb_alarm);
		voiceCallSeek = (SeekBar) findViewById(R.id.sb_voice_call);
		musicSeek = (SeekBar) findViewById(R.id.sb_music);
		notificationSeek = (SeekBar) findViewById(R.id.sb_notification);
		ringSeek = (SeekBar) findViewById(R.id.sb_ring);
	}

	/**
	 * Every bar's max equals its stream's max volume, so progress maps one to one onto volume
	 * steps.
	 */
	SeekBar.OnSeekBarChangeListener voiceCallListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// On the first sync the listener is attached only after setProgress, so nothing comes back
		// here. On later syncs it is already attached, so a changed value also arrives here with
		// fromUser false and is written back to the stream.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// getProgress() returns the same value as the progress argument.
			int voiceCall = seekBar.getProgress();
			// FLAG_PLAY_SOUND asks the system to play a sound at the new level.
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					voiceCall, AudioManager.FLAG_PLAY_SOUND);

			// Shows a toast on every step, so a drag shows one per value it passes.
			UIHelper.showToastMessage(VolumActivity.this, "volum:" + progress);
		}

	};

	SeekBar.OnSeekBarChangeListener systemListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same pattern, for the system stream.
			int system = seekBar.getProgress();
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, system,
					AudioManager.FLAG_PLAY_SOUND);

			UIHelper.showToastMessage(VolumActivity.this, "volum:" + progress);
		}

	};

	SeekBar.OnSeekBarChangeListener ringListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same pattern, for the ring stream.
			int ring = seekBar.getProgress();
			audioManager.setStreamVolume(AudioManager.STREAM_RING, ring,
					AudioManager.FLAG_PLAY_SOUND);
			UIHelper.showToastMessage(VolumActivity.this, "volum:" + progress);
		}

	};

	SeekBar.OnSeekBarChangeListener musicListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same pattern, for the music stream.
			int music = seekBar.getProgress();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music,
					AudioManager.FLAG_PLAY_SOUND);
			UIHelper.showToastMessage(VolumActivity.this, "volum:" + progress);
		}

	};

	SeekBar.OnSeekBarChangeListener notificationListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same pattern, for the notification stream.
			int notification = seekBar.getProgress();
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
					notification, AudioManager.FLAG_PLAY_SOUND);
			UIHelper.showToastMessage(VolumActivity.this, "volum:" + progress);
		}

	};

	SeekBar.OnSeekBarChangeListener alarmListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same pattern, for the alarm stream.
			int alarm = seekBar.getProgress();
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarm,
					AudioManager.FLAG_PLAY_SOUND);
			UIHelper.showToastMessage(VolumActivity.this, "volum:" + progress);
		}

	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_volum);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The bars must be found before onResume's syncVolumes uses them.
		bindViews();

		// 实例化AudioManager对象
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Reads each stream in turn and sets its bar, then attaches all six listeners at the end.
	 */
	private void syncVolumes() {
		// 获取最大通话音量
		int maxVoiceCall = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// 获取当前通话音量
		int currentVoiceCall = audioManager
				.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		// 设置通话音量
		voiceCallSeek.setMax(maxVoiceCall);
		// setMax runs before setProgress, so the progress is checked against the stream's own
		// range rather than the bar's earlier max.
		voiceCallSeek.setProgress(currentVoiceCall);
		Log.i("VolumActivity", "VOICE_CALL max=" + maxVoiceCall + " current="
				+ currentVoiceCall);

		// 获取系统最大音量
		int maxSystem = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		// 获取当前值
		int currentSystem = audioManager
				.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// 设置系统的最大音量和当前值
		systemSeek.setMax(maxSystem);
		systemSeek.setProgress(currentSystem);
		Log.i("VolumActivity", "SYSTEM max=" + maxSystem + " current="
				+ currentSystem);

		// 获取最大铃声
		int maxRing = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_RING);
		// 获取当前值
		int currentRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		// 设置最大铃声和当前值
		ringSeek.setMax(maxRing);
		ringSeek.setProgress(currentRing);
		Log.i("VolumActivity", "RING max=" + maxRing + " current="
				+ currentRing);

		// 获取最大音乐音量
		int maxMusic = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 获取当前值
		int currentMusic = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// 设置最大音乐音量和当前值
		musicSeek.setMax(maxMusic);
		musicSeek.setProgress(currentMusic);
		Log.i("VolumActivity", "MUSIC max=" + maxMusic + " current="
				+ currentMusic);

		// 获取最大的通知音量
		int maxNotification = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		// 获取当前值
		int currentNotification = audioManager
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// 设置最大通知音量和当前值
		notificationSeek.setMax(maxNotification);
		notificationSeek.setProgress(currentNotification);
		Log.i("VolumActivity", "NOTIFICATION max=" + maxNotification
				+ " current=" + currentNotification);

		// 获取最大的闹铃音量
		int maxAlarm = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// 获取当前值
		int currentAlarm = audioManager
				.getStreamVolume(AudioManager.STREAM_ALARM);
		// 设置最大闹铃音量和当前值
		alarmSeek.setMax(maxAlarm);
		alarmSeek.setProgress(currentAlarm);
		Log.i("VolumActivity", "ALARM max=" + maxAlarm + " current="
				+ currentAlarm);

		// Attached only after every bar is set, so the first sync's setProgress calls do not
		// trigger volume writes or toasts.
		systemSeek.setOnSeekBarChangeListener(systemListener);
		alarmSeek.setOnSeekBarChangeListener(alarmListener);
		voiceCallSeek.setOnSeekBarChangeListener(voiceCallListener);
		musicSeek.setOnSeekBarChangeListener(musicListener);
		notificationSeek.setOnSeekBarChangeListener(notificationListener);
		ringSeek.setOnSeekBarChangeListener(ringListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys resync every bar. The key still goes to super, so it is not consumed
		// here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			syncVolumes();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops any playing ringtone when the screen leaves the foreground, and drops the
		// reference.
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resyncing on resume picks up volume changes made while the activity was in the
		// background.
		syncVolumes();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The home-as-up arrow enabled in onCreate acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

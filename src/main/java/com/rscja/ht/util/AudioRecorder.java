/*
 * Records microphone audio to an AMR-NB 3GP file under AppConfig.handsetDir and reports a scaled
 * peak level while recording. One MediaRecorder is held in a field: startRecording creates it only
 * when none exists, stopRecording stops, releases and clears it, and getAmplitude reads it.
 */
package com.rscja.ht.util;

import android.media.MediaRecorder;
import android.os.Environment;

import com.rscja.ht.AppConfig;

import java.io.IOException;

public class AudioRecorder {

	private MediaRecorder recorder = null;
	private double amplitude = 0;

	public AudioRecorder() {
	}

	public synchronized void stopRecording() {
		if (recorder != null) {
			// stop can throw if recording never really began; the exception is swallowed so
			// release still runs.
			try {
				recorder.stop();
			} catch (Exception ex) {
			}
			recorder.release();
			recorder = null;
		}
	}

	public synchronized void startRecording(String filename) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return;
		}
		// A second start while a recording runs is ignored, keeping the current output file.
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(AppConfig.handsetDir + filename);

			try {
				recorder.prepare();
				recorder.start();
				amplitude = 0;
			} catch (RuntimeException e) {
				System.out.print(e.getMessage());
				recorder.release();
				recorder = null;
			} catch (IOException e) {
				System.out.print(e.getMessage());
				recorder.release();
				recorder = null;
			}
		}
	}

	// recoder.getMaxAmplitude 在 1~32767[short]以内
	public double getAmplitude() {
		// The peak is divided by 2700, e.g. a peak of 27000 gives 10.0; 0.0 comes back when not
		// recording.
		if (recorder != null){
			return (double) recorder.getMaxAmplitude() / 2700.0;
		}
		else{
			return 0.0;
		}
	}
}

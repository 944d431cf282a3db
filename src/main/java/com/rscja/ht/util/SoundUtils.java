/*
 * Plays two preloaded beeps at the current media volume, shows a simple alert dialog and checks
 * hex string input. loadSounds must run before playSound, since it creates the shared SoundPool,
 * fills the id map and fetches the AudioManager that playSound reads; release frees the pool.
 */
package com.rscja.ht.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;

import com.rscja.ht.R;
import com.rscja.utility.HexUtils;

import java.util.HashMap;

public class SoundUtils {

	private static SoundPool soundPool;
	private static AudioManager audioManager;
	/**
	 * Maps the sound constants below to the ids returned by SoundPool.load.
	 */
	private static HashMap<Integer, Integer> sounds = new HashMap<Integer, Integer>();
	private static float volume;

	public static final int BARCODE_BEEP = 1;
	public static final int SERROR = 2;
	
	public static void release() {
		if(soundPool != null)
			soundPool.release();
		
		soundPool = null;
	}

    public static void playSound(int sound) {
          // These volume calls sit outside the try, so calling before loadSounds throws; e.g.
          // volume 5 of max 15 plays at 0.33 on both channels.
          float audioMaxVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          volume = volume / audioMaxVolumn;

          try
          {
	              // An unknown sound code or a released pool throws inside the try and is only
	              // printed.
	              soundPool.play(sounds.get(sound), volume, volume, 1, 0, 1);
          } catch (Exception e) {
        	  e.printStackTrace();
          }
    }
    
    /**
     * 弹出对话框
     *
     * @param titileId
     * @param message
     * @param iconId
     */
	public static void showDialog(Activity context, int titileId, String message, int iconId) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(titileId);
            alert.setMessage(message);
            alert.setIcon(iconId);
            alert.setNegativeButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alert.create().show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void loadSounds(Context context) {
          // Allows up to 10 simultaneous streams on the media stream.
          soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
          sounds.put(BARCODE_BEEP, soundPool.load(context, R.raw.barcodebeep, 1));
          sounds.put(SERROR, soundPool.load(context, R.raw.serror, 1));

          audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

	/**
	 * 检查16进制字符串合法性的函数
	 *
	 * @param text
	 *            被检测的16进制字符串
	 * @return 如输入的字符穿为16进制字符串则返回true，否则返回false
	 */
	public static boolean isValid(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}

		// An odd length is rejected before the hex check, since each byte needs two digits.
		if (text.length() % 2 != 0) {
			return false;
		}
		return HexUtils.isHexNumber(text);
	}
}

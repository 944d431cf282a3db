/*
 * Captures a fingerprint image through the host FingerprintFipsActivity's fingerprint device. The
 * grab button starts a capture, marks the activity busy and disables itself, and GrabCallback then
 * streams messages and progress and finally writes the image to finger.bmp and shows it. The stop
 * button and onPause both stop the capture, and the host's delete callback clears the shown image.
 * A static block creates the image directory when the class loads.
 */
package com.rscja.ht.ui.keylayout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.FingerprintFipsActivity;
import com.rscja.ht.util.SoundUtils;

import java.io.File;

public class FingerprintGrabFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Built from AppConfig.handsetDir plus "Fingerprint" and a trailing separator, so file names
     * can be appended directly.
     */
    public final static String FINGERPRINT_DIR = AppConfig.handsetDir + "Fingerprint" + File.separator;

    private FingerprintFipsActivity activity;
    /**
     * Every grab uses this single path.
     */
    private String bitmapPath = FINGERPRINT_DIR + "finger.bmp";
    private Button grabButton;
    private Button stopButton;
    private ImageView imageView;
    private TextView tvInfo;
    private TextView tvProgress;
    private ScrollView scrollView;
    /**
     * A Handler made with no arguments is bound to the looper of the thread that creates the
     * fragment; scrollInfoToBottom posts its scroll through it.
     */
    private Handler handler = new Handler();

    static {
        // Runs once, when the class is loaded, before any instance exists.
        File dir = new File(FINGERPRINT_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    public void scrollInfoToBottom() {
        // The 50 ms delay lets the newly appended text be laid out first, so fullScroll reaches
        // the latest line instead of the previous end.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 50);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (FingerprintFipsActivity) getActivity();
        grabButton = (Button) activity.findViewById(R.id.btnGRAB);
        stopButton = (Button) activity.findViewById(R.id.StopGrab);
        grabButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        imageView = (ImageView) activity.findViewById(R.id.iv);
        tvInfo = (TextView) activity.findViewById(R.id.tvInfoGrab);
        tvProgress = (TextView) activity.findViewById(R.id.tvPro);
        scrollView = (ScrollView) activity.findViewById(R.id.scrollGrab);
        // Routes all capture messages, progress and completion for this device to GrabCallback.
        activity.fingerprint.setGrabCallBack(new GrabCallback());
        // The saved data (finger.bmp) is deleted from the host's menu; the image shown goes too.
        activity.deleteCallback = new FingerprintFipsActivity.DeleteCallback() {
            @Override
            public void onDeleted() {
                imageView.setImageBitmap(null);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGRAB:
                // A grab is refused with a toast when the host reports that the device did not
                // initialize.
                if (!activity.initSuccess) {
                    Toast.makeText(activity, "The fingerprints did not run powered on!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The previous image is cleared and the button is disabled until onComplete
                // re-enables it along with clearing busy.
                imageView.setImageBitmap(null);
                activity.busy = true;
                activity.fingerprint.startGRAB();
                grabButton.setEnabled(false);
                break;
            case R.id.StopGrab:
                // This handler leaves the grab button as it is; only onComplete re-enables it.
                activity.fingerprint.stopGRAB();
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_grabfips, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running capture when the screen is paused.
        activity.fingerprint.stopGRAB();
    }

    /**
     * Holds only the most recent message, so a message sequence of A, A, B, A shows A, B, A.
     */
    private String lastMessage = "";

    class GrabCallback implements FingerprintWithFIPS.GRABCallBack {

        @Override
        public void messageInfo(String msg) {
            // skip repeated messages
            if (lastMessage.equals(msg)) {
                return;
            }
            // Appends each new message to the existing text with a period and a CRLF line break.
            String c = tvInfo.getText().toString();
            c += (msg + ".\r\n");
            tvInfo.setText(c);
            lastMessage = msg;
            scrollInfoToBottom();

        }

        @Override
        public void onComplete(boolean success, byte[] datas, int length) {
            // The image is shown only when generateImg succeeds and the file decodes. A failed
            // capture reports playSound(SoundUtils.SERROR), and busy and the button are reset on every outcome.
            if (success) {
                if (activity.fingerprint.generateImg(datas, bitmapPath)) {
                    Bitmap bmp = BitmapFactory.decodeFile(bitmapPath);
                    if (null != bmp) {
                        imageView.setImageBitmap(bmp);
                        AppContext.playSound(SoundUtils.BARCODE_BEEP);

                    }
                }

            } else {
                AppContext.playSound(SoundUtils.SERROR);
            }
            activity.busy = false;
            grabButton.setEnabled(true);

        }

        @Override
        public void progress(int progress) {
            // Shows the reported value with a percent sign, for example 42 becomes "42%".
            tvProgress.setText(progress + "%");
        }

    }
}

/*
 * Runs fingerprint identification through the host activity's Morpho fingerprint device and shows
 * the outcome. onActivityCreated stores the host activity, registers a callback and wires the
 * identify button. A click starts identification and shows a modal spinner. The callback routes
 * progress messages into both the text view and the spinner. On completion it appends the matched
 * ID and name on success, plays a success or error sound, and closes the spinner. Pausing clears
 * the text and closes the spinner.
 */
package com.rscja.ht.ui.keylayout;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rscja.deviceapi.FingerprintWithMorpho;
import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.FingerprintMorphoActivity;
import com.rscja.ht.util.SoundUtils;

public class IdentificationFragment extends BaseFragment {
    TextView                    infoView;
    Button                      identButton;
    private FingerprintMorphoActivity activity;

    ProgressDialog progressDialog = null;

    /**
     * Receives the device's progress messages and the final identification result.
     */
    private class IdentificationCallback implements FingerprintWithMorpho.IdentificationCallBack {

        @Override
        public void onComplete(boolean result, int fingerId, String userId, int score) {
            // On success the ID and name are appended below the latest progress message, since
            // messageInfo replaces the text rather than adding to it.
            if (result) {
                infoView.append("\nID:" + fingerId);
                infoView.append("\nname:" + userId);
                AppContext.playSound(SoundUtils.BARCODE_BEEP);
            } else {
                AppContext.playSound(SoundUtils.SERROR);
            }
            // The dialog cannot be cancelled by the user, so it is dismissed for both outcomes;
            // only this call and onPause close it.
            dismissProgressDialog();
        }

        @Override
        public void messageInfo(String message, int i) {
            infoView.setText(message);
            showMessage(message);
        }
    }

    private void initViews() {
        // The callback is registered before the button is wired, so every identification started
        // from this screen reports back here.
        activity.fingerprint.setIdentificationCallBack(new IdentificationCallback());
        identButton = (Button) getView().findViewById(R.id.btnIdent);
        infoView = (TextView) getView().findViewById(R.id.tvInfo);

        identButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoView.setText("Processing, please keep finger on the sensor!");
                activity.fingerprint.startIdentification();
                beginIdentification();
            }
        });
    }

    public void showMessage(String message) {
        // Messages that arrive before the dialog is first created appear only in the text view.
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    void beginIdentification() {
        showProgressDialog();
    }

    void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showProgressDialog() {
        // One dialog is created lazily with the activity as context and reused across
        // identifications; each call resets its style and message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("wait...");
        progressDialog.setCancelable(false);  //不可取消
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a FingerprintMorphoActivity. initViews reads this field and getView(),
        // so it cannot run before the view from onCreateView exists.
        this.activity = (FingerprintMorphoActivity) getActivity();

        initViews();
        if(AppConfig.isP80Family()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) identButton.getLayoutParams();
            // On P80-family devices only the top margin is changed, to 220 pixels; the other
            // margins are kept.
            layoutParams.setMargins(layoutParams.leftMargin, 220, layoutParams.rightMargin, layoutParams.bottomMargin);
            identButton.setLayoutParams(layoutParams);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_identification_morpho_fragment, container, false);
    }

    @Override
    public void onPause() {
        Log.d("FingerprintWithMorpho11", "onPause");
        super.onPause();
        // infoView is non-null here because initViews runs in onActivityCreated, which comes
        // before the first onPause.
        infoView.setText("");
        dismissProgressDialog();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("FingerprintWithMorpho11", "onResume");
    }
}

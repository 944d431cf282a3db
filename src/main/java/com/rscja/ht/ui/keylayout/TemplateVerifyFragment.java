/*
 * Checks the finger on the sensor against one stored template (1:1 verification). startVerify
 * looks up the template by the typed page ID through FingerprintDao and checks that the host
 * FingerprintFipsActivity has powered the sensor. It then sets the activity's busy flag and starts
 * the verify. The callback registered in onActivityCreated restores the screen and plays the
 * result sound, and onPause stops any verify still running.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.dao.FingerprintDao;
import com.rscja.ht.model.FingerprintInfo;
import com.rscja.ht.ui.FingerprintFipsActivity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.utility.HexUtils;

/**
 * Verifies the finger on the sensor against one template (1:1): the template acquired under the
 * ID entered.
 */
public class TemplateVerifyFragment extends BaseFragment {
    private EditText idEdit;
    private Button verifyButton;
    private TextView infoText;
    private FingerprintDao dao;
    private FingerprintFipsActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template_verify, container, false);
        idEdit = (EditText) view.findViewById(R.id.etID);
        verifyButton = (Button) view.findViewById(R.id.btnVerify);
        infoText = (TextView) view.findViewById(R.id.tvInfo);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVerify();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity and dao are first set here, so startVerify and onPause depend on this having
        // run.
        activity = (FingerprintFipsActivity) getActivity();
        dao = new FingerprintDao(activity);
        activity.fingerprint.setTemplateVerifyCallBack(new TemplateVerifyCallback());
    }

    private void startVerify() {
        FingerprintInfo info = null;
        try {
            // An empty or non-numeric ID such as "12a" makes parseInt throw, so no lookup is made.
            info = dao.findByPageId(Integer.parseInt(idEdit.getText().toString()));
        } catch (NumberFormatException e) {
            Toast.makeText(activity, "ID is not valid!", Toast.LENGTH_SHORT).show();
            return;
        }
        // A stored row without features counts the same as no row at all.
        if (info == null || HexUtils.isEmpty(info.getFeatures())) {
            Toast.makeText(activity, "No template of this ID!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The power check comes after the lookup, so a bad ID is reported even while the sensor is
        // off.
        if (!activity.initSuccess) {
            Toast.makeText(activity, "The fingerprints did not run powered on!", Toast.LENGTH_SHORT).show();
            return;
        }
        // busy stays true and the button stays off until onComplete arrives.
        activity.busy = true;
        verifyButton.setEnabled(false);
        infoText.setText("Processing, please keep finger on the sensor!");
        // The template is stored as a hex string and handed to the sensor as chars.
        activity.fingerprint.startTemplateVerify(HexUtils.hexStringToChars(info.getFeatures()));
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.fingerprint.stopTemplateVerify();
    }

    private class TemplateVerifyCallback implements FingerprintWithFIPS.TemplateVerifyCallBack {
        @Override
        public void onComplete(boolean isSucc, int retCode) {
            activity.busy = false;
            verifyButton.setEnabled(true);
            infoText.setText(isSucc ? "Verify success!" : "Verify fail!");
            AppContext.playSound(isSucc ? SoundUtils.BARCODE_BEEP : SoundUtils.SERROR);
        }

        @Override
        public void messageInfo(String InfoCode) {
            infoText.setText(InfoCode);
        }
    }
}

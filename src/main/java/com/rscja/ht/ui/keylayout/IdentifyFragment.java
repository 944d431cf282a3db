/*
 * Identifies the finger on the sensor against the module's stored templates and shows the matched
 * ID, plus the name if FingerprintDao holds a record for it. With a FIPS host the tap starts an
 * asynchronous identification and IdentificationCallback delivers the result. Otherwise an
 * AsyncTask calls identify in the background. Both paths end in showMatch, which plays a beep or
 * an error sound.
 */
package com.rscja.ht.ui.keylayout;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.dao.FingerprintDao;
import com.rscja.ht.model.FingerprintInfo;
import com.rscja.ht.ui.FingerprintActivity;
import com.rscja.ht.ui.FingerprintFipsActivity;
import com.rscja.ht.util.SoundUtils;

/**
 * Identifies the finger on the sensor (1:N) through the host's module and shows its ID with the
 * name stored when it was acquired.
 */
public class IdentifyFragment extends BaseFragment {
    private Button identButton;
    private TextView infoText;
    private FingerprintDao dao;
    /**
     * Non-null only for a FIPS host; startIdentify and onPause choose their path by it.
     */
    private FingerprintFipsActivity fipsActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_identify, container, false);
        identButton = (Button) view.findViewById(R.id.btnIdent);
        infoText = (TextView) view.findViewById(R.id.tvInfo);
        identButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIdentify();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dao = new FingerprintDao(getActivity());
        if (getActivity() instanceof FingerprintFipsActivity) {
            fipsActivity = (FingerprintFipsActivity) getActivity();
            // Set once; each later startIdentification reports through this callback.
            fipsActivity.fingerprint.setIdentificationCallBack(new IdentificationCallback());
        }
    }

    private void startIdentify() {
        if (fipsActivity != null) {
            if (!fipsActivity.initSuccess) {
                Toast.makeText(getActivity(), "The fingerprints did not run powered on!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The busy flag and disabled button stay until IdentificationCallback.onComplete
            // clears them, so only one identification runs at a time.
            fipsActivity.busy = true;
            identButton.setEnabled(false);
            infoText.setText("Processing, please keep finger on the sensor!");
            fipsActivity.fingerprint.startIdentification();
            return;
        }
        final FingerprintActivity activity = (FingerprintActivity) getActivity();
        infoText.setText("Processing, please keep finger on the sensor!");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // -1 stands for no result, both when the fingerprint object is missing and as the
                // failure value.
                return activity.fingerprint == null ? -1 : activity.fingerprint.identify();
            }

            @Override
            protected void onPostExecute(Integer pageId) {
                // Any negative result counts as not found; 0 or more is a page ID.
                showMatch(pageId >= 0, pageId);
            }
        }.execute();
    }

    private void showMatch(boolean found, int pageId) {
        if (!found) {
            infoText.setText("Identify fail!");
            AppContext.playSound(SoundUtils.SERROR);
            return;
        }
        infoText.setText("ID:" + pageId);
        // A match whose ID has no stored record still shows its ID, just without a name line.
        FingerprintInfo info = dao.findByPageId(pageId);
        if (info != null) {
            infoText.append("\nname:" + info.getName());
        }
        AppContext.playSound(SoundUtils.BARCODE_BEEP);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fipsActivity != null) {
            // Ends a pending identification when the page is left, so the sensor stops waiting for
            // a finger.
            fipsActivity.fingerprint.stopIdentification();
        }
    }

    private class IdentificationCallback implements FingerprintWithFIPS.IdentificationCallBack {
        @Override
        public void onComplete(boolean isSucc, int retCode, int tid) {
            fipsActivity.busy = false;
            identButton.setEnabled(true);
            // The module's retCode is used as the page ID looked up in the database.
            showMatch(isSucc, retCode);
        }

        @Override
        public void messageInfo(String InfoCode) {
            infoText.setText(InfoCode);
        }
    }
}

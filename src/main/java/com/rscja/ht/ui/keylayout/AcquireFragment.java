/*
 * Enrolls a fingerprint under a name and keeps a FingerprintInfo record of it in FingerprintDao,
 * the same store HistoryFragment lists and IdentifyFragment reads names from. With a FIPS host the
 * tap starts an asynchronous enroll, and EnrollCallback delivers the result. Otherwise an
 * AsyncTask runs acquire for the typed ID off the UI thread. Both paths end in saveResult, which
 * stores the record and reports success or failure.
 */
package com.rscja.ht.ui.keylayout;

import android.os.AsyncTask;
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
import com.rscja.ht.ui.FingerprintActivity;
import com.rscja.ht.ui.FingerprintFipsActivity;
import com.rscja.ht.util.DateUtils;
import com.rscja.ht.util.SoundUtils;
import com.rscja.utility.HexUtils;

/**
 * Acquires a finger under a name and keeps it (FingerprintInfo through FingerprintDao). On
 * FingerprintActivity the ID is entered and the module stores the finger under it; on
 * FingerprintFipsActivity the module enrolls the finger and gives the ID.
 */
public class AcquireFragment extends BaseFragment implements View.OnClickListener {
    private EditText idEdit;
    private EditText nameEdit;
    private Button acquireButton;
    private TextView infoText;
    private FingerprintDao dao;
    /**
     * Non-null only when the host is a FingerprintFipsActivity; onClick and onPause pick their
     * path by this field.
     */
    private FingerprintFipsActivity fipsActivity;
    /**
     * Taken from the name box at each tap. saveResult reads it later, so the stored name is the
     * one typed when acquire was pressed.
     */
    private String name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_acquire, container, false);
        idEdit = (EditText) view.findViewById(R.id.etID);
        nameEdit = (EditText) view.findViewById(R.id.etName);
        acquireButton = (Button) view.findViewById(R.id.btnAcquire);
        infoText = (TextView) view.findViewById(R.id.tvInfo);
        acquireButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dao = new FingerprintDao(getActivity());
        if (getActivity() instanceof FingerprintFipsActivity) {
            // The FIPS module gives the ID itself.
            fipsActivity = (FingerprintFipsActivity) getActivity();
            idEdit.setVisibility(View.GONE);
            // The callback is set once here, and every startEnroll from onClick reports back
            // through it.
            fipsActivity.fingerprint.setEnrollCallBack(new EnrollCallback());
        }
    }

    @Override
    public void onClick(View v) {
        name = nameEdit.getText().toString();
        if (fipsActivity != null) {
            if (name.isEmpty()) {
                Toast.makeText(getActivity(), "The name is empty!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!fipsActivity.initSuccess) {
                Toast.makeText(getActivity(), "The fingerprints did not run powered on!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The busy flag and the disabled button stay set until EnrollCallback.onComplete
            // clears them, which prevents a second enroll while one is running.
            fipsActivity.busy = true;
            acquireButton.setEnabled(false);
            infoText.setText("Processing, please keep finger on the sensor!");
            fipsActivity.fingerprint.startEnroll();
            return;
        }

        final int pageId;
        try {
            // An empty or non-numeric ID throws here, so the ID is checked before the name.
            pageId = Integer.parseInt(idEdit.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "ID is not valid!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.isEmpty()) {
            Toast.makeText(getActivity(), "The name is empty!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejects an ID that already has a stored record, so no two records share a page ID.
        if (dao.findByPageId(pageId) != null) {
            Toast.makeText(getActivity(), R.string.template_id_existed, Toast.LENGTH_SHORT).show();
            return;
        }
        final FingerprintActivity activity = (FingerprintActivity) getActivity();
        infoText.setText("Processing, please keep finger on the sensor!");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // A missing fingerprint object gives null, which onPostExecute treats as a failed
                // acquire.
                return activity.fingerprint == null ? null : activity.fingerprint.acquire(pageId);
            }

            @Override
            protected void onPostExecute(String features) {
                // Runs on the UI thread, so saveResult can update the views. Null features means
                // failure.
                saveResult(features != null, pageId, features);
            }
        }.execute();
    }

    /** Stores the acquired finger and shows it, or shows the failure. */
    private void saveResult(boolean success, int pageId, String features) {
        if (!success) {
            infoText.setText("Acquire fail!");
            AppContext.playSound(SoundUtils.SERROR);
            return;
        }
        FingerprintInfo info = new FingerprintInfo();
        info.setPageId(pageId);
        info.setName(name);
        info.setFeatures(features);
        // The record gets the current local time as its creation time.
        info.setCreateTime(DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
        dao.insert(info);
        infoText.setText("Acquire success!\nID:" + pageId + "\nname:" + name);
        AppContext.playSound(SoundUtils.BARCODE_BEEP);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fipsActivity != null) {
            // Stops an enroll still running when the page leaves the screen, so the sensor doesn't
            // keep waiting for a finger.
            fipsActivity.fingerprint.stopEnroll();
        }
    }

    private class EnrollCallback implements FingerprintWithFIPS.EnrollCallBack {
        @Override
        public void onComplete(boolean isSucc, byte[] templateData, int tIDLen, int retCode) {
            fipsActivity.busy = false;
            acquireButton.setEnabled(true);
            // On success the template bytes are kept as a hex string. On failure null is passed,
            // and saveResult stores nothing.
            saveResult(isSucc, tIDLen, isSucc ? HexUtils.bytesToHexString(templateData) : null);
        }

        @Override
        public void messageInfo(String InfoCode) {
            infoText.setText(InfoCode);
        }
    }
}

/*
 * Provides a scanner settings screen for ErDSoftActivity_new, which drives its scanner object and
 * scannerType field. It writes numeric parameters by number, keeps an illumination level on MOTO
 * scanners, and activates licenses on IA400S scanners. Views are fetched with findViewById in
 * onActivityCreated, and all clicks, including the set button, go through onClick, which
 * dispatches on the view id. On MOTO, the illumination parameter is forced to 5 when the
 * fragment's activity is created and written again from the bar in onStop. License activation runs
 * in ActivateTaskNew on a background thread with up to three tries against the shared
 * licenseEngine.
 */
package com.rscja.ht.ui.keylayout;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatevia.barcodecore.BaseEngine;
import com.quatevia.barcodecore.LicenseEngine;
import com.lidroid.xutils.ViewUtils;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.ErDSoftActivity_new;

public class ErDSoftSettingsFragmentNew extends BaseFragment implements View.OnClickListener {

    /**
     * These view fields are assigned in onActivityCreated; onResume relies on that callback having
     * run first.
     */
    private EditText paramValInput;
    private EditText paramNumInput;
    private EditText licenseInput;
    private Button activateButton;
    /**
     * Bound to the btnGetLicense id, so its click fills the license field rather than activating.
     */
    private Button activateButtonAlt;
    private Button setButton;
    private ErDSoftActivity_new activity;

    private TextView illuminationText;
    private SeekBar illuminationBar;
    /**
     * Non-null only for IA400S scanners; ActivateTaskNew checks it before each attempt.
     */
    private LicenseEngine licenseEngine;

    /**
     * Returns true if any network reported as WIFI or MOBILE (in any letter case) is connected.
     * For example, only MOBILE connected still gives true.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = mgr.getAllNetworkInfo();
        boolean isWifi = false;
        boolean isMobile = false;
        for (NetworkInfo networkInfo : info) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                isWifi = true;
            }

            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                isMobile = true;
            }
        }

        return isWifi || isMobile;
    }

    /**
     * Both fields must parse as int, or the input is dropped without a message. The "OK" toast
     * appears whenever parsing succeeds, because setZebraParam returns no result.
     */
    public void applyParameter() {
        String pNum = paramNumInput.getText().toString();
        String pVal = paramValInput.getText().toString();
        int num, val;
        try {
            num = Integer.parseInt(pNum);
            val = Integer.parseInt(pVal);
            // Logs the parsed pair at error level under the tag Scanner_ErD before it is sent.
            Log.e("Scanner_ErD", "set------------num=" + num + "       val=" + val);
            activity.scanner.setZebraParam(activity, num, val);
            UIHelper.showToastMessage(activity, "OK");
        } catch (NumberFormatException ne) {

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an ErDSoftActivity_new, or this cast throws.
        activity = (ErDSoftActivity_new) getActivity();
        licenseInput = (EditText) activity.findViewById(R.id.et_License);

        paramNumInput = (EditText) activity.findViewById(R.id.etParamNum);
        paramValInput = (EditText) activity.findViewById(R.id.etParamVal);

        activateButton = (Button) activity.findViewById(R.id.btnActivate);
        activateButtonAlt = (Button) activity.findViewById(R.id.btnGetLicense);
        setButton = (Button) activity.findViewById(R.id.btnSet);

        illuminationText = (TextView) getActivity().findViewById(R.id.tv_Illumination);
        illuminationBar = (SeekBar) getActivity().findViewById(R.id.sb_illumination);

        // Unlike reading back a stored level, this writes 5 to the scanner each time
        // onActivityCreated runs, so any earlier level is replaced.
        if (activity.scannerType == ErDSoftActivity_new.ScannerType.MOTO) {
            illuminationBar.setMax(10);
            // parameter 764 holds the illumination power level, reset to 5
            int recentVal = 5;
            activity.scanner.setZebraParam(activity, 764, recentVal);
            illuminationBar.setProgress(recentVal);
            // Attached after setProgress so the initial value does not fire the listener; the
            // label is set directly below.
            illuminationBar.setOnSeekBarChangeListener(seekBarListener);
            illuminationText.setText("Illumination Power Level:" + recentVal);
        } else {
            illuminationText.setVisibility(View.GONE);
            illuminationBar.setVisibility(View.GONE);
        }

        // License controls are shown and wired only for this scanner type, and the engine is
        // created and initialized once here.
        if (activity.scannerType == ErDSoftActivity_new.ScannerType.IA400S) {
            licenseInput.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            activateButtonAlt.setVisibility(View.VISIBLE);
            activateButton.setOnClickListener(this);
            activateButtonAlt.setOnClickListener(this);
            licenseEngine = new LicenseEngine(activity, new BaseEngine.OnEngineStatusChangeListener() {
                @Override
                public void onEngineStatusChanged(BaseEngine.EngineStatus engineStatus) {
                    if (engineStatus == BaseEngine.EngineStatus.Connected) {

                    } else if (engineStatus == BaseEngine.EngineStatus.Disconnected) {

                    }
                }
            });

            licenseEngine.initialize();
        }
        // The set button is wired for every scanner type, unlike the license buttons.
        setButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnSet:
                applyParameter();
                break;
            case R.id.btnBrowse:
                UIHelper.startFileManager(activity);
                break;
            case R.id.btnGetLicense:
                // Fills the license field from the host's readLicenseFile.
                licenseInput.setText(activity.readLicenseFile());
                break;
            case R.id.btnActivate: {
                // With no connected WIFI or MOBILE network, the code is never read and only a
                // toast appears.
                if (!isNetworkAvailable()) {
                    Toast.makeText(activity, R.string.msg_network_none, Toast.LENGTH_SHORT).show();
                } else {
                    String licenseCode = licenseInput.getText().toString();
                    if (!licenseCode.isEmpty()) {
                        // Each click builds a new task, since an AsyncTask runs only once.
                        new ActivateTaskNew(licenseCode).execute();
                    } else {
                        Toast.makeText(activity, R.string.prompt_input_activationcode, Toast.LENGTH_SHORT).show();

                    }
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_er_dsoft_set_fragment_new, container, false);
        ViewUtils.inject(this, v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears both parameter fields on every resume.
        paramValInput.setText("");
        paramNumInput.setText("");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only MOTO writes the final bar position back to parameter 764, so a level picked with
        // the bar takes effect when the fragment stops.
        int value = illuminationBar.getProgress();
        if (activity.scannerType == ErDSoftActivity_new.ScannerType.MOTO)
            activity.scanner.setZebraParam(activity, 764, value);
    }

    /**
     * Shows a spinner that a touch outside cannot dismiss, runs the activation off the UI thread,
     * then closes the spinner and toasts the outcome.
     */
    public class ActivateTaskNew extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        private final String licenseCode;

        ActivateTaskNew(String licenseCode) {
            this.licenseCode = licenseCode;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            int paramErrorCount = 0;
            boolean result = false;
            // up to three activation attempts
            while (!result && paramErrorCount < 3) {
                if (licenseEngine != null) {
                    result = licenseEngine.activate(licenseCode);
                }
                paramErrorCount++;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean activateSucceeded) {
            onActivationResult(activateSucceeded);
        }

        protected void onActivationResult(Boolean activateSucceeded) {
            progressDialog.cancel();
            if (activateSucceeded) {
                Toast.makeText(activity, R.string.prompt_activate_successfully, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.prompt_activate_Activatefail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            illuminationText.setText("Illumination Power Level:" + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}

/*
 * Provides a settings screen for the 2D scanner that ErDSoftActivity holds in barcodeReader. Users
 * can read and write numeric scanner parameters by number, write a scanner camera id after a
 * confirmation dialog, and set an illumination level that onStop writes back on MOTO hardware. On
 * IA400S hardware, users can activate a license through LicenseEngine on a background ActivateTask
 * that makes up to three tries. The call order matters: onCreateView injects the annotated views,
 * onActivityCreated captures the host activity and builds the hardware-specific controls, and
 * onResume clears the inputs and hides the camera controls, which resetState can show again.
 */
package com.rscja.ht.ui.keylayout;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.ui.ErDSoftActivity;
import com.zebra.adc.decoder.Barcode2DWithSoft;

public class ErDSoftSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onActivityCreated, and every handler and callback below dereferences it, so none of
     * them may run before that point.
     */
    private ErDSoftActivity activity;
    FilePathReceiver receiver = new FilePathReceiver();
    /**
     * Filled by ViewUtils.inject in onCreateView from the annotation ids; these fields are null
     * before that call.
     */
    @ViewInject(R.id.etParamVal)
    private EditText paramValInput;
    @ViewInject(R.id.etParamNum)
    private EditText paramNumInput;
    @ViewInject(R.id.et_License)
    private EditText licenseInput;
    @ViewInject(R.id.btnActivate)
    private Button activateButton;
    @ViewInject(R.id.btnGetLicense)
    private Button getLicenseButton;
    @ViewInject(R.id.btnHoneywell)
    private Button honeywellButton;
    @ViewInject(R.id.btnMoto)
    private Button motoButton;
    @ViewInject(R.id.btnReadID)
    private Button readIdButton;
    @ViewInject(R.id.txtTip)
    private TextView tipText;

    /**
     * Looked up through the activity in onActivityCreated rather than injected.
     */
    private TextView illuminationText;
    private SeekBar illuminationBar;
    /**
     * Created only for IA400S hardware and stays null otherwise; ActivateTask checks it for null
     * before each activate call.
     */
    private LicenseEngine licenseEngine;

    /**
     * The camera id is written only when YES is pressed, and NO just closes the dialog. The 2000
     * ms "OK!" toast does not depend on any result from the write.
     */
    private void showCameraConfirmDialog(final int cameraId) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(R.string.tip_2D_setting_msg);
        b.setTitle("warning");
        b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                activity.barcodeReader.writeScannerCameraId(cameraId);
                UIHelper.showToastWithDuration(activity, "OK!", 2000);
                arg0.dismiss();
            }
        });
        b.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Returns true when at least one network whose type name is WIFI or MOBILE (in any letter
     * case) reports connected; other type names are ignored. For example, WIFI disconnected and
     * MOBILE connected gives false || true, which is true.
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

    @Override
    public void resetState() {
        // Only models whose name contains "8909" get the camera controls back; on other models
        // they stay hidden as onResume left them.
        if (AppContext.getModel().contains("8909")) {
            honeywellButton.setVisibility(View.VISIBLE);
            motoButton.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
            readIdButton.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btnGet)
    public void btnGet_onClick(View v) {
        String pNum = paramNumInput.getText().toString();
        try {
            // Input that is not an integer, such as "abc" or an empty field, throws here and is
            // swallowed, so the value field keeps its old text.
            int num = Integer.parseInt(pNum);
            int val = activity.barcodeReader.getNumParameter(num);
            paramValInput.setText(Integer.toString(val));
        } catch (NumberFormatException ne) {

        }
    }

    @OnClick(R.id.btnHoneywell)
    public void btnHoneywell_onClick(View v) {
        // Passes camera id 5 to the confirmation dialog; the id is written only if the user
        // confirms.
        showCameraConfirmDialog(5);
    }

    @OnClick(R.id.btnMoto)
    public void btnMoto(View v) {
        // Passes camera id 1 to the confirmation dialog; the id is written only if the user
        // confirms.
        showCameraConfirmDialog(1);
    }

    @OnClick(R.id.btnReadID)
    public void btnReadID(View v) {
        // Reads the id from the scanner on every click, so the toast shows whatever the last
        // confirmed write stored.
        UIHelper.showToastWithDuration(activity, "CameraID:" + activity.barcodeReader.readScannerCameraId(), 2000);
    }

    @OnClick(R.id.btnSet)
    public void btnSet_onClick(View v) {
        String pNum = paramNumInput.getText().toString();
        String pVal = paramValInput.getText().toString();
        int num, val;
        try {
            // Both fields must parse before setParameter is called; if either fails, nothing is
            // sent and no toast appears.
            num = Integer.parseInt(pNum);
            val = Integer.parseInt(pVal);
            boolean ret = activity.barcodeReader.setParameter(num, val);
            // The success or failure message follows the boolean that setParameter returns.
            UIHelper.showToast(activity, ret ? R.string.er_dsoft_Set_succ : R.string.er_dsoft_Set_fail);
        } catch (NumberFormatException ne) {

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an ErDSoftActivity, or this cast throws ClassCastException.
        activity = (ErDSoftActivity) getActivity();

        // These are looked up through the activity's view tree, which works here because the
        // fragment's inflated view is attached by this point.
        illuminationText = (TextView) getActivity().findViewById(R.id.tv_Illumination);
        illuminationBar = (SeekBar) getActivity().findViewById(R.id.sb_illumination);

        if (activity.barcodeReader.getHardwareType() == Barcode2DWithSoft.HardwareType.MOTO) {
            illuminationBar.setMax(10);
            // parameter 764 holds the illumination power level (0..10)
            int recentVal = activity.barcodeReader.getNumParameter(764);
            // Clamps the stored value into the bar's 0..10 range, so 15 becomes 10 and -1 becomes
            // 0.
            if (recentVal > 10)
                recentVal = 10;
            if (recentVal < 0)
                recentVal = 0;
            illuminationBar.setProgress(recentVal);
            // The listener is attached after setProgress, so the initial value does not fire
            // onProgressChanged; the label is set explicitly on the next line instead.
            illuminationBar.setOnSeekBarChangeListener(seekBarListener);
            illuminationText.setText("Illumination Power Level:" + recentVal);
        } else {
            illuminationText.setVisibility(View.GONE);
            illuminationBar.setVisibility(View.GONE);
        }

        // The license controls exist only for this hardware, and their clicks go through onClick
        // via this rather than through @OnClick.
        if (activity.barcodeReader.getHardwareType() == Barcode2DWithSoft.HardwareType.IA400S) {
            licenseInput.setVisibility(View.VISIBLE);
            getLicenseButton.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            getLicenseButton.setOnClickListener(this);
            activateButton.setOnClickListener(this);
            licenseEngine = new LicenseEngine(activity, new BaseEngine.OnEngineStatusChangeListener() {
                @Override
                public void onEngineStatusChanged(BaseEngine.EngineStatus engineStatus) {
                    if (engineStatus == BaseEngine.EngineStatus.Connected) {

                    } else if (engineStatus == BaseEngine.EngineStatus.Disconnected) {

                    }
                }
            });

            // The engine is initialized once here, and later activations in ActivateTask reuse
            // this instance.
            licenseEngine.initialize();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnBrowse:
                UIHelper.startFileManager(activity);
                break;
            case R.id.btnGetLicense:
                // Replaces the license field with whatever the host activity's readLicenseKey
                // returns.
                licenseInput.setText(activity.readLicenseKey());
                break;
            case R.id.btnActivate: {
                // The network is checked first, so an empty code with no network produces only the
                // network message.
                if (!isNetworkAvailable()) {
                    Toast.makeText(activity, R.string.msg_network_none, Toast.LENGTH_SHORT).show();
                } else {
                    String licenseCode = licenseInput.getText().toString();
                    if (!licenseCode.isEmpty()) {
                        // A new task is created on every click, because an AsyncTask instance can
                        // be executed only once.
                        new ActivateTask(licenseCode).execute();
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
        View v = inflater.inflate(R.layout.fragment_er_dsoft_set, container, false);
        ViewUtils.inject(this, v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the parameter fields start empty and the camera controls start
        // hidden until resetState shows them.
        paramValInput.setText("");
        paramNumInput.setText("");
        honeywellButton.setVisibility(View.GONE);
        motoButton.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
        readIdButton.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only MOTO hardware writes the bar's progress back to parameter 764; on other hardware
        // the bar is hidden and nothing is written.
        int value = illuminationBar.getProgress();
        if (activity.barcodeReader.getHardwareType() == Barcode2DWithSoft.HardwareType.MOTO)
            activity.barcodeReader.setParameter(764, value);
    }

    private class FilePathReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arg1) {
            String action = arg1.getAction();
            String path = "";
            if (action.equals(FileManagerActivity.ACTION_FILE_SELECTED)) {

                path = arg1.getStringExtra("filepath");

            }
        }

    }

    /**
     * Shows a spinner on the UI thread, runs the activation off it, and then reports the result on
     * the UI thread through onActivationResult.
     */
    public class ActivateTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("wait...");
            // Touching outside the dialog does not dismiss the spinner while activation runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        private final String licenseCode;

        ActivateTask(String licenseCode) {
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
            // The spinner is closed before either outcome toast is shown.
            progressDialog.cancel();
            if (activateSucceeded) {
                Toast.makeText(activity, R.string.prompt_activate_successfully, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.prompt_activate_Activatefail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only updates the label as the bar moves; the chosen level reaches the scanner when onStop
     * writes it.
     */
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

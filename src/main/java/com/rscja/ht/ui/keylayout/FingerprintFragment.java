/*
 * Drives a Morpho fingerprint module from one screen. Buttons enroll a user under a numeric ID and
 * name, capture a fingerprint (optionally encrypted), erase the whole base and set a key. Other
 * buttons read or write the security level and read the device ID and descriptor. Enroll and
 * capture run through the activity's fingerprint object, which reports progress and results to the
 * EnrollListener and CaptureListener installed in onActivityCreated. Those listeners update
 * infoText and the shared progress dialog, then dismiss it and play a success or error sound. When
 * the image box is ticked, enrollment writes a WSQ file that displayImage decodes into imageView.
 */
package com.rscja.ht.ui.keylayout;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cognaxon.WSQlib;
import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.FingerprintWithMorpho;
import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.FingerprintMorphoActivity;
import com.rscja.ht.util.SoundUtils;

import java.io.File;

public class FingerprintFragment extends BaseFragment implements View.OnClickListener {
    Button enrollButton,captureButton,versionButton, cleanAllButton, setKeyButton, idButton, safetyLevelButton, getSafetyLevelButton;
    Spinner safetySpinner;
    EditText nameEdit, idEdit, keyEdit;
    TextView infoText, plaintextView;
    CheckBox encryptCheckBox;
    private CheckBox imageCheckBox;
    /**
     * Assigned in onActivityCreated; every device call goes through its fingerprint field.
     */
    private FingerprintMorphoActivity morphoActivity;
    private ImageView   imageView;
    /**
     * Created lazily by showProgressDialog and reused afterwards; it stays null until the first
     * enroll or capture.
     */
    ProgressDialog progressDialog = null;

    /**
     * Decodes the WSQ image written during enrollment; it is created in bindViews.
     */
    private WSQlib wsqLib;

    /**
     * Called from onCreateView with the new view, so every widget exists before onActivityCreated
     * reads safetySpinner.
     */
    private void bindViews(View view){
        safetySpinner = (Spinner) view.findViewById(R.id.spSafe);
        safetyLevelButton = (Button) view.findViewById(R.id.btnSafetylevel);
        getSafetyLevelButton = (Button)  view.findViewById(R.id.btnGetSafetylevel);
        plaintextView = (TextView) view.findViewById(R.id.tv_plaintext);
        keyEdit = (EditText) view.findViewById(R.id.etKey);
        captureButton = (Button) view.findViewById(R.id.btnCapturet);
        versionButton = (Button) view.findViewById(R.id.btnGetVersion);
        infoText = (TextView) view.findViewById(R.id.tvInfo);
        nameEdit = (EditText) view.findViewById(R.id.etFirstName);
        idEdit = (EditText) view.findViewById(R.id.etID);
        enrollButton = (Button)  view.findViewById(R.id.btnEnroll);
        cleanAllButton = (Button)  view.findViewById(R.id.btnCleanAll);
        setKeyButton = (Button)  view.findViewById(R.id.btSetKey);
        idButton = (Button) view.findViewById(R.id.btnGetID);
        encryptCheckBox = (CheckBox) view.findViewById(R.id.cbEncrypt);

        idButton.setOnClickListener(this);
        cleanAllButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        enrollButton.setOnClickListener(this);
        versionButton.setOnClickListener(this);
        getSafetyLevelButton.setOnClickListener(this);
        safetyLevelButton.setOnClickListener(this);
        setKeyButton.setOnClickListener(this);

        imageView = (ImageView)view.findViewById(R.id.imageView);
        imageCheckBox = (CheckBox)view.findViewById(R.id.cbImage);
        wsqLib = new WSQlib();
    }

    private String getFingerprintDir()
    {
        return AppConfig.handsetDir + "Fingerprint";
    }

    private String getImageFileName()
    {
        return "fingerprintImg.wsq";
    }

    /**
     * Must match the directory and file name passed to startEnroll. With handsetDir followed by
     * "Fingerprint" as the directory, the image is read from that directory plus the separator
     * plus fingerprintImg.wsq.
     */
    private String getImagePath()
    {
        return getFingerprintDir() + File.separator + getImageFileName();
    }

    private void displayImage()
    {
        // ret receives the width in ret[0] and the height in ret[1]. A bitmap is built only when
        // both are positive; otherwise imageView keeps its current state.
        int[] ret = new int[2];
        int[] imageData = wsqLib.ReadImageFromFile(ret, getImagePath());
        if (ret[0] > 0 && ret[1] > 0) {
            Bitmap image = Bitmap.createBitmap(
                    imageData,
                    ret[0], //bitmap width
                    ret[1], //bitmap height
                    Bitmap.Config.RGB_565
            );
            imageView.setImageBitmap(image);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * showMessage and dismissProgress do nothing until the dialog has been created.
     */
    public void showMessage(String msg) {
        if (progressDialog != null)
            progressDialog.setMessage(msg);
    }

    void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    void beginProcessing() {
        showProgressDialog();
    }

    /**
     * The dialog is bound to morphoActivity, so this needs onActivityCreated to have run. It
     * cannot be cancelled by the user, so only the listeners, the enroll error path and onPause
     * close it.
     */
    public void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(morphoActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("wait...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        morphoActivity = (FingerprintMorphoActivity) getActivity();
        // Levels 0 to 2 map directly to spinner positions; any other value, such as -1, leaves the
        // spinner at its default.
        int level = morphoActivity.fingerprint.getMorphoSecurityLevel();
        if(level >= 0 && level <= 2)
        {
            safetySpinner.setSelection(level);
        }
        // The callbacks are registered after bindViews has run, because they write to infoText,
        // imageView and plaintextView.
        morphoActivity.fingerprint.setPtEnrollCallBack(new EnrollListener());
        morphoActivity.fingerprint.setPtCaptureCallBack(new CaptureListener());

    }


    class EnrollListener implements FingerprintWithMorpho.EnrollCallBack
    {

        @Override
        public void messageInfo(String msg, int stage) {
            infoText.setText(msg);
            showMessage(msg);
        }

        @Override
        public void onComplete(boolean ret, int errorCode) {
            Log.e("FingerprintWithMorpho", "onComplete>>"+ret);
            dismissProgress();
            if(ret)
            {
                // playSound(SoundUtils.BARCODE_BEEP) follows success and playSound(SoundUtils.SERROR) failure, here and in
                // CaptureListener.
                AppContext.playSound(SoundUtils.BARCODE_BEEP);
                // The image follows the checkbox's state at completion; when it is unticked, any
                // earlier image is cleared and hidden.
                if (imageCheckBox.isChecked())
                {
                    displayImage();
                }
                else
                {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }

            }else
            {
                AppContext.playSound(SoundUtils.SERROR);
            }


        }


    }

    class CaptureListener implements FingerprintWithMorpho.PtCaptureCallBack
    {

        @Override
        public void messageInfo(String msg, int stage) {
            // Messages are put in front with CRLF, so infoText shows the newest first and keeps
            // the earlier ones below.
            infoText.setText(msg+"\r\n"+infoText.getText());
            Log.e("FingerprintWithMorpho", "msg---->"+msg);
            showMessage(msg);
        }

        @Override
        public void onComplete(boolean ret, byte[] plaintext_buf, int errorCode) {
            dismissProgress();
            if(ret)
            {
                // The plaintext is shown as hex using the buffer's full length; a null buffer
                // leaves plaintextView unchanged.
                if(plaintext_buf != null) {
                    String str = HexUtils.bytesToHexString(plaintext_buf, plaintext_buf.length);
                    plaintextView.setText(str);
                }
                AppContext.playSound(SoundUtils.BARCODE_BEEP);
            }else
            {
                AppContext.playSound(SoundUtils.SERROR);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btSetKey:{

                // The key bytes come from the typed text in the platform default charset and are
                // not parsed as hex; an empty field does nothing and shows no toast.
                String key = keyEdit.getText().toString();

                if(key != null && key.length()>0) {
                    byte[] decodedKey = key.getBytes();
                    morphoActivity.fingerprint.setMorphoLoadKs(decodedKey);
                    Toast.makeText(getActivity(), "success", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.btnCapturet:

                // The dialog is shown before the capture starts, so callback messages have a
                // dialog to appear in.
                beginProcessing();
                imageView.setVisibility(View.GONE);
                infoText.setText("Processing, please keep finger on the sensor!");
                // The encrypt checkbox decides whether an encrypted capture is requested; the hex
                // result arrives through CaptureListener.
                morphoActivity.fingerprint.startPtCapture(encryptCheckBox.isChecked());
                break;

            case R.id.btnCleanAll:

                if (morphoActivity.fingerprint.morphoEraseAllBase())
                {
                    Toast toast= Toast.makeText(morphoActivity, "Success!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else
                {
                    Toast toast= Toast.makeText(morphoActivity, "fail!", Toast.LENGTH_SHORT);
                    toast.show();
                }

                break;

            case R.id.btnEnroll:
                // Hide the soft keyboard
                InputMethodManager imm = (InputMethodManager) morphoActivity.getSystemService(morphoActivity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(morphoActivity.getWindow().getDecorView().getWindowToken(), 0);
                }
                String name = nameEdit.getText().toString();
                String id = idEdit.getText().toString();

                // The ID is checked before the name, so when both are empty only the ID message
                // appears.
                if (id.isEmpty()){
                    Toast.makeText(morphoActivity, "ID is not valid!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.isEmpty()){
                    Toast.makeText(morphoActivity, "The name is empty!", Toast.LENGTH_SHORT).show();
                    return;
                }
                beginProcessing();
                infoText.setText("Processing, please keep finger on the sensor!");
                // The timeout is set again before every enrollment.
                morphoActivity.fingerprint.setTimeOut(30);
                try {
                    if (imageCheckBox.isChecked())
                    {
                        // Integer.parseInt throws on a non-numeric or out-of-range ID. The catch
                        // below then closes the dialog and shows the error in infoText instead of
                        // waiting for a callback.
                        morphoActivity.fingerprint.startEnroll(Integer.parseInt(id), name, getFingerprintDir(), getImageFileName());
                    }
                    else
                    {
                        morphoActivity.fingerprint.startEnroll(Integer.parseInt(id), name);
                    }

                } catch (Exception e) {
                    dismissProgress();
                    String msg = "startEnroll error>>>"+e.getMessage();
                    Log.e("FingerprintWithMorpho", msg);
                    infoText.setText(msg);
                }
                break;

            case R.id.btnSafetylevel:
                int position = safetySpinner.getSelectedItemPosition();
                if(position<0||position>2)
                {
                    Toast.makeText(getActivity(), "fail", Toast.LENGTH_SHORT).show();
                }
                morphoActivity.fingerprint.setMorphoSecurityLevel(position);
                Toast.makeText(getActivity(), "success", Toast.LENGTH_SHORT).show();
                break;

            case R.id.btnGetSafetylevel:

                // -1 is treated as failure; any other value is shown as the level.
                int level = morphoActivity.fingerprint.getMorphoSecurityLevel();
                String str2;
                if (level == -1) {
                    str2 = "fail";
                    Toast.makeText(getActivity(), str2, Toast.LENGTH_SHORT).show();
                }else{
                    str2 = "SecurityLevel:";
                    str2 += level;
                    Toast.makeText(getActivity(), str2, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btnGetID:

                String str = morphoActivity.fingerprint.getMorphoPIDSN();
                str = "ID:" + str;
                infoText.setText(str);
                break;

            case R.id.btnGetVersion:

                String version = morphoActivity.fingerprint.getMorphoDescriptor();
                version = "version:" + version;
                infoText.setText(version);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_acquisition_morpho_fragment, container,  false);
        bindViews(view);
        return view;
    }

    @Override
    public void onPause() {
        // Leaving the screen clears the message log and closes any open progress dialog.
        super.onPause();
        Log.e("FingerprintWithMorpho", "-----------onPause----------------");
        infoText.setText("");
        dismissProgress();
    }

}

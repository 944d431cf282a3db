/*
 * Runs one fingerprint identification off the UI thread and shows the result. Each run captures an
 * image, optionally uploads it to the host activity's image file, generates features into buffer
 * B0 and searches stored templates from B0. The AsyncTask writes its outputs into the fragment's
 * fields (imgQuality, imgErrCode, templateIds, matchScores), and onPostExecute reads them back on
 * the UI thread. All device calls go through the fingerprint object of the host
 * FingerprintZAZActivity, so the fragment must be attached to that activity before a run starts.
 */
package com.rscja.ht.ui.fingerprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.rscja.deviceapi.FingerprintWithZAZ;
import com.rscja.ht.R;
import com.rscja.ht.ui.FingerprintZAZActivity;
import com.rscja.ht.ui.keylayout.BaseFragment;

public class FingerprintIdentifyFragment extends BaseFragment implements View.OnClickListener {

    private String tag = "IdentifyFragment";
    private FingerprintZAZActivity activity;
    private EditText editTemplateId;
    private EditText editImgQuality;
    private CheckBox cbShowImg;
    private ImageView ivFingerprint;

    private void bindViews(View v) {
        // The cast throws ClassCastException if the host is any other activity; every later device
        // and dialog call depends on this reference.
        activity = (FingerprintZAZActivity) getActivity();
        editTemplateId = (EditText) v.findViewById(R.id.et_templateId);
        editImgQuality = (EditText) v.findViewById(R.id.et_imgQuality);
        btnIdentify = (Button) v.findViewById(R.id.btn_identification);
        btnIdentify.setOnClickListener(this);
        cbShowImg = (CheckBox) v.findViewById(R.id.cb_showImg);
        ivFingerprint = (ImageView) v.findViewById(R.id.iv_fingerprint);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_identify, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_identification) {
            identify();
        }
    }

    /**
     * Each click starts a new task, and runs share the fragment's result fields.
     */
    private void identify() {
        // The raw AsyncTask receives the Void[] passed to execute as its Object[] params, so the
        // cast to Void[] in doInBackground succeeds.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return doIdentify((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                // doIdentify always returns a boxed int, so this cast and the comparison in
                // onIdentifyResult never see null.
                onIdentifyResult((Integer) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.progressDialog.setMessage(getString(R.string.identifying));
                activity.progressDialog.show();
                // Disabling the checkbox keeps the value read in doInBackground and again in
                // onIdentifyResult the same for the whole run.
                cbShowImg.setEnabled(false);
                editTemplateId.getText().clear();
                editImgQuality.getText().clear();
                ivFingerprint.setImageBitmap(null);
            }

            // Returns the last device status written to errCode. It is -1 if an exception is
            // thrown.
            private Integer doIdentify(Void... voids) {
                // A one-element array lets each device call write its status back; -1 remains if
                // no call writes it.
                int[] errCode = {-1};
                try {

                    // Step1: 获取图像
                    imgQuality = activity.fingerprint.getImage(errCode);
                    Log.e(tag, "imgQuality=" + imgQuality);

                    // Step1.5: 上传图像
                    if (cbShowImg.isChecked()) {
                        // The upload status goes into the field imgErrCode and not into errCode,
                        // so a failed upload does not change the identify result.
                        int imgFileSize = activity.fingerprint.upImageData(0, activity.getImageFilePath(), imgErrCode);
                        Log.e(tag, "imgErrCode=" + imgErrCode[0] + ", imgFileSize=" + imgFileSize);
                    }

                    // Step2: 生成特征码到缓存区B0
                    if (imgQuality > 0) {
                        if (activity.fingerprint.generate(FingerprintWithZAZ.BufferEnum.B0, errCode)) {
                            // Step3: 高速搜索特征码
                            activity.fingerprint.search(FingerprintWithZAZ.BufferEnum.B0, 0, 1000, templateIds, matchScores,
                                    errCode);
                        }
                    }
                } catch (Exception e) {
                    // This overwrites any status a device call wrote before the exception, so
                    // every thrown failure is reported as -1.
                    errCode[0] = -1;
                    Log.e(tag, e.getMessage());
                }
                // 确定结果
                return errCode[0];
            }

            private void onIdentifyResult(Integer res) {
                Log.e(tag, "res=" + res);
                activity.progressDialog.dismiss();
                cbShowImg.setEnabled(true);
                // The template id is shown only when the last status is 0. The image is decoded
                // only when the upload in this run also reported 0.
                if (res == 0) {
                    editTemplateId.setText(String.valueOf(templateIds[0]));
                    editImgQuality.setText(String.valueOf(imgQuality));
                    if (cbShowImg.isChecked()) {
                        if (imgErrCode[0] == 0) {
                            Bitmap bm = BitmapFactory.decodeFile(activity.getImageFilePath());
                            ivFingerprint.setImageBitmap(bm);
                        }
                    }
                } else {
                    editTemplateId.getText().clear();
                    editImgQuality.getText().clear();
                    activity.showToast(activity.getErrorMessage(res));
                }
            }
        }.execute(new Void[0]);
    }

    private Button btnIdentify;
    /**
     * Starts at -1, so the image is not shown until an upload has reported 0.
     */
    private int[] imgErrCode = {-1};
    private int imgQuality; // 图像质量
    /**
     * Single-element output arrays that search fills in. Index 0 is read only after a status of 0.
     */
    private int[] templateIds = new int[1]; // 匹配到的模板编号
    private int[] matchScores = new int[1]; // 指纹对比得分
}

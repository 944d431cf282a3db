/*
 * Enrolls a fingerprint under a template number that the user types in, and keeps the device's
 * template-format parameter in step with a radio group. Registration runs in an AsyncTask: it
 * checks the number, captures three images into buffers B0, B1 and B2, merges them into B0, stores
 * B0 under the number, then uploads B0 and writes its bytes as hex text to the activity's data
 * file. doRegister returns -11, -12 or -13 for its own input checks, and onRegisterResult maps
 * those to specific toasts. Any other value is treated as a device status and shown through
 * getErrorMessage. The field errCode carries only the image-upload status from the background task
 * to onPostExecute.
 */
package com.rscja.ht.ui.fingerprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rscja.deviceapi.FingerprintWithZAZ;
import com.rscja.ht.R;
import com.rscja.ht.callback.Callback;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.ui.FingerprintZAZActivity;
import com.rscja.ht.ui.keylayout.BaseFragment;

public class FingerprintRegisterFragment extends BaseFragment implements View.OnClickListener {

    private FingerprintZAZActivity activity;
    private String tag = "RegisterFragment";
    /**
     * Status of the latest image upload. doRegister and applySecurityLevel declare locals with the
     * same name, so code inside them must write FingerprintRegisterFragment.this.errCode to reach
     * this field.
     */
    private int[] errCode = {-1};
    private EditText editTemplateId;
    private EditText editName;
    private TextView tvImgQuality;
    private CheckBox cbShowImg;
    private ImageView ivFingerprint;
    private RadioGroup modeGroup;

    private void bindViews(View v) {
        activity = (FingerprintZAZActivity) getActivity();

        editTemplateId = (EditText) v.findViewById(R.id.et_templateId);
        editName = (EditText) v.findViewById(R.id.et_name);
        btnRegister = (Button) v.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);

        // 图像质量
        tvImgQuality = (TextView) v.findViewById(R.id.tv_imgQuality);
        // Shows the imgQuality field, which is 0 until a registration has run.
        tvImgQuality.setText(String.format(getString(R.string.img_quality), imgQuality));

        // 是否显示指纹图像
        cbShowImg = (CheckBox) v.findViewById(R.id.cb_showImg);
        // 显示指纹
        ivFingerprint = (ImageView) v.findViewById(R.id.iv_fingerprint);

        // 指纹模板格式
        modeGroup = (RadioGroup) v.findViewById(R.id.radioGroup_mode);

        // This has to follow the findViewById for modeGroup, because the callback it registers
        // uses modeGroup.
        loadSecurityLevel();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {
            startRegister();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Maps a radio id to a format value: rb_secret gives 0, rb_ANSI378 gives 2, and rb_iso19794_2
     * or any other id gives 1. It returns setParam's success flag and discards the local status
     * array.
     */
    private boolean applySecurityLevel(int key) {
        int value;
        int[] errCode = {-1};
        switch (key) {
            case R.id.rb_secret:
                value = 0;
                break;
            case R.id.rb_ANSI378:
                value = 2;
                break;
            case R.id.rb_iso19794_2:
            default:
                value = 1;
                break;
        }
        // 参数8：指纹模板格式
        return activity.fingerprint.setParam(8, value, errCode);
    }

    private void loadSecurityLevel() {
        // Reading and syncing the parameter happens only when the activity invokes onAccept on
        // this callback. If onCancel is invoked instead, nothing is checked and no change listener
        // is attached.
        activity.setResultListener(new Callback() {
            @Override
            public void onAccept() {
                // Any value other than 0 or 2 selects the ISO option. For example, a reading of 5
                // checks rb_iso19794_2 and then writes 1 back.
                int value = activity.fingerprint.getParam(8);
                Log.e(tag, "getParam value=" + value);
                int key;
                switch (value) {
                    case 0:
                        key = R.id.rb_secret;
                        break;
                    case 2:
                        key = R.id.rb_ANSI378;
                        break;
                    case 1:
                    default:
                        key = R.id.rb_iso19794_2;
                        break;
                }
                RadioButton rb = (RadioButton) modeGroup.findViewById(key);
                // The button is checked before the change listener below is attached, so this
                // programmatic check does not show a toast.
                rb.setChecked(true);
                // Writes the chosen value back even when it matches the reading, which turns an
                // unrecognised reading into 1.
                applySecurityLevel(key);

                // 切换指纹模板格式
                modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int key) {
                        // This key is the newly checked radio id and hides the outer variable of
                        // the same name.
                        boolean res = applySecurityLevel(key);
                        activity.showToastById(res ? R.string.setting_succ : R.string.setting_fail);
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void startRegister() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return doRegister((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onRegisterResult((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.progressDialog.setMessage(getString(R.string.collecting));
                activity.progressDialog.show();
                tvImgQuality.setText(String.format(getString(R.string.img_quality), 0));
                ivFingerprint.setImageBitmap(null);
                // Disabling the checkbox keeps its checked state fixed between the upload decision
                // in doRegister and the image display in onRegisterResult.
                cbShowImg.setEnabled(false);
            }

            private Integer doRegister(Void... voids) {
                int[] errCode = {-1};
                // res starts at -1, which is returned if the catch blocks run before any device
                // call writes a status.
                int res = errCode[0];
                try {
                    int templateId; // 指纹编号
                    String tmpTemplateId = editTemplateId.getText().toString();
                    // The input rules are: an empty field gives -11, and a number outside 1 to
                    // 1000 gives -12. For example, entering 1001 returns -12.
                    if (TextUtils.isEmpty(tmpTemplateId)) {
                        res = -11; // 请输入指纹编号
                    } else if (Integer.valueOf(tmpTemplateId) < 1 || Integer.valueOf(tmpTemplateId) > 1000) {
                        res = -12; // 指纹编号只能是1-1000
                    } else {
                        templateId = Integer.valueOf(tmpTemplateId);
                        // A number that already holds a template gives -13 before any capture
                        // starts.
                        if (activity.fingerprint.exists(templateId)) {
                            res = -13; // 该指纹编号已存在
                        } else {
                            // 指纹录入

                            // Step1: 获取图像
                            imgQuality = activity.fingerprint.getImage(errCode);
                            Log.e(tag, "imgQuality=" + imgQuality);
                            if (imgQuality <= 0) {
                                // Each step below returns the status from its failed call right
                                // away, so later buffers are not filled.
                                return errCode[0];
                            }

                            // Step2: 生成特征码到缓存区B0
                            if (!activity.fingerprint.generate(FingerprintWithZAZ.BufferEnum.B0, errCode)) {
                                return errCode[0];
                            }
                            // Step3: 第二次获取图像
                            imgQuality = activity.fingerprint.getImage(errCode);
                            Log.e(tag, "imgQuality2=" + imgQuality);
                            if (imgQuality <= 0) {
                                return errCode[0];
                            }

                            // Step3.5: 生成特征码到缓存区B1
                            if (!activity.fingerprint.generate(FingerprintWithZAZ.BufferEnum.B1, errCode)) {
                                return errCode[0];
                            }
                            // Step4: 第三次获取图像
                            imgQuality = activity.fingerprint.getImage(errCode);
                            Log.e(tag, "imgQuality3=" + imgQuality);

                            // Step4.5: 上传图像
                            if (cbShowImg.isChecked()) {
                                // The upload runs before the third image's quality is checked, so
                                // the file can be written even when that capture is then rejected.
                                int imgFileSize = activity.fingerprint.upImageData(0, activity.getImageFilePath(), FingerprintRegisterFragment.this.errCode);
                                Log.e(tag, "imgErrCode=" + FingerprintRegisterFragment.this.errCode[0] + ", imgFileSize=" + imgFileSize);
                            }

                            if (imgQuality <= 0) {
                                return errCode[0];
                            }

                            // Step5: 生成特征码到缓存区B2
                            if (!activity.fingerprint.generate(FingerprintWithZAZ.BufferEnum.B2, errCode)) {
                                return errCode[0];
                            }

                            // Step6: 合并缓存区B0，B1，B2中的数据
                            if (!activity.fingerprint.merge(FingerprintWithZAZ.BufferEnum.B0, 3, errCode)) {
                                return errCode[0];
                            } else {
                                Log.e(tag, "merge errCode=" + errCode[0]);
                            }

                            // Step7: 将缓存区B0中的特征码保存到指纹编号
                            if (!activity.fingerprint.storeChar(templateId, FingerprintWithZAZ.BufferEnum.B0, errCode)) {
                                return errCode[0];
                            }

                            // 获取特征值，并保存文本文件
                            byte[] charBuffer = activity.fingerprint.upChar(FingerprintWithZAZ.BufferEnum.B0, errCode);
                            // A null or empty buffer only skips the text file. res is still set to
                            // 0 and registration counts as successful.
                            if (charBuffer != null && charBuffer.length > 0) {
                                Log.e(tag, "dataLength=" + charBuffer.length + ", errCode=" + errCode[0]);
                                String hexStr = FileUtils.bytesToHex(charBuffer, charBuffer.length);
                                FileUtils.writeTextWithDirs(activity.getDataFilePath(), hexStr, false);
                            }

                            // 注册成功
                            res = 0;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e(tag, e.getMessage());
                    // errCode here is the local array, so res becomes the status of the last
                    // device call, or -1 if none ran.
                    res = errCode[0];
                } catch (Exception e) {
                    Log.e(tag, e.getMessage());
                    res = errCode[0];
                }
                return res;
            }

            private void onRegisterResult(Integer res) {
                Log.e(tag, "res=" + res);
                activity.progressDialog.dismiss();
                cbShowImg.setEnabled(true);
                switch (res) {
                    case 0:
                        // Shows the quality of the third capture, the last value assigned to
                        // imgQuality.
                        tvImgQuality.setText(String.format(getString(R.string.img_quality), imgQuality));
                        if (cbShowImg.isChecked()) {
                            // This reads the fragment-level upload status written in doRegister,
                            // not the local array.
                            if (errCode[0] == 0) {
                                Bitmap bm = BitmapFactory.decodeFile(activity.getImageFilePath());
                                ivFingerprint.setImageBitmap(bm);
                            }
                        }
                        activity.showToastById(R.string.register_succ);
                        break;
                    case -11:
                        activity.showToastById(R.string.please_input_template_id);
                        break;
                    case -12:
                        activity.showToastById(R.string.template_id_must_be_1_and_1000);
                        break;
                    case -13:
                        activity.showToastById(R.string.template_id_existed);
                        break;
                    case -14:
                        activity.showToastById(R.string.register_fail);
                        break;
                    default:
                        activity.showToast(activity.getErrorMessage(res));
                }
            }
        }.execute(new Void[0]);
    }

    private Button btnRegister;
    /**
     * Written on the background thread and read in onPostExecute on the UI thread.
     */
    private int imgQuality; // 图像质量
}

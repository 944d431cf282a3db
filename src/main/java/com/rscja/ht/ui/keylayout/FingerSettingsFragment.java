/*
 * Lets the user type the fingerprint module's working mode as a number. The number is saved in app
 * settings and applied at once by freeing the module and initialising it again in that mode. The
 * box starts with the saved value.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rscja.ht.R;
import com.rscja.ht.ui.FingerprintActivity;

/**
 * The module's working mode: saved as setting FingerprintMode and used at once to free and
 * init the module again in that mode.
 */
public class FingerSettingsFragment extends BaseFragment {
    private static final String KEY_MODE = "FingerprintMode";
    private EditText modeEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_settings, container, false);
        modeEdit = (EditText) view.findViewById(R.id.etMode);
        Button setButton = (Button) view.findViewById(R.id.btnSet);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMode();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows whatever text is stored under FingerprintMode when the page is built.
        modeEdit.setText(appContext.readSetting(KEY_MODE));
    }

    private void saveMode() {
        int mode;
        try {
            // Text that isn't an integer (including empty text) shows "fail" and leaves both the
            // setting and the module untouched.
            mode = Integer.parseInt(modeEdit.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "fail", Toast.LENGTH_SHORT).show();
            return;
        }
        // Saves the parsed number, not the raw text, so "07" is stored as "7".
        appContext.saveSetting(KEY_MODE, String.valueOf(mode));
        FingerprintActivity activity = (FingerprintActivity) getActivity();
        // The module is released before being initialised again, so the new mode takes effect on a
        // fresh start.
        activity.releaseFingerprint();
        activity.startInit(mode);
        Toast.makeText(getActivity(), "success", Toast.LENGTH_SHORT).show();
    }
}

/*
 * Reader settings of the UHF screen. Power and frequency mode are written to the reader and read
 * back into the spinners on demand. Four checkboxes mirror flags in AppConfig and save each change
 * at once. countRepeat and soundRepeat also update the host activity's live fields. Because two
 * spinner entries share mode value 8, a stored United States flag records which of the two was
 * chosen.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.UHFMainActivity;

/**
 * Reader settings of UHFMainActivity: power and frequency area, set on the reader and read back
 * from it, and the stored flags the UHF screens read (voltageDetection, countRepeat, soundRepeat,
 * R2000).
 */
public class SetTab extends BaseFragment implements View.OnClickListener {

    /** Frequency mode value of each arrayMode entry, in the order of that array. */
    private static final int[] MODE_VALUES = {1, 2, 8, 4, 8, 22, 50, 51, 52, 128};
    /** Index of United_States_Standard in arrayMode; it shares value 8 with China_Standard_plus. */
    private static final int US_INDEX = 4;
    /** The power spinner starts at 5 dBm. */
    private static final int MIN_POWER = 5;

    /**
     * Position p stands for p + MIN_POWER dBm: position 0 is 5 dBm, position 25 is 30 dBm.
     */
    Spinner powerSpinner;
    Spinner modeSpinner;
    CheckBox voltageCheck;
    CheckBox countRepeatCheck;
    CheckBox soundRepeatCheck;
    CheckBox r2000Check;

    private UHFMainActivity activity;
    /**
     * Holds the stored flags and the United States choice that getFrequencyMode reads back.
     */
    private AppConfig config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uhf_set_tab, container, false);
        powerSpinner = (Spinner) view.findViewById(R.id.spPower_set);
        modeSpinner = (Spinner) view.findViewById(R.id.spMode_set);
        voltageCheck = (CheckBox) view.findViewById(R.id.cbVoltageDetection);
        countRepeatCheck = (CheckBox) view.findViewById(R.id.cbCountRepeat);
        soundRepeatCheck = (CheckBox) view.findViewById(R.id.cbSoundRepeat);
        r2000Check = (CheckBox) view.findViewById(R.id.cbR2000);
        ((Button) view.findViewById(R.id.btnGetPower_set)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnSetPower_set)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnGetFre_set)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnSetFre_set)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (UHFMainActivity) getActivity();
        config = AppConfig.getInstance(activity.getApplicationContext());

        // The boxes show the stored values (same keys and defaults as their readers) before the
        // listeners are set, so showing them stores nothing.
        voltageCheck.setChecked(config.getBoolean("voltageDetection", true));
        countRepeatCheck.setChecked(config.getBoolean("countRepeat", true));
        soundRepeatCheck.setChecked(config.getBoolean("soundRepeat", true));
        r2000Check.setChecked(config.isR2000Enabled());

        CompoundButton.OnCheckedChangeListener flagListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == voltageCheck) {
                    config.setBoolean("voltageDetection", isChecked);
                } else if (buttonView == countRepeatCheck) {
                    config.setBoolean("countRepeat", isChecked);
                    // Also updates the live field so the running screen uses the new value without
                    // reloading it.
                    activity.countRepeat = isChecked;
                } else if (buttonView == soundRepeatCheck) {
                    config.setBoolean("soundRepeat", isChecked);
                    activity.soundRepeat = isChecked;
                } else if (buttonView == r2000Check) {
                    // used by the next reader init
                    config.setR2000Enabled(isChecked);
                }
            }
        };
        voltageCheck.setOnCheckedChangeListener(flagListener);
        countRepeatCheck.setOnCheckedChangeListener(flagListener);
        soundRepeatCheck.setOnCheckedChangeListener(flagListener);
        r2000Check.setOnCheckedChangeListener(flagListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetPower_set:
                getPower();
                break;
            case R.id.btnSetPower_set:
                // The power sent is the spinner position plus 5, e.g. position 15 sets 20.
                if (activity.reader.setPower(powerSpinner.getSelectedItemPosition() + MIN_POWER)) {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_power_succ);
                } else {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_power_fail);
                }
                break;
            case R.id.btnGetFre_set:
                getFrequencyMode();
                break;
            case R.id.btnSetFre_set:
                int index = modeSpinner.getSelectedItemPosition();
                if (activity.reader.setFrequencyMode(MODE_VALUES[index])) {
                    // The flag is written only after the reader accepts the mode, so a failed set
                    // leaves the stored choice unchanged.
                    config.setUnitedStatesStandard(index == US_INDEX);
                    UIHelper.showToast(activity, R.string.uhf_msg_set_frequency_succ);
                } else {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_frequency_fail);
                }
                break;
        }
    }

    private void getPower() {
        int power = activity.reader.getPower();
        // For a reported 20 the index is 15. A -1 or an index outside the spinner shows the
        // failure toast instead.
        int index = power - MIN_POWER;
        if (power > -1 && index >= 0 && index < powerSpinner.getCount()) {
            powerSpinner.setSelection(index);
        } else {
            UIHelper.showToast(activity, R.string.uhf_msg_read_power_fail);
        }
    }

    private void getFrequencyMode() {
        int mode = activity.reader.getFrequencyMode();
        int index = -1;
        // Value 8 alone can't tell the two entries apart, so the stored flag picks index 4.
        // Without it the search below settles on index 2, the first 8.
        if (mode == 8 && config.isUnitedStatesStandard()) {
            index = US_INDEX;
        } else {
            // The index < 0 condition stops the search at the first matching value.
            for (int i = 0; i < MODE_VALUES.length && index < 0; i++) {
                if (MODE_VALUES[i] == mode) {
                    index = i;
                }
            }
        }
        // A mode missing from MODE_VALUES leaves the index at -1 and shows the read-failure toast.
        if (index > -1) {
            modeSpinner.setSelection(index);
        } else {
            UIHelper.showToast(activity, R.string.uhf_msg_read_frequency_fail);
        }
    }
}

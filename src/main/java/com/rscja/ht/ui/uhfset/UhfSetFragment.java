/*
 * Lets the user read and change a UHF reader's settings (output power, frequency mode, frequency
 * hop point and beeper) through the reader object held by the hosting UHFBluetoothActivity. Once
 * the activity is created, initViews looks up widgets in the activity's view tree, loads the mode
 * name list, routes every click to onClick, and silently shows the reader's current mode and
 * power. Mode names and numeric codes are converted both ways. Code 8 is shared by two names, so a
 * flag in AppConfig, written after a successful set, decides which name is shown on readback.
 * Spinner positions map to power by an offset of 5.
 */
package com.rscja.ht.ui.uhfset;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.rscja.ht.AppConfig;
import com.rscja.ht.R;
import com.rscja.ht.ui.UHFBluetoothActivity;

public class UhfSetFragment extends Fragment implements View.OnClickListener {

    Button getPowerButton;
    Button setPowerButton;
    Spinner powerSpinner;
    Spinner modeSpinner;
    Button setFreButton;
    Button getFreButton;
    /**
     * Hosting activity, assigned in onActivityCreated. Its uhf field is the reader that every get
     * and set here goes through, and click listeners are registered only after this is assigned.
     */
    UHFBluetoothActivity activity;
    RadioButton usHopRadio;
    RadioButton braHopRadio;
    RadioButton otherHopRadio;
    Spinner freHopSpinner;
    Button setFreHopButton;
    Button beepOpenButton;
    Button beepCloseButton;
    private Spinner protocolSpinner;
    private Button setProtocolButton;
    private Button getProtocolButton;

    /**
     * Entries of the arrayMode resource. They are filled in initViews before updateFrequencyMode
     * first searches them through indexOfModeName.
     */
    private String [] modeNames ;
    /**
     * 将频率方式名称转换成数字
     */
    private int parseFrequencyMode(String frequencyMode) {
        // Starting at 8 means a name matching no branch falls back to code 8, the same code the US
        // and China plus names map to. For example, the Korea name yields 22, while an unknown
        // name yields 8.
        int value = 8;
        if (frequencyMode.equals(getString(R.string.China_Standard_840_845MHz))) {
            // 840-845MHz
            value = 1;
        } else if (frequencyMode.equals(getString(R.string.China_Standard_920_925MHz))) {
            // 920-925MHz
            value = 2;
        } else if (frequencyMode.equals(getString(R.string.ETSI_Standard))) {
            // ETSI标准
            value = 4;
        } else if (frequencyMode.equals(getString(R.string.United_States_Standard))) {
            // 美国标准
            value = 8;
        } else if (frequencyMode.equals(getString(R.string.China_Standard_plus))) {
            // 中国标准
            value = 8;
        } else if (frequencyMode.equals(getString(R.string.Korea))) {
            // 韩国
            value = 22;
        } else if (frequencyMode.equals(getString(R.string.Japan))) {
            // 日本
            value = 50;
        }else  if(frequencyMode.equals(getString(R.string.Morocco))) {
            // 摩洛哥
            value = 128;
        }else  if((frequencyMode.equals(getString(R.string.South_Africa_915_919MHz)))) {
            // 南非
            value = 51;
        }else  if(frequencyMode.equals(getString(R.string.New_Zealand))) {
            // 新西兰
            value = 52;
        }

        return value;
    }

    /**
     * 将频率方式的值转换成名称
     */
    private String getFrequencyModeName(int modeVale) {
        String modeName;
        switch (modeVale) {
            case 1:
                modeName = getString(R.string.China_Standard_840_845MHz);
                break;
            case 2:
                modeName = getString(R.string.China_Standard_920_925MHz);
                break;
            case 8:
                // Code 8 stands for two names, so the AppConfig flag saved by setFrequencyMode
                // picks which one is shown. With the flag false, the China plus name is returned.
                if(AppConfig.getInstance(getContext().getApplicationContext()).isUnitedStatesStandard()){
                    modeName = getString(R.string.United_States_Standard);
                }else {
                    modeName = getString(R.string.China_Standard_plus);
                }
                break;
            case 4:
                modeName = getString(R.string.ETSI_Standard);
                break;
            case 22:
                modeName = getString(R.string.Korea);
                break;
            case 50:
                modeName = getString(R.string.Japan);
                break;
            case 51:
                modeName = getString(R.string.South_Africa_915_919MHz);
                break;
            case 52:
                modeName = getString(R.string.New_Zealand);
                break;
            case 128:
                modeName = getString(R.string.Morocco);
                break;
            // Any code without a case, such as 3, is shown as the US standard name.
            default:
                modeName = getString(R.string.United_States_Standard);
        }
        return modeName;
    }

    /**
     * 获取频率方式的值在频率方式数组中的序号
     */
    private int getFrequencyModeIndex(int modeVale) {
        String modeName = getFrequencyModeName(modeVale);
        return indexOfModeName(modeName);
    }

    /**
     * 获取频率方式名称在频率方式数组中的序号
     */
    private int indexOfModeName(String modeName) {
        // Stays 0 when no entry matches, so an unmatched name selects the first entry rather than
        // signalling a miss. The result is never negative.
        int index = 0;
        for (int i = 0; i < modeNames.length; i++) {
            if (modeNames[i].equals(modeName)) {
                index = i;
                break;
            }
        }
        return index;
    }
    /**
     * 更新功率显示
     */
    private void updatePowerDisplay(boolean isAlert) {
        // 获取功率
        int power = activity.uhf.getPower();
        if (power > -1) {
            // Spinner position 0 stands for power 5, matching the +5 in setPower. A reported power
            // of 30 becomes position 25.
            power = power - 5;
            int count = powerSpinner.getCount() - 1;
            // Clamps to the last item. With 20 items, count is 19, so position 25 is shown as 19.
            powerSpinner.setSelection(power <= count ? power : count);
        } else {
            // Only the Get button passes true. The silent read in initViews shows no toast on
            // failure.
            if (isAlert) {
                Toast.makeText(activity, R.string.uhf_msg_read_power_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initViews() {
        // Views are found through the activity rather than a fragment root, so the inflated
        // fragment layout must already be in the activity's hierarchy, which holds once
        // onActivityCreated runs.
        getPowerButton = (Button) activity.findViewById(R.id.btnGetPower);
        setPowerButton = (Button) activity.findViewById(R.id.btnSetPower);

        powerSpinner = (Spinner) activity.findViewById(R.id.spPower);
        modeSpinner = (Spinner) activity.findViewById(R.id.SpinnerMode);

        setFreButton = (Button) activity.findViewById(R.id.BtSetFre);
        getFreButton = (Button) activity.findViewById(R.id.BtGetFre);

        usHopRadio = (RadioButton) activity.findViewById(R.id.rbUsHop);
        braHopRadio = (RadioButton) activity.findViewById(R.id.rbBRA);
        otherHopRadio = (RadioButton) activity.findViewById(R.id.rbOtherHop);

        freHopSpinner = (Spinner) activity.findViewById(R.id.spFreHop);
        setFreHopButton = (Button) activity.findViewById(R.id.btnSetFreHop);

        beepOpenButton = (Button) activity.findViewById(R.id.btnbeepOpen);
        beepCloseButton = (Button) activity.findViewById(R.id.btnbeepClose);

        // Must be loaded before the updateFrequencyMode call below, since indexOfModeName iterates
        // this array.
        modeNames = getResources().getStringArray(R.array.arrayMode);

        otherHopRadio.setOnClickListener(this);
        usHopRadio.setOnClickListener(this);
        braHopRadio.setOnClickListener(this);

        setFreHopButton.setOnClickListener(this);

        getPowerButton.setOnClickListener(this);
        setPowerButton.setOnClickListener(this);

        setFreButton.setOnClickListener(this);
        getFreButton.setOnClickListener(this);

        beepOpenButton.setOnClickListener(this);
        beepCloseButton.setOnClickListener(this);

        protocolSpinner = (Spinner) activity.findViewById(R.id.spProtocol);
        setProtocolButton = (Button) activity.findViewById(R.id.btnSetProtocol);
        setProtocolButton.setOnClickListener(this);
        getProtocolButton = (Button) activity.findViewById(R.id.btnGetProtocol);
        getProtocolButton.setOnClickListener(this);

        //更新当前频率方式
        updateFrequencyMode(false);
        //更新当前功率
        updatePowerDisplay(false);
    }

    /**
     * 设置功率
     */
    private void setPower() {
        // Inverse of the offset in updatePowerDisplay: position 25 sends power 30 to the reader.
        int power = powerSpinner.getSelectedItemPosition() + 5;
        if (activity.uhf.setPower(power)) {
            Toast.makeText(activity, R.string.uhf_msg_set_power_succ, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.uhf_msg_set_power_fail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 设置频率方式
     */
    private void setFrequencyMode() {
        String modeName = modeSpinner.getSelectedItem().toString();
        int mode = parseFrequencyMode(modeName);

        // The flag changes only when the reader accepts the mode, so a failed set keeps the
        // previous name choice for code 8.
        if (activity.uhf.setFrequencyMode(mode)) {
            if(modeName.equals(getString(R.string.United_States_Standard))){
                AppConfig.getInstance(getContext().getApplicationContext()).setUnitedStatesStandard(true);
            }else {
                AppConfig.getInstance(getContext().getApplicationContext()).setUnitedStatesStandard(false);
            }
            Toast.makeText(activity, R.string.uhf_msg_set_frequency_succ, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.uhf_msg_set_frequency_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置频率
     */
    private void setFreHop() {
        String fre = freHopSpinner.getSelectedItem().toString();
        // The selected hop text is trimmed and parsed as a float, so an entry such as " 915.25 "
        // sends 915.25. Text that is not a number makes the Float constructor throw
        // NumberFormatException.
        float fHex = new Float(fre.trim());

        if (activity.uhf.setFreHop(fHex)) {
            Toast.makeText(activity, R.string.uhf_msg_set_frequency_succ, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.uhf_msg_set_frequency_fail, Toast.LENGTH_SHORT).show();
        }
    }

    public void loadUsFreHops() {
        // Each of the three load methods swaps in a new adapter built from one array resource, so
        // the hop list reflects the last radio button clicked.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity, R.array.arrayFreHop_us, android.R.layout.simple_spinner_item);
        freHopSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void updateFrequencyMode(boolean isAlert){
        // 获取当前频率方式
        int modeValue = activity.uhf.getFrequencyMode();
        // A negative value means the reader could not report its frequency mode.
        int index = modeValue > -1 ? getFrequencyModeIndex(modeValue) : -1;
        // Because getFrequencyModeIndex falls back to 0, index is negative only when the reader
        // reported a negative mode. In that case the spinner keeps its current selection.
        if(index > -1){
            modeSpinner.setSelection(index);
        }else{
            if(isAlert){
                Toast.makeText(activity, R.string.uhf_msg_read_frequency_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void loadBraFreHops() {
        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity, R.array.arrayFreHop_bra, android.R.layout.simple_spinner_item);
        freHopSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    public void loadOtherFreHops() {
        // Same pattern as loadUsFreHops, using the arrayFreHop list for the other-hop radio
        // button.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity, R.array.arrayFreHop, android.R.layout.simple_spinner_item);
        freHopSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a UHFBluetoothActivity; any other host throws
        // ClassCastException here.
        activity = (UHFBluetoothActivity) getActivity();
        initViews();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_uhfset, container, false);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's ID. IDs without a case are ignored.
        switch (view.getId()) {
            case R.id.btnGetPower:
                updatePowerDisplay(true);
                break;
            case R.id.btnSetPower:
                setPower();
                break;
            case R.id.BtSetFre:
                setFrequencyMode();
                break;
            case R.id.BtGetFre:
                updateFrequencyMode(true);
                break;
            case R.id.rbUsHop:
                loadUsFreHops();
                break;
            case R.id.rbBRA:
                loadBraFreHops();
                break;
            case R.id.rbOtherHop:
                loadOtherFreHops();
                break;
            case R.id.btnSetFreHop:
                setFreHop();
                break;
            case R.id.btnbeepOpen:
                // The beeper toggle reports the reader's boolean result with fixed success and
                // failure texts rather than string resources.
                if (activity.uhf.setBeep(true)) {
                    Toast.makeText(activity, "设置成功!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "设置失败!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnbeepClose:
                if (activity.uhf.setBeep(false)) {
                    Toast.makeText(activity, "设置成功!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "设置失败!", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }
}

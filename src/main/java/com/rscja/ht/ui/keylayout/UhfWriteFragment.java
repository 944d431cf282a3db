/*
 * Writes user-entered hex data into a chosen memory bank of a UHF tag through the hosting
 * UHFMainActivity's reader, optionally restricted by a filter (bank, bit pointer, bit length, hex
 * data). Presses of the write button and calls to resetState both run doWrite, which checks each
 * input field in turn and stops at the first failure with a toast. It then calls the filtered or
 * unfiltered writeData overload and reports the outcome with a toast and a sound. Text watchers
 * keep the data, filter-data and password fields to hex characters, and the bank spinner and
 * filter radio buttons preset the start pointers. The activity reference is set in
 * onActivityCreated, and doWrite and the pointer watcher both read from it.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.rscja.utility.HexUtils;
import com.rscja.ht.AppContext;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.UHFMainActivity;
import com.rscja.ht.util.StringUtils;

public class UhfWriteFragment extends BaseFragment implements View.OnClickListener {
    Spinner spinnerBank;
    EditText etPtr, etLen, etData, etAccessPwd;
    Button btWrite;

    LinearLayout llFilter;
    CheckBox cbFilter;
    EditText etPtrFilter, etLenFilter, etDataFilter;
    RadioButton rbEpcFilter, rbTidFilter, rbUserFilter;

    /**
     * Set in onActivityCreated; doWrite uses its reader and the pointer watcher reads its
     * initialized flag, so both need it to be set first.
     */
    private UHFMainActivity activity;

    /**
     * Checks, in order: pointer, access password, data, length, and then that the data has a
     * multiple of 4 characters. Each failure shows its own message and returns without touching
     * the reader.
     */
    private void doWrite() {
        String ptr = this.etPtr.getText().toString().trim();
        if (StringUtils.isEmpty(ptr)) {
            UIHelper.showToast(activity, R.string.uhf_msg_addr_not_null);
            return;
        } else {
            if (!HexUtils.isDecimal(ptr)) {
                UIHelper.showToast(activity, R.string.uhf_msg_addr_must_decimal);
                return;
            }
        }

        // An empty password falls back to eight zeros; a non-empty one must have exactly 8
        // characters and pass SoundUtils.isValid, so "1234" fails with the length message.
        String accessPwd = this.etAccessPwd.getText().toString().trim();
        if (StringUtils.isNotEmpty(accessPwd)){
            if (accessPwd.length() != 8) {
                UIHelper.showToast(activity, R.string.uhf_msg_addr_must_len8);
                return;
            } else{
                if (!SoundUtils.isValid(accessPwd)) {
                    UIHelper.showToast(activity, R.string.rfid_mgs_error_nohex);
                    return;
                }
            }
        }else{
            accessPwd = "00000000";
        }

        String data = this.etData.getText().toString().trim();
        if (StringUtils.isEmpty(data)) {
            UIHelper.showToast(activity, R.string.uhf_msg_write_must_not_null);
            return;
        } else{
            if (!SoundUtils.isValid(data)) {
                UIHelper.showToast(activity, R.string.rfid_mgs_error_nohex);
                return;
            }
        }

        String dataCount = this.etLen.getText().toString().trim();
        if (StringUtils.isEmpty(dataCount)) {
            UIHelper.showToast(activity, R.string.uhf_msg_len_not_null);
            return;
        } else {
            if (!HexUtils.isDecimal(dataCount)) {
                UIHelper.showToast(activity, R.string.uhf_msg_len_must_decimal);
                return;
            }
        }

        // Data must come in groups of four characters, e.g. "1234ABCD" passes and "12345" is
        // rejected.
        if (data.length() % 4 != 0) {
            UIHelper.showToast(activity, R.string.uhf_msg_write_must_len4x);
            return;
        } else{
            if (!SoundUtils.isValid(data)) {
                UIHelper.showToast(activity, R.string.rfid_mgs_error_nohex);
                return;
            }
        }

        boolean result = false;
        // The spinner position itself is passed as the bank number to writeData.
        int bank = this.spinnerBank.getSelectedItemPosition();

        if (cbFilter.isChecked()){
            // StringUtils.toInt falls back to -1 for these fields, so an empty filter pointer or
            // length is caught by the negative checks below.
            int filterPtr = StringUtils.toInt(etPtrFilter.getText().toString(), -1);
            int filterLen = StringUtils.toInt(etLenFilter.getText().toString(), -1);
            String filterData = etDataFilter.getText().toString();
            if (filterPtr < 0) {
                UIHelper.showToast(activity, R.string.uhf_msg_filter_addr_must_decimal);
                return;
            } else if(filterLen < 0) {
                UIHelper.showToast(activity, R.string.uhf_msg_filter_len_must_decimal);
                return;
            } else if (filterLen > 0){
                if(filterData == null){
                    filterData = "";
                }
                int filterDataByteLen = filterLen / 8 + (filterLen % 8 == 0 ? 0 : 1);
                if (filterData.replace(" ", "").length() / 2 < filterDataByteLen) {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_filter_fail2);
                    return;
                }
            }

            // Maps the radio buttons to bank numbers EPC=1, TID=2 and User=3, keeping 1 if none is
            // checked.
            int filterBank = 1;
            if (rbEpcFilter.isChecked()) {
                filterBank = 1;
            } else if (rbTidFilter.isChecked()) {
                filterBank = 2;
            } else if (rbUserFilter.isChecked()) {
                filterBank = 3;
            }

            result = activity.reader.writeData(accessPwd, filterBank, filterPtr, filterLen, filterData, bank, Integer.parseInt(ptr), Integer.valueOf(dataCount).intValue(), data);
        }else {
            result = activity.reader.writeData(accessPwd, bank, Integer.parseInt(ptr), Integer.valueOf(dataCount).intValue(), data);
        }

        // Success plays BARCODE_BEEP and failure plays SERROR, each alongside its toast.
        if (result) {
            UIHelper.showToastMessage(activity, getString(R.string.uhf_msg_write_succ));
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        } else {
            UIHelper.showToast(activity, R.string.uhf_msg_write_fail);
            AppContext.playSound(SoundUtils.SERROR);
        }

    }

    /**
     * Resetting this page runs a write with whatever is currently in the fields.
     */
    @Override
    public void resetState() {
        doWrite();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (UHFMainActivity) getActivity();
    }

    /**
     * Whenever view state is restored, the filter checkbox is unticked and the data field emptied,
     * so a restored page starts unfiltered with no data.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        cbFilter.setChecked(false);
        etData.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uhf_write_fragment, container, false);
        spinnerBank = (Spinner) view.findViewById(R.id.SpinnerBank_Write);
        etPtr = (EditText) view.findViewById(R.id.EtPtr_Write);
        etLen = (EditText) view.findViewById(R.id.EtLen_Write);
        etData = (EditText) view.findViewById(R.id.EtData_Write);
        etAccessPwd = (EditText) view.findViewById(R.id.EtAccessPwd_Write);
        btWrite = (Button) view.findViewById(R.id.BtWrite);

        cbFilter = (CheckBox) view.findViewById(R.id.cb_filter_w);
        etPtrFilter = (EditText) view.findViewById(R.id.etPtr_filter_w);
        etLenFilter = (EditText) view.findViewById(R.id.etLen_filter_w);
        etDataFilter = (EditText) view.findViewById(R.id.etData_filter_w);
        rbEpcFilter = (RadioButton) view.findViewById(R.id.rbEPC_filter_w);
        rbTidFilter = (RadioButton) view.findViewById(R.id.rbTID_filter_w);
        rbUserFilter = (RadioButton) view.findViewById(R.id.rbUser_filter_w);
        llFilter = (LinearLayout) view.findViewById(R.id.llFilter_w);

        rbEpcFilter.setOnClickListener(this);
        rbTidFilter.setOnClickListener(this);
        rbUserFilter.setOnClickListener(this);
        cbFilter.setOnClickListener(this);
        btWrite.setOnClickListener(new WriteClickListener());

        etDataFilter.addTextChangedListener(new HexTextWatcher(etDataFilter));
        etData.addTextChangedListener(new HexTextWatcher(etData));
        etAccessPwd.addTextChangedListener(new HexTextWatcher(etAccessPwd));
        // Setting the text to "2" inside afterTextChanged fires this watcher again, but 2 is not
        // below 2, so it stops there.
        etPtr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String value = etPtr.getText().toString().trim();
                // The EPC bank must not be written below word 2 unless the activity allows it
                if (!StringUtils.isEmpty(value) && Integer.parseInt(value) < 2 && spinnerBank.getSelectedItem().toString().equals("EPC")
                        && !activity.initialized) {
                    etPtr.setText("2");
                    // Moves the cursor to the end of the replaced text.
                    etPtr.setSelection(etPtr.getText().toString().length());
                }
            }
        });
        // Choosing the EPC bank presets the pointer to 2 and any other bank to 0.
        spinnerBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (parent.getItemAtPosition(position).toString().equals("EPC")) {
                    etPtr.setText("2");
                } else {
                    etPtr.setText("0");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Selects the second spinner entry at start, which goes through the listener above to set
        // the pointer.
        spinnerBank.setSelection(1);

        return view;
    }

    /**
     * The filter checkbox shows or hides the filter panel. The radio buttons preset the filter bit
     * pointer: 32 for EPC (past the CRC and PC words) and 0 for TID or User.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_filter_w:
                llFilter.setVisibility(cbFilter.isChecked() ? View.VISIBLE : View.GONE);
                break;

            case R.id.rbEPC_filter_w:
                this.etPtrFilter.setText("32");
                break;

            case R.id.rbTID_filter_w:
            case R.id.rbUser_filter_w:
                this.etPtrFilter.setText("0");
                break;

        }
    }

    /**
     * Lets only hex digits into the field: any other typed character is removed again.
     */
    public class HexTextWatcher implements TextWatcher {
        private int cursor;
        private boolean editing = false;
        private boolean deleting = false;
        private String lastText = "";
        private EditText editText;

        /**
         * Also sets the watched field's input type to the password-variation constant, so
         * attaching this watcher changes how each field accepts input.
         */
        public HexTextWatcher(EditText editText) {
            this.editText = editText;
            this.editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Tracks the cursor across its own setText calls using the editing and deleting flags. Any
         * exception here is logged instead of propagating out of the text callback.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String str = s.toString();
                // Runs when the text equals lastText. After a removal it steps the cursor back, or
                // else moves it past a preceding space, caps it at lastText's length and clears
                // both flags.
                if (lastText.equals(str)) {
                    if (deleting) {
                        cursor--;
                    } else if (cursor >= 1 && str.length() > cursor - 1 && str.charAt(cursor - 1) == ' ') {
                        cursor++;
                    }
                    int savedStart = lastText.length();
                    if (cursor > savedStart) {
                        editText.setSelection(savedStart);
                    } else {
                        editText.setSelection(cursor);
                    }
                    editing = false;
                    deleting = false;
                    return;
                }
                editing = true;
                cursor = start;
                // A pure deletion inserts nothing to check; the cursor is only moved left over a
                // space just before it.
                if (count == 0) {
                    if (cursor >= 1 && str.length() > cursor - 1 && str.charAt(cursor - 1) == ' ') {
                        cursor--;
                    }
                    return;
                }
                cursor += count;
                // If the first inserted character is not 0-9, A-F or a-f, the inserted run is cut
                // out and the text is set again. That fires this watcher once more, and the cursor
                // is put at the end.
                char c = str.substring(start, start + count).toCharArray()[0];
                if ((c < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f')) {
                    deleting = true;
                    String textWithoutInvalid = str.substring(0, start) + str.substring(start + count, str.length());
                    editText.setText(textWithoutInvalid);
                    editText.setSelection(editText.getText().length());
                }
            } catch (Exception e) {
                Log.i("CustomTextWatcher", "" + e.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Routes the write button to doWrite, the same path resetState uses.
     */
    public class WriteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            doWrite();
        }
    }
}

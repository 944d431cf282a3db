/*
 * Reads a block of a UHF tag's memory through the host activity's reader and shows the result as
 * text. onCreateView binds the widgets and wires the listeners, then picks the default bank, whose
 * selection listener fills in the start address and length. The filter checkbox and radios only
 * show the optional filter panel or prefill it. A read starts from the Read button or from
 * resetState, and readData checks the fields before calling either the plain or the filtered
 * readData overload. HexInputWatcher removes typed characters that are not hex from the filter
 * data and access password fields.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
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

public class UhfReadFragment extends BaseFragment implements View.OnClickListener {
    Button readButton;
    RadioButton epcRadio;

    EditText accessPwdEdit;
    Spinner optionSpinner;
    RadioButton userRadio;

    Spinner bankSpinner;
    EditText lenEdit;
    EditText filterPtrEdit;
    EditText len2Edit;
    RadioButton tidRadio;

    EditText ptrEdit;
    LinearLayout filterLayout;
    EditText ptr2Edit;
    EditText filterDataEdit;
    CheckBox filterCheckBox;

    EditText filterLenEdit;
    EditText dataEdit;

    private UHFMainActivity activity;
    private String mOldStr = "";
    /**
     * Memory bank number sent to the reader; readData overwrites it with the bank spinner's
     * position before each read.
     */
    private int bank = 1;

    @Override
    public void resetState() {
        // Runs a read with the fields as they stand, the same path as the Read button.
        readData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uhf_read_fragment, container, false);

        bankSpinner = (Spinner) view.findViewById(R.id.SpinnerBank_Read);// 银行
        ptrEdit = (EditText) view.findViewById(R.id.EtPtr_Read);// 开始地址
        lenEdit = (EditText) view.findViewById(R.id.EtLen_Read);// 长度
        accessPwdEdit = (EditText) view.findViewById(R.id.EtAccessPwd_Read);// 访问密码
        optionSpinner = (Spinner) view.findViewById(R.id.SpinnerOption_Read);// 指定
        ptr2Edit = (EditText) view.findViewById(R.id.EtPtr2_Read);// 开始地址2
        len2Edit = (EditText) view.findViewById(R.id.EtLen2_Read);// 长度2
        dataEdit = (EditText) view.findViewById(R.id.EtData_Read);// 存储器，从标签读出的数据存储
        readButton = (Button) view.findViewById(R.id.BtRead);// 读
        filterCheckBox = (CheckBox) view.findViewById(R.id.cb_filter);// 过滤
        filterPtrEdit = (EditText) view.findViewById(R.id.etPtr_filter);// 开始地址
        filterLenEdit = (EditText) view.findViewById(R.id.etLen_filter);// 长度
        filterDataEdit = (EditText) view.findViewById(R.id.etData_filter);// 过滤数据
        epcRadio = (RadioButton) view.findViewById(R.id.rbEPC_filter);// EPC
        tidRadio = (RadioButton) view.findViewById(R.id.rbTID_filter);// TID
        userRadio = (RadioButton) view.findViewById(R.id.rbUser_filter);// USER
        filterLayout = (LinearLayout) view.findViewById(R.id.llFilter);

        // The second address and length fields are shown but never editable here.
        ptr2Edit.setEnabled(false);
        len2Edit.setEnabled(false);
        dataEdit.setText("");

        filterCheckBox.setOnClickListener(this);
        epcRadio.setOnClickListener(this);
        tidRadio.setOnClickListener(this);
        userRadio.setOnClickListener(this);
        readButton.setOnClickListener(this);

        // Each HexInputWatcher also replaces the input type of the field it watches, in its
        // constructor.
        filterDataEdit.addTextChangedListener(new HexInputWatcher(filterDataEdit));
        accessPwdEdit.addTextChangedListener(new HexInputWatcher(accessPwdEdit));
        ptrEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //只有epc从地址2开始
                String str = ptrEdit.getText().toString().trim();
                if (!StringUtils.isEmpty(str)) {
                    int num;
                    try {
                        // Text that is not a number is left alone here; readData rejects it later.
                        num = Integer.parseInt(str);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // Keeps the EPC start address at 2 or more while activity.initialized is
                    // false: typing 0 or 1 with EPC selected is replaced by "2" and the cursor
                    // moved to the end. Writing "2" re-enters this watcher but fails the num < 2
                    // test, so it does not loop.
                    if (num < 2) {
                        String bankstr = bankSpinner.getSelectedItem().toString();
                        if (bankstr.equals("EPC")) {
                            if (!activity.initialized) {
                                ptrEdit.setText("2");
                                ptrEdit.setSelection(ptrEdit.getText().toString().length());
                            }
                        }
                    }
                }
            }
        });
        // Each bank choice loads a default start address and length, overwriting what the user
        // typed: EPC gets 2 and 6, RESERVED gets 0 and 4, and any other bank gets 0 and 6.
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemstr = parent.getItemAtPosition(position).toString();
                if (itemstr.equals("EPC")) {
                    ptrEdit.setText("2");
                    lenEdit.setText("6");
                } else if (itemstr.equals("RESERVED")) {
                    ptrEdit.setText("0");
                    lenEdit.setText("4");
                } else {
                    ptrEdit.setText("0");
                    lenEdit.setText("6");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selecting position 1 fires the listener above, so the address and length fields start
        // with that bank's defaults.
        bankSpinner.setSelection(1);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity is only set here, and readData and the address watcher both use it.
        activity = (UHFMainActivity) this.getActivity();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

        int vid = view.getId();
        switch (vid) {
            case R.id.cb_filter:
                if (filterCheckBox.isChecked()) {
                    filterLayout.setVisibility(View.VISIBLE);
                } else {
                    filterLayout.setVisibility(View.GONE);
                }
                break;
            // The EPC filter offset is prefilled with 32, and the TID and USER offsets with 0; the
            // user can still edit them.
            case R.id.rbEPC_filter:
                filterPtrEdit.setText("32");
                break;
            case R.id.rbTID_filter:
            case R.id.rbUser_filter:
                filterPtrEdit.setText("0");
                break;
            case R.id.BtRead:
                readData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with the filter off and the previous result cleared.
        filterCheckBox.setChecked(false);
        filterLayout.setVisibility(View.GONE);
        dataEdit.setText("");
    }

    /**
     * Checks address, length and password in that order and stops at the first failing field with
     * a toast, so no read is attempted. Address and length must be decimal, and their parsed
     * values go to the reader as start and length.
     */
    private void readData() {
        boolean returnValue = false;
        String dataStr = null;

        String memStr = ptrEdit.getText().toString().trim();
        if (memStr.equals("")) {
            UIHelper.showToast(activity, R.string.uhf_msg_addr_not_null);
            return;
        }

        if (!HexUtils.isDecimal(memStr)) {
            UIHelper.showToast(activity, R.string.uhf_msg_addr_must_decimal);
            return;
        }

        String lenStr = lenEdit.getText().toString().trim();
        if (lenStr.equals("")) {
            UIHelper.showToast(activity, R.string.uhf_msg_len_not_null);
            return;
        }

        if (!HexUtils.isDecimal(lenStr)) {
            UIHelper.showToast(activity, R.string.uhf_msg_len_must_decimal);
            return;
        }

        // An empty password becomes "00000000". Otherwise it must be exactly 8 characters and pass
        // SoundUtils.isValid; for example, "1234" is rejected for its length before the character
        // check runs.
        String accessPwd = accessPwdEdit.getText().toString().trim();
        if (StringUtils.isNotEmpty(accessPwd)) {
            if (accessPwd.length() != 8) {
                UIHelper.showToast(activity, R.string.uhf_msg_addr_must_len8);
                return;
            }

            if (!SoundUtils.isValid(accessPwd)) {
                UIHelper.showToast(activity, R.string.rfid_mgs_error_nohex);
                return;
            }
        } else {
            accessPwd = "00000000";
        }

        // The spinner position itself is the bank number passed to the reader, so reordering the
        // spinner items changes which bank is read.
        bank = bankSpinner.getSelectedItemPosition();

        if (filterCheckBox.isChecked()) {
            int filterPtr = -1;
            int filterLen = -1;
            String filterData = "";
            int filterBank = -1;

            // toInt turns blank or non-numeric filter fields into -1, which is rejected below; 0
            // is accepted for both fields.
            filterPtr = StringUtils.toInt(filterPtrEdit.getText().toString(), -1);
            filterLen = StringUtils.toInt(filterLenEdit.getText().toString(), -1);
            filterData = filterDataEdit.getText().toString();

            if (filterPtr < 0) {
                UIHelper.showToast(activity, R.string.uhf_msg_filter_addr_must_decimal);
                return;
            }

            if (filterLen < 0) {
                UIHelper.showToast(activity, R.string.uhf_msg_filter_len_must_decimal);
                return;
            }
            // The filter data must hold at least ceil(filterLen / 8) bytes, counted as hex pairs
            // with spaces removed. Example: filterLen 12 gives 12 / 8 = 1 plus mcount 1, so 2
            // bytes are needed; "AB CD" (4 digits, 2 bytes) passes and "ABC" (1 byte) fails. With
            // filterLen 0 the data is not checked.
            if (filterLen > 0) {
                filterData = filterData == null ? "" : filterData;
                int mcount = filterLen % 8 == 0 ? 0 : 1;
                int tagDataWordLength = (filterData.replace(" ", "").length() / 2);
                if (tagDataWordLength < (filterLen / 8) + mcount) {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_filter_fail2);
                    return;
                }
            }

            // The filter bank follows the radios: EPC is 1, TID is 2 and USER is 3, and it falls
            // back to 1 when none is checked.
            if (epcRadio.isChecked()) {
                filterBank = 1;
            } else if (tidRadio.isChecked()) {
                filterBank = 2;
            } else if (userRadio.isChecked()) {
                filterBank = 3;
            } else
                filterBank = 1;


            // In the filtered read, the filter bank, offset, length and data come before the
            // target bank, start and length.
            dataStr = activity.reader.readData(accessPwd, filterBank, filterPtr, filterLen, filterData, bank, Integer.parseInt(memStr), Integer.parseInt(lenStr));
        } else {
            dataStr = activity.reader.readData(accessPwd, bank, Integer.parseInt(memStr), Integer.parseInt(lenStr));
        }

        // Any non-empty string counts as success. A null or empty result clears the old result and
        // plays the error sound.
        if (!TextUtils.isEmpty(dataStr)) {
            returnValue = true;
        }

        if (returnValue) {
            dataEdit.setText(dataStr);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        } else {
            UIHelper.showToast(activity, R.string.uhf_msg_read_data_fail);
            dataEdit.setText("");
            AppContext.playSound(SoundUtils.SERROR);
        }
    }

    /**
     * Filters what is typed into one EditText: when the first character of an insertion is not
     * 0-9, A-F or a-f, the insertion is removed by rewriting the whole text. bEnd tracks where the
     * cursor should land, stepping over a space next to it.
     */
    public class HexInputWatcher implements TextWatcher {
        private EditText editText;
        private boolean flag = false;
        /**
         * Set when an insertion was just rejected, so that the next pass through the matching
         * branch moves the cursor back by one.
         */
        private boolean del = false;
        private String lastStr = "";
        /**
         * Cursor target: the start of the change, plus the inserted count for an insertion.
         */
        private int bEnd;

        public HexInputWatcher(EditText edittext) {
            this.editText = edittext;
            this.editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String strStr = s.toString();
                // Handles text equal to lastStr. It only restores the cursor, clamped to lastStr's
                // length, and clears both flags.
                if (lastStr.equals(strStr)) {
                    if (del) {
                        bEnd--;
                    } else {
                        if (bEnd >= 1)
                            if (strStr.length() > bEnd - 1)
                                if (strStr.charAt(bEnd - 1) == ' ') {
                                    bEnd++;
                                }
                    }

                    int strLen = lastStr.length();
                    if (bEnd > strLen) {
                        editText.setSelection(strLen);
                    } else {
                        editText.setSelection(bEnd);
                    }
                    flag = false;
                    del = false;
                    return;
                }
                flag = true;
                bEnd = start;
                // count 0 means a pure deletion, so there is nothing to check; bEnd only steps
                // back over a space just before it.
                if (count == 0) {
                    if (bEnd >= 1)
                        if (strStr.length() > bEnd - 1)
                            if (strStr.charAt(bEnd - 1) == ' ') {
                                bEnd--;
                            }
                    return;
                }

                bEnd = bEnd + count;
                // Only the first inserted character is tested. Example: typing 'G' after "AB"
                // gives start 2 and count 1; 'G' fails the range check, so the text is reset to
                // "AB" and the cursor put at the end. setText re-enters onTextChanged before this
                // call returns.
                char[] cStr = strStr.substring(start, start + count).toCharArray();
                char c = cStr[0];
                if ((c < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f')) {//移除
                    del = true;
                    String delStr = strStr.substring(0, start) + strStr.substring(start + count, strStr.length());
                    editText.setText(delStr);
                    editText.setSelection(editText.getText().length());
                }
            } catch (Exception ex) {
                // An exception from the index arithmetic is only logged, and the text is left as
                // it is.
                Log.i("CustomTextWatcher", ex.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}

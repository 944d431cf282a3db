/*
 * Builds a screen that kills a UHF RFID tag. The user enters an 8-character access password and
 * can add a filter that picks the target tag by memory bank, start address, length and data.
 * onCreateView inflates the layout and wires the listeners. The filter checkbox shows or hides the
 * filter panel, and the bank radio buttons preset the start address. HexTextWatcher limits the
 * filter data field to hex digits as the user types, and KillClickListener checks the inputs,
 * calls the host activity's reader and reports the result by toast and sound.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.rscja.ht.AppContext;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.UHFMainActivity;
import com.rscja.ht.util.StringUtils;

/**
 * Acts as the click listener for the filter checkbox, the three bank radio buttons and the filter
 * panel. Clicks on the panel reach the default branch of onClick and do nothing.
 */
public class KillFragment extends BaseFragment implements View.OnClickListener{

    Button killButton;
    EditText accessPwdEdit;
    LinearLayout filterLayout;
    CheckBox filterCheck;
    EditText filterPtrEdit;
    EditText filterLenEdit;
    EditText filterDataEdit;
    RadioButton epcRadio;
    RadioButton tidRadio;
    RadioButton userRadio;
    
    
    /**
     * Host activity: its reader performs the kill, and it is the context for every toast shown
     * here.
     */
    private UHFMainActivity activity;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.uhf_kill_fragment, container, false);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        accessPwdEdit = (EditText) v.findViewById(R.id.EtAccessPwd);
        killButton = (Button) v.findViewById(R.id.btnKill);

        filterLayout = (LinearLayout) v.findViewById(R.id.llFilter);
        filterCheck = (CheckBox) v.findViewById(R.id.cb_filter);
        filterPtrEdit = (EditText) v.findViewById(R.id.etPtr_filter);
		filterLenEdit = (EditText) v.findViewById(R.id.etLen_filter);
		filterDataEdit = (EditText) v.findViewById(R.id.etData_filter);
		epcRadio = (RadioButton) v.findViewById(R.id.rbEPC_filter);
		tidRadio = (RadioButton) v.findViewById(R.id.rbTID_filter);
		userRadio = (RadioButton) v.findViewById(R.id.rbUser_filter);
		
		// The checkbox gets both a click listener and a checked-change listener, and both call
		// updateFilterVisibility. The panel therefore follows the checked state whichever callback
		// fires.
		filterCheck.setOnClickListener(this);
		epcRadio.setOnClickListener(this);
		tidRadio.setOnClickListener(this);
		userRadio.setOnClickListener(this);
		
		filterLayout.setOnClickListener(this);
		filterDataEdit.addTextChangedListener(new HexTextWatcher(filterDataEdit));
        filterCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	updateFilterVisibility(buttonView);
            }
        });
        killButton.setOnClickListener(new KillClickListener());

    }
    
    /**
     * Needs initViews to have run first, because it uses filterLayout. GONE removes the panel from
     * the layout entirely instead of just hiding it.
     */
    private void updateFilterVisibility(CompoundButton buttonView){
        if (buttonView.isChecked()) {
            filterLayout.setVisibility(View.VISIBLE);
        } else {
            filterLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(null);
        // KillClickListener reads activity, so this fragment must be hosted by
        // UHFMainActivity, or the cast fails.
        this.activity = ((UHFMainActivity) getActivity());
    }

    /**
     * Works only in onTextChanged. It keeps a cursor position and an ignoreChange flag across
     * calls so the caret can be placed again after the field's text is rewritten.
     */
    public class HexTextWatcher implements TextWatcher{

        /**
         * 光标
         */
		private int cursor;
		/**
		 * 是否忽略改变
		 */
		private boolean ignoreChange= false;
		/**
		 * 与当前文本比较的内容
		 */
		private String lastText = "";
		/**
		 * 输入框
		 */
		private EditText editText;

		/**
		 * 以16进制（A-F，a-f，0-9）限制输入框输入
		 * @param editText 
		 */
		public HexTextWatcher(EditText editText) {
			this.editText = editText;
			this.editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	try {
        		String textString = s.toString();
        		// This branch runs when the text equals lastText. It moves the saved cursor back
        		// one when a rewrite was flagged, or forward past a space just before it, and then
        		// clears the flag.
        		if(lastText.equals(textString)){
        			if(ignoreChange){
        				cursor--;
        			}else if((cursor >= 1) && (textString.length() > (cursor-1)) && textString.charAt(cursor - 1) ==  ' '){
						cursor++;
        			}
        			// Caps the selection at the text length, because setSelection past the end
        			// throws.
        			if(cursor > lastText.length()){
        				editText.setSelection(lastText.length());
        			}else{
        				editText.setSelection(cursor);
        			}
					ignoreChange = false;;
        		}else{
        			// Records where the edit began. Insertion moves the cursor forward from here,
        			// and deletion may move it back.
        			cursor = start;
        			if(count == 0){
        				//删除一个字符 
        				if((cursor >= 1) && (textString.length() > (cursor-1)) && textString.charAt(cursor - 1) ==  ' '){
        					cursor -- ;
        				}
        				return;
        			}else{
        				//增加字符
        				cursor += count;
        				// Takes the inserted run. For example, typing "G" at start 2 in "AB" gives
        				// thisStr "G". That fails the hex pattern, so the run is cut out and the
        				// text goes back to "AB".
        				String thisStr = textString.substring(start, start+count);
						char[] digits = thisStr.toCharArray();
						// The whole inserted run is kept only if every character in it is a hex
						// digit; otherwise the whole run is dropped.
						if(thisStr.matches("[0-9A-Fa-f]+")){
						}else{
							// Set before setText, because setText fires this watcher again with
							// the rewritten text.
							ignoreChange = true;
							textString = textString.substring(0, start) + textString.substring(start + count, textString.length());
							editText.setText(textString);
							// After a rejected run the caret goes to the end of the text, not back
							// to where the run was inserted.
							editText.setSelection(editText.getText().length());
						}
        			}
        		}
			} catch (Exception e) {
				// Any exception raised while moving the caret or cutting text is logged and
				// swallowed, so typing can never crash the screen.
				Log.i("CustomTextWatcher", e.toString());
			}
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Checks run in a fixed order: a non-empty password, then exactly 8 characters, then
     * SoundUtils.isValid. Each failure shows its own toast and stops. Only after all three pass
     * does the code choose between the unfiltered and the filtered kill.
     */
    public class KillClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String accessPassword = accessPwdEdit.getText().toString().trim();
            if (StringUtils.isNotEmpty(accessPassword)) {
                if (accessPassword.length() == 8) {
                    if (SoundUtils.isValid(accessPassword)) {
                        if (!filterCheck.isChecked()) {
                            // Without a filter, the kill goes to whichever tag the reader reaches.
                            // A success beeps, and a failure plays the error sound.
                            if (activity.reader.killTag(accessPassword)) {
                                UIHelper.showToastMessage(activity, getString(R.string.rfid_mgs_kill_succ));
                                AppContext.playSound(SoundUtils.BARCODE_BEEP);
                            } else {
                                UIHelper.showToast(activity, R.string.rfid_mgs_kill_fail);
                                AppContext.playSound(SoundUtils.SERROR);
                            }
                        } else {
                            // Text that is not a number becomes -1, so the ptr >= 0 and len >= 0
                            // checks reject it with the address or length toast.
                            int ptr = StringUtils.toInt(filterPtrEdit.getText().toString(), -1);
                            int len = StringUtils.toInt(filterLenEdit.getText().toString(), -1);
                            String data = filterDataEdit.getText().toString();
                            if (ptr >= 0) {
                                if (len >= 0) {
                                    // A length of 0 skips the data check, so the filter data may
                                    // then be empty.
                                    if(len>0){
                                        data = data == null ? "" : data;
                                        // Rounds a length in bits up to whole bytes. For example,
                                        // len 12 gives 12/8 = 1, plus 1 for the remainder, so 2
                                        // bytes. The data "AB CD" gives "ABCD", which is 4/2 = 2
                                        // bytes and passes. The data "ABC" gives 1 byte and is
                                        // rejected.
                                        int lenByte = len / 8 + (len % 8 == 0 ? 0 : 1);
                                        if (data.replace(" ", "").length()/2 < lenByte) {
                                            UIHelper.showToast(activity, R.string.uhf_msg_set_filter_fail2);
                                            return;
                                        }
                                    }
                                    // Bank codes are EPC = 1, TID = 2 and User = 3. If no radio
                                    // button is checked, bank stays 1.
                                    int bank = 1;
                                    if(!epcRadio.isChecked()) {
                                        if (tidRadio.isChecked())
                                            bank = 2;
                                        else if (userRadio.isChecked())
                                            bank = 3;
                                    }
                                    if (activity.reader.killTag(accessPassword, bank, ptr, len, data)) {
                                        UIHelper.showToast(activity, R.string.rfid_mgs_kill_succ);
                                        AppContext.playSound(SoundUtils.BARCODE_BEEP);
                                    } else {
                                        UIHelper.showToast(activity, R.string.rfid_mgs_kill_fail);
                                        AppContext.playSound(SoundUtils.SERROR);
                                    }
                                } else {
                                    UIHelper.showToast(activity, R.string.uhf_msg_filter_len_must_decimal);
                                }
                            } else {
                                UIHelper.showToast(activity, R.string.uhf_msg_filter_addr_must_decimal);
                            }
                        }

                    } else {
                        UIHelper.showToast(activity, R.string.rfid_mgs_error_nohex);
                    }
                } else {
                    UIHelper.showToast(activity, R.string.uhf_msg_addr_must_len8);
                }
            } else {
                UIHelper.showToast(activity, R.string.rfid_mgs_error_nopwd);
            }

        }
    }
	@Override
	public void onClick(View view) {
		// Choosing a bank presets the filter start address. EPC gets 32, and TID and User get 0.
		// The user can still edit the value afterwards.
		switch (view.getId()) {
		case R.id.cb_filter:
			updateFilterVisibility(filterCheck);
			break;
		case R.id.rbEPC_filter:
			filterPtrEdit.setText("32");
			break;
		case R.id.rbTID_filter:
			filterPtrEdit.setText("0");
			break;
		case R.id.rbUser_filter:
			filterPtrEdit.setText("0");
			break;
		default:
			break;
		}
		
	}
}

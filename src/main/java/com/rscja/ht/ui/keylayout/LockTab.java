/*
 * Locks or unlocks one memory bank of the UHF tag in the field. It checks the 8-character hex
 * access password, builds a lock code from the chosen bank and mode, and sends it through the
 * reader of the hosting UHFMainActivity. The outcome is reported with a toast and a sound.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.UHFMainActivity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

import java.util.ArrayList;

/**
 * Locks (or opens) one memory bank of the tag in the field with its access password.
 */
public class LockTab extends BaseFragment implements View.OnClickListener {

    /** The banks of the uhf_lock_banks entries, in that order. */
    private static final int[] LOCK_BANKS = {IUHF.LockBank_KILL, IUHF.LockBank_ACCESS, IUHF.LockBank_EPC,
            IUHF.LockBank_TID, IUHF.LockBank_USER};
    /** The modes of the uhf_lock_modes entries, in that order. */
    private static final int[] LOCK_MODES = {IUHF.LockMode_OPEN, IUHF.LockMode_LOCK, IUHF.LockMode_POPEN,
            IUHF.LockMode_PLOCK};

    /**
     * Holds the tag's access password.
     */
    EditText accessPwdEdit;
    /**
     * Its position indexes LOCK_BANKS and modeSpinner's indexes LOCK_MODES, so the spinner entries
     * must stay in the arrays' order and count.
     */
    Spinner bankSpinner;
    Spinner modeSpinner;

    private UHFMainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uhf_lock_tab, container, false);
        accessPwdEdit = (EditText) view.findViewById(R.id.EtAccessPwd_Lock);
        bankSpinner = (Spinner) view.findViewById(R.id.spLockBank);
        modeSpinner = (Spinner) view.findViewById(R.id.spLockMode);
        ((Button) view.findViewById(R.id.btnLock)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shared reader lives in the host activity; lock() reaches it through this field.
        activity = (UHFMainActivity) getActivity();
    }

    @Override
    public void resetState() {
        // resetState runs the same lock as the button, checks included.
        lock();
    }

    @Override
    public void onClick(View v) {
        lock();
    }

    private void lock() {
        String accessPwd = accessPwdEdit.getText().toString().trim();
        if (StringUtils.isEmpty(accessPwd)) {
            UIHelper.showToast(activity, R.string.rfid_mgs_error_nopwd);
            return;
        }
        // An access password is 8 hex characters, i.e. 32 bits.
        if (accessPwd.length() != 8) {
            UIHelper.showToast(activity, R.string.uhf_msg_addr_must_len8);
            return;
        }
        if (!SoundUtils.isValid(accessPwd)) {
            UIHelper.showToast(activity, R.string.rfid_mgs_error_nohex);
            return;
        }
        ArrayList<Integer> banks = new ArrayList<>();
        // The list always holds one bank, so each call changes a single bank.
        banks.add(LOCK_BANKS[bankSpinner.getSelectedItemPosition()]);
        // The reader turns the bank list and one mode into the code string that lockMem sends with
        // the password.
        String lockCode = activity.reader.generateLockCode(banks, LOCK_MODES[modeSpinner.getSelectedItemPosition()]);
        if (activity.reader.lockMem(accessPwd, lockCode)) {
            UIHelper.showToast(activity, R.string.uhf_msg_lock_succ);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        } else {
            UIHelper.showToast(activity, R.string.uhf_msg_lock_fail);
            AppContext.playSound(SoundUtils.SERROR);
        }
    }
}

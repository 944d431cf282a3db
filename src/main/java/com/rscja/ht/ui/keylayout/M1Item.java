/*
 * Reads or writes one 16-byte block of a MIFARE Classic card through the host A14443Activity's
 * reader. Both actions share openBlock, which checks the sector, block and 12-hex-character key,
 * finds the card, authenticates the sector, and turns sector and block into an absolute block
 * number. Failures after input checks also play the error sound.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.A14443Activity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

/**
 * MIFARE Classic page: authenticates one sector with key A or B, then reads or writes one block
 * (0-3) of that sector.
 */
public class M1Item extends BaseFragment {

    private A14443Activity activity;

    private Spinner keyTypeSpinner;
    private EditText sectorEdit, blockEdit, keyEdit, dataEdit;
    private TextView resultView;

    /**
     * Looks views up through getView, so it can only run after onCreateView has returned the
     * layout; onActivityCreated calls it.
     */
    private void initViews() {
        keyTypeSpinner = (Spinner) getView().findViewById(R.id.spKeyType);
        sectorEdit = (EditText) getView().findViewById(R.id.etSector);
        blockEdit = (EditText) getView().findViewById(R.id.etBlock);
        keyEdit = (EditText) getView().findViewById(R.id.etKey);
        dataEdit = (EditText) getView().findViewById(R.id.etData);
        resultView = (TextView) getView().findViewById(R.id.tv_result);
        Button readButton = (Button) getView().findViewById(R.id.btnRead);
        Button writeButton = (Button) getView().findViewById(R.id.btnWrite);

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readBlock();
            }
        });
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeBlock();
            }
        });
    }

    /**
     * Finds the card and opens the sector typed in. Returns the absolute block number, or -1
     * after showing why it failed.
     */
    private int openBlock() {
        // Non-numeric text becomes -1, which then fails the range check below.
        int sector = StringUtils.toInt(sectorEdit.getText().toString().trim(), -1);
        int block = StringUtils.toInt(blockEdit.getText().toString().trim(), -1);
        String key = keyEdit.getText().toString().trim();
        // Sectors 0 to 15 with four blocks each.
        if (sector < 0 || sector > 15 || block < 0 || block > 3) {
            resultView.setText(R.string.m1_msg_sector_block);
            return -1;
        }
        // A MIFARE key is 6 bytes, written as 12 hex characters.
        if (key.length() != 12) {
            resultView.setText(R.string.rfid_mgs_error_lessthan12);
            return -1;
        }
        if (!SoundUtils.isValid(key)) {
            resultView.setText(R.string.rfid_mgs_error_nohex);
            return -1;
        }
        // A null answer means no card was found, and nothing further is sent.
        if (activity.rfidReader.request() == null) {
            showFail(R.string.rfid_msg_scan_fail);
            return -1;
        }
        // The spinner position is passed as the key type, so its entries must be in the order the
        // reader expects.
        if (!activity.rfidReader.M1_Auth(keyTypeSpinner.getSelectedItemPosition(), sector, key)) {
            showFail(R.string.m1_msg_auth_fail);
            return -1;
        }
        // Four blocks per sector: sector 2, block 1 gives 2 * 4 + 1 = 9.
        return sector * 4 + block;
    }

    private void showFail(int msgId) {
        resultView.setText(msgId);
        AppContext.playSound(SoundUtils.SERROR);
    }

    private void readBlock() {
        int block = openBlock();
        if (block < 0) {
            return;
        }
        // Null means the read failed even though authentication worked.
        String data = activity.rfidReader.M1_ReadBlock(block);
        if (data == null) {
            showFail(R.string.m1_msg_read_fail);
            return;
        }
        resultView.setText(data);
        AppContext.playSound(SoundUtils.BARCODE_BEEP);
    }

    private void writeBlock() {
        String data = dataEdit.getText().toString().trim();
        // A block is 16 bytes, i.e. 32 hex characters.
        if (data.length() != 32) {
            resultView.setText(R.string.m1_msg_block_len);
            return;
        }
        if (!SoundUtils.isValid(data)) {
            resultView.setText(R.string.rfid_mgs_error_nohex);
            return;
        }
        // The data is checked before openBlock, so bad input never touches the card.
        int block = openBlock();
        if (block < 0) {
            return;
        }
        if (!activity.rfidReader.M1_WriteBlock(block, data)) {
            showFail(R.string.m1_msg_write_fail);
            return;
        }
        resultView.setText(R.string.m1_msg_write_succ);
        AppContext.playSound(SoundUtils.BARCODE_BEEP);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (A14443Activity) getActivity();
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m1_item, container, false);
    }
}

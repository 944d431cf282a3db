package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.A14443Activity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

/**
 * MIFARE Ultralight page: reads or writes one 4-byte page of the card in the field.
 */
public class UltralightItem extends BaseFragment {

    private A14443Activity activity;

    private EditText pageEdit, dataEdit;
    private TextView resultView;

    private void initViews() {
        pageEdit = (EditText) getView().findViewById(R.id.etPage);
        dataEdit = (EditText) getView().findViewById(R.id.etData);
        resultView = (TextView) getView().findViewById(R.id.tv_result);
        Button readButton = (Button) getView().findViewById(R.id.btnRead);
        Button writeButton = (Button) getView().findViewById(R.id.btnWrite);

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readPage();
            }
        });
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writePage();
            }
        });
    }

    /** The page typed in (0-15), or -1 after showing the message. */
    private int page() {
        int page = StringUtils.toInt(pageEdit.getText().toString().trim(), -1);
        if (page < 0 || page > 15) {
            resultView.setText(R.string.ul_msg_page);
            return -1;
        }
        return page;
    }

    private void showFail(int msgId) {
        resultView.setText(msgId);
        AppContext.playSound(SoundUtils.SERROR);
    }

    private void readPage() {
        int page = page();
        if (page < 0) {
            return;
        }
        if (activity.rfidReader.request() == null) {
            showFail(R.string.rfid_msg_scan_fail);
            return;
        }
        String data = activity.rfidReader.UL_ReadPage(page);
        if (data == null) {
            showFail(R.string.m1_msg_read_fail);
            return;
        }
        resultView.setText(data);
        AppContext.playSound(SoundUtils.BARCODE_BEEP);
    }

    private void writePage() {
        int page = page();
        if (page < 0) {
            return;
        }
        String data = dataEdit.getText().toString().trim();
        if (data.length() != 8) {
            resultView.setText(R.string.ul_msg_page_len);
            return;
        }
        if (!SoundUtils.isValid(data)) {
            resultView.setText(R.string.rfid_mgs_error_nohex);
            return;
        }
        if (activity.rfidReader.request() == null) {
            showFail(R.string.rfid_msg_scan_fail);
            return;
        }
        if (!activity.rfidReader.UL_WritePage(page, data)) {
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
        return inflater.inflate(R.layout.ultralight_item, container, false);
    }
}

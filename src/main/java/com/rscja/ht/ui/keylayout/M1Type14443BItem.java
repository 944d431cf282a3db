/*
 * Reads the UID of an ISO 14443 type B card on each tap of the read button. The UID is shown under
 * a label, or an error message appears if none was read, each with its sound.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rscja.deviceapi.RFIDWithISO14443B;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.util.SoundUtils;

/**
 * CWJ600 page: reads the UID of the type B card in the field.
 */
public class M1Type14443BItem extends BaseFragment {

    private TextView resultView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through getView, so this must run after onCreateView has returned
        // the layout.
        resultView = (TextView) getView().findViewById(R.id.tv_result);
        Button readButton = (Button) getView().findViewById(R.id.btnRead);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null UID means no card was read.
                String uid = RFIDWithISO14443B.getISO14443BInstance().getUID();
                if (uid == null) {
                    resultView.setText(R.string.b14443_msg_uid_err);
                    AppContext.playSound(SoundUtils.SERROR);
                } else {
                    resultView.setText(getString(R.string.b14443_msg_uid) + "\r\n" + uid);
                    AppContext.playSound(SoundUtils.BARCODE_BEEP);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m1_14443b_item, container, false);
    }
}

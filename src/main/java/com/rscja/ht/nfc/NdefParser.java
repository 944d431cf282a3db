/*
 * Turns an NDEF message into one RecordView per record, in record order. Each record is tested
 * against PreferredRecord, then TextRecord, then SecondaryRecord, and the first check that accepts
 * it parses it. Records that none accept get a view showing the raw payload. Views are inflated
 * only later, when a caller invokes createView.
 */
package com.rscja.ht.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rscja.ht.R;

import java.util.ArrayList;
import java.util.List;

public class NdefParser {
    public static List<RecordView> parseMessage(NdefMessage ndefMsg) {
        NdefRecord[] records = ndefMsg.getRecords();
        return parseRecords(records);
    }

    public static List<RecordView> parseRecords(NdefRecord[] records) {
        List<RecordView> recordViewList = new ArrayList<RecordView>();

        // The loop variable is final so the anonymous fallback view can capture the record.
        for (final NdefRecord record : records) {
            RecordView recordView;
            if (PreferredRecord.isPreferredRecord(record)) {
                recordView = PreferredRecord.parse(record);
            } else if (TextRecord.isTextRecord(record)) {
                recordView = TextRecord.parse(record);
            } else if (SecondaryRecord.isSecondaryRecord(record)) {
                recordView = SecondaryRecord.parse(record);
            } else {
                // Unrecognised record: show the raw payload as text
                recordView = new RecordView() {
                    @Override
                    public View createView(Activity ctx, LayoutInflater inflater, ViewGroup parent, int offset) {
                        TextView tv = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
                        // Decodes the payload with the platform default charset.
                        tv.setText(new String(record.getPayload()));
                        return tv;
                    }
                };
            }
            recordViewList.add(recordView);
        }

        return recordViewList;
    }
}

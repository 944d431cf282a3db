package com.rscja.ht.nfc;

import android.app.Activity;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * A Smart Poster record: its payload is a nested NDEF message holding one URI record and
 * optionally a text record as its title.
 */
public class SecondaryRecord implements RecordView {
    private final PreferredRecord uriRecord;
    private final TextRecord titleRecord;

    private SecondaryRecord(PreferredRecord uriRecord, TextRecord titleRecord) {
        this.uriRecord = Preconditions.checkNotNull(uriRecord);
        this.titleRecord = titleRecord;
    }

    /**
     * Throws IllegalArgumentException for a wrong TNF or type, a payload that is no NDEF message,
     * or a poster without a URI record. The first text record found is the title.
     */
    public static SecondaryRecord parse(NdefRecord record) {
        Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_WELL_KNOWN);
        Preconditions.checkArgument(Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER));
        try {
            NdefMessage nested = new NdefMessage(record.getPayload());
            PreferredRecord uri = null;
            TextRecord title = null;
            for (NdefRecord r : nested.getRecords()) {
                if (uri == null && PreferredRecord.isPreferredRecord(r)) {
                    uri = PreferredRecord.parse(r);
                } else if (title == null && TextRecord.isTextRecord(r)) {
                    title = TextRecord.parse(r);
                }
            }
            Preconditions.checkArgument(uri != null);
            return new SecondaryRecord(uri, title);
        } catch (FormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isSecondaryRecord(NdefRecord record) {
        try {
            parse(record);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public View createView(Activity ctx, LayoutInflater inflater, ViewGroup parent, int offset) {
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        if (titleRecord != null) {
            container.addView(titleRecord.createView(ctx, inflater, container, offset));
        }
        container.addView(uriRecord.createView(ctx, inflater, container, offset));
        return container;
    }
}

package com.rscja.ht.nfc;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.rscja.ht.R;

import java.util.Arrays;

/**
 * A URI record: well-known type "U" (prefix byte plus the rest of the URI) or an absolute URI
 * whose type field holds the URI.
 */
public class PreferredRecord implements RecordView {
    private final Uri uri;

    private PreferredRecord(Uri uri) {
        this.uri = Preconditions.checkNotNull(uri);
    }

    /**
     * Throws IllegalArgumentException for any other TNF or type, or a URI that does not decode.
     */
    public static PreferredRecord parse(NdefRecord record) {
        short tnf = record.getTnf();
        Preconditions.checkArgument(tnf == NdefRecord.TNF_ABSOLUTE_URI
                || (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)));
        Uri uri = record.toUri();
        Preconditions.checkArgument(uri != null);
        return new PreferredRecord(uri);
    }

    public static boolean isPreferredRecord(NdefRecord record) {
        try {
            parse(record);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public View createView(Activity ctx, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView textView = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        textView.setText(uri.toString());
        return textView;
    }
}

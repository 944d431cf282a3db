/*
 * Decodes an NDEF well-known Text record and shows its text in a TextView. parse checks the type
 * and payload and throws IllegalArgumentException on any mismatch; isTextRecord is parse with that
 * exception turned into false.
 */
package com.rscja.ht.nfc;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.rscja.ht.R;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TextRecord implements RecordView {
    private final String language;
    private final String text;

    private TextRecord(String language, String text) {
        this.language = Preconditions.checkNotNull(language);
        this.text = Preconditions.checkNotNull(text);
    }

    public static TextRecord parse(NdefRecord record) {
        Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_WELL_KNOWN);
        Preconditions.checkArgument(Arrays.equals(record.getType(), NdefRecord.RTD_TEXT));

        try {
            byte[] payload = record.getPayload();
            Preconditions.checkArgument(payload != null && payload.length > 0);
            // Status byte: bit 0200 selects UTF-16 over UTF-8 and the low six bits give the
            // language code length; e.g. payload 02 'e' 'n' 'H' 'i' decodes as UTF-8, language en,
            // text Hi.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            // Ensures the language code fits inside the payload; the text after it may be empty.
            Preconditions.checkArgument(languageCodeLength + 1 <= payload.length);
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            String text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);

            return new TextRecord(languageCode, text);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isTextRecord(NdefRecord record) {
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
        textView.setText(text);
        return textView;
    }
}

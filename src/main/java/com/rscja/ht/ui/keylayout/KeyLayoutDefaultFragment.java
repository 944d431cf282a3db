/*
 * Shows a key press as its numeric code on a single TextView with the pressed background and a
 * beep, and on release clears the text and restores the idle background. The view is found only in
 * onActivityCreated, so a key call before that would use a null field.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.util.SoundUtils;

public class KeyLayoutDefaultFragment extends KeyLayoutBaseFragment {

    private TextView keyTextView;
    private KeyTestActivity activity;

    /**
     * Searches the activity's view hierarchy rather than the inflated root, so activity must
     * already be set, as onActivityCreated does first.
     */
    private void bindViews() {
        keyTextView = (TextView) activity.findViewById(R.id.tv_key);
    }

    @Override
    public void onKeyDown(int keyCode) {
        Log.i("KeyLayoutDefault", "keyCode:" + keyCode);
        // Shows the raw code. onKeyUp clears it again, so only the key currently held is shown.
        keyTextView.setText(keyCode + "");
        keyTextView.setBackgroundResource(R.drawable.textfield_pressed);
        AppContext.playSound(SoundUtils.BARCODE_BEEP);

        // The base hook does nothing; the call only keeps the chain intact.
        super.onKeyDown(keyCode);
    }

    @Override
    public void onKeyUp(int keyCode) {
        Log.i("KeyLayoutDefault", "keyCode:" + keyCode);
        keyTextView.setText("");
        keyTextView.setBackgroundResource(R.drawable.textfield_disabled_selected);

        super.onKeyUp(keyCode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (KeyTestActivity) getActivity();
        bindViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.keylayout_def, container, false);

        return rootView;
    }


}

/*
 * Mirrors key events onto eight TextViews from fragment_key_layout_c66. onKeyDown finds the view
 * for a code, writes the code on it, gives it the pressed background and beeps. onKeyUp restores
 * the idle background of the same view. highlightKey, reached through the KeyListener registered
 * in onActivityCreated, marks a key with its code and the idle background. On press and in
 * highlightKey, codes with no view produce a toast, except the paste and cut codes, which only
 * beep.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.util.SimpleConfig;
import com.rscja.ht.util.SoundUtils;

public class KeyLayoutH100Fragment extends KeyLayoutBaseFragment implements KeyTestActivity.KeyListener {

    /**
     * Bound in onCreateView. If a field is still null when a key arrives, the null check on tvBtn
     * skips the update without an error.
     */
    private TextView tvBottomCenter, tvBottomLeft, tvBottomRight;
    private TextView tvLeftUp, tvLeftUpUp, tvLeftUpUp2;
    private TextView tvRightUp, tvRightUpUp;
    /**
     * Set in onActivityCreated, where this fragment also registers as its listener; it is used as
     * the toast context.
     */
    private KeyTestActivity activity;
    private String tag = SimpleConfig.tagPrefix + "KeyLayoutH100";
    /**
     * Copied once when the fragment is constructed, so later changes to SimpleConfig.enabled do
     * not affect this instance.
     */
    private boolean debug = SimpleConfig.enabled;


    /**
     * Final fields with constant initializers are compile-time constants, which the switches need
     * as case labels. Two labels with the same value in one switch would not compile.
     */
    final int keyBack = android.view.KeyEvent.KEYCODE_BACK;
    final int keyMenu = android.view.KeyEvent.KEYCODE_MENU;
    final int keyVolumeUp = android.view.KeyEvent.KEYCODE_VOLUME_UP;
    final int keyVolumeDown = android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
    final int keyVolumeUpAlias = 24;
    final int keyScan = 280;
    final int keyPaste = 279;
    final int keyFocus = 80;
    final int keyNone = -1;
    final int keyCopy = 278;
    final int keyCut = 277;
    final int keyCustom291 = 291;
    final int keyCustom293 = 293;

    @Override
    public void onKeyCode(int keyCode) {
        highlightKey(keyCode);
    }

    @Override
    public void onKeyDown(int keyCode) {
        if (debug) Log.i(tag, "onKeyDown() keyCode:" + keyCode);

        TextView tvBtn = null;
        switch (keyCode) {
            case keyBack:
                tvBtn = tvBottomRight;
                break;
            case keyMenu:
                tvBtn = tvBottomLeft;
                break;
            case keyFocus:
                tvBtn = tvRightUpUp;
                break;
            case keyNone:
                tvBtn = tvBottomCenter;
                break;
            case keyScan:
            case keyCustom291:
                tvBtn = tvLeftUp;
                break;
            case keyVolumeDown:
                tvBtn = tvLeftUpUp;
                break;
            // Paste and cut only beep here. tvBtn stays null, so they light no view and the beep
            // below is not repeated.
            case keyPaste:
            case keyCut:
                AppContext.playSound(SoundUtils.BARCODE_BEEP);
                break;
            case keyCopy:
            case keyCustom293:
                tvBtn = tvRightUp;
                break;
            case keyVolumeUpAlias:
                tvBtn = tvLeftUpUp2;
                break;
            // Any other code is only toasted.
            default:
                UIHelper.showToastMessage(activity, "code:" + keyCode);
                break;
        }
        if (tvBtn != null) {
            tvBtn.setText("" + keyCode);
            tvBtn.setBackgroundResource(R.drawable.textfield_pressed);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        if (debug) Log.i(tag, "onKeyUp() keyCode:" + keyCode);
        TextView tvBtn = null;
        // There is no default: codes without a view, including paste and cut, are ignored on
        // release.
        switch (keyCode) {
            case keyBack:
                tvBtn = tvBottomRight;
                break;
            case keyMenu:
                tvBtn = tvBottomLeft;
                break;
            case keyFocus:
                tvBtn = tvRightUpUp;
                break;
            case keyNone:
                tvBtn = tvBottomCenter;
                break;
            case keyVolumeDown:
                tvBtn = tvLeftUpUp;
                break;
            case keyCopy:
            case keyCustom293:
                tvBtn = tvRightUp;
                break;
            case keyScan:
            case keyCustom291:
                tvBtn = tvLeftUp;
                break;
            case keyVolumeUpAlias:
                tvBtn = tvLeftUpUp2;
                break;
        }
        if (tvBtn != null) {
            tvBtn.setBackgroundResource(R.drawable.textfield_disabled_selected);
        }
    }


    /**
     * Same mapping as onKeyDown, but it sets the idle background, so the key is marked with its
     * code without the pressed look.
     */
    public void highlightKey(int keyCode) {

        if (debug) Log.i(tag, "onKeyDown() keyCode:" + keyCode);

        TextView tvBtn = null;
        switch (keyCode) {
            case keyBack:
                tvBtn = tvBottomRight;
                break;
            case keyMenu:
                tvBtn = tvBottomLeft;
                break;
            case keyFocus:
                tvBtn = tvRightUpUp;
                break;
            case keyNone:
                tvBtn = tvBottomCenter;
                break;
            case keyVolumeDown:
                tvBtn = tvLeftUpUp;
                break;
            case keyCopy:
            case keyCustom293:
                tvBtn = tvRightUp;
                break;
            case keyScan:
            case keyCustom291:
                tvBtn = tvLeftUp;
                break;
            case keyVolumeUpAlias:
                tvBtn = tvLeftUpUp2;
                break;
            case keyPaste:
            case keyCut:
                AppContext.playSound(SoundUtils.BARCODE_BEEP);
                break;
            default:
                UIHelper.showToastMessage(activity, "code:" + keyCode);
                break;
        }
        if (tvBtn != null) {
            tvBtn.setText("" + keyCode);
            tvBtn.setBackgroundResource(R.drawable.textfield_disabled_selected);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    /**
     * Registers this fragment with KeyTestActivity so its onKeyCode calls reach highlightKey; the
     * cast fails if the host is any other activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (KeyTestActivity) getActivity();
        activity.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_layout_c66, container, false);
        // ViewUtils.inject runs first, and the eight fields are then set by explicit findViewById
        // calls on the same view.
        ViewUtils.inject(this, view);
        tvBottomCenter = (TextView) view.findViewById(R.id.tv_bottom_center_c66);
        tvBottomLeft = (TextView) view.findViewById(R.id.tv_bottom_left_c66);
        tvBottomRight = (TextView) view.findViewById(R.id.tv_bottom_right_c66);
        tvLeftUp = (TextView) view.findViewById(R.id.tv_left_up_c66);
        tvLeftUpUp = (TextView) view.findViewById(R.id.tv_left_up_up_c66);
        tvRightUpUp = (TextView) view.findViewById(R.id.tv_right_up_up_c66);
        tvLeftUpUp2 = (TextView)view.findViewById(R.id.tv_left_up_up2);
        tvRightUp = (TextView) view.findViewById(R.id.tv_right_up_c66);
        return view;
    }
}

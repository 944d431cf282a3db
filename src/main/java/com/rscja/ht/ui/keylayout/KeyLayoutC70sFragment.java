/*
 * Shows hardware key codes for a second layout: codes from the hosting KeyTestActivity are written
 * into on-screen views whose background shows pressed or released. onActivityCreated registers the
 * fragment as the listener, and onCreateView looks up the eight views. onKeyDown, onKeyUp and
 * onKeyCode then map each code through the named constants to a view. Down events set the text,
 * the pressed background and a beep, up events restore only the background, and onKeyCode sets the
 * text and the released background in one step. Unmapped codes give a toast on down and on
 * onKeyCode and are ignored on release.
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
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.util.SoundUtils;

public class KeyLayoutC70sFragment extends KeyLayoutBaseFragment implements KeyTestActivity.KeyListener {
    /**
     * Host activity, set in onActivityCreated and used as the toast context, so it is null before
     * that call.
     */
    private KeyTestActivity keyTestActivity;

    /**
     * Set by findViewById in onCreateView, so onCreateView must run before any key callback
     * reaches a mapped case.
     */
    private TextView tvBottomHome;
    private TextView tvBottomSwitch;
    private TextView tvBottomBack;
    private TextView tvLeftUp;
    private TextView tvLeftUpUp;
    private TextView tvLeftDown;
    private TextView tvRightDown;
    private TextView tvBottomRight;


    /**
     * Both are read once from SimpleConfig when the fragment is constructed. The boolean is copied
     * by value, so a later change to the config does not reach this instance.
     */
    private String logTag = com.rscja.ht.util.SimpleConfig.tagPrefix + "KeyLayout70SC";
    private boolean logEnabled = com.rscja.ht.util.SimpleConfig.enabled;

    /**
     * Case labels need constant expressions. These final fields with literal initializers qualify,
     * so removing final would stop the switches compiling. Labels in one switch must also differ,
     * so two names that hold the same value cannot both be case labels.
     */
    final int menuKeyCode = 82;
    final int powerKeyCode = 26;
    final int backKeyCode = 4;
    final int volumeDownKeyCode = 25;
    final int enterKeyCode = 66;
    final int leftUpUpKeyCode = 281;
    final int leftDownKeyCode = 139;
    final int rightDownKeyCode = 293;
    final int leftDownAltKeyCode = 139;

    @Override
    public void onKeyCode(int i) {
        showKeyValue(i);
    }

    @Override
    public void onKeyDown(int keyCode) {
        if (logEnabled) {
            Log.i(logTag, "onKeyDown() keyCode:" + keyCode);
        }
        TextView textView = null;
        switch (keyCode) {
            case menuKeyCode:
                textView = tvBottomSwitch;
                break;
            case powerKeyCode:
                textView = tvBottomHome;
                break;
            case backKeyCode:
                textView = tvBottomBack;
                break;
            case volumeDownKeyCode:
                textView = tvLeftUp;
                break;
            case leftUpUpKeyCode:
                textView = tvLeftUpUp;
                break;
            // leftDownKeyCode and rightDownKeyCode both light tvLeftDown and tvRightDown together.
            // Pressing 293 writes 293 into both views and marks both pressed, with a single beep
            // from the block below.
            case leftDownKeyCode:
                tvLeftDown.setText("" + keyCode);
                tvLeftDown.setBackgroundResource(R.drawable.textfield_pressed);
                textView = tvRightDown;
                break;
            case rightDownKeyCode:
                tvLeftDown.setText("" + keyCode);
                tvLeftDown.setBackgroundResource(R.drawable.textfield_pressed);
                textView = tvRightDown;
                break;
            case enterKeyCode:
                textView = tvBottomRight;
                break;
            default:
                // textView stays null here, so the block below adds no text and no beep.
                UIHelper.showToastMessage(keyTestActivity, "code:" + keyCode);
                break;
        }
        if (textView != null) {
            textView.setText("" + keyCode);
            textView.setBackgroundResource(R.drawable.textfield_pressed);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        if (logEnabled) {
            Log.i(logTag, "onKeyUp() keyCode:" + keyCode);
        }
        TextView textView = null;

        switch (keyCode) {
            case menuKeyCode:
                textView = tvBottomSwitch;
                break;
            case powerKeyCode:
                textView = tvBottomHome;
                break;
            case backKeyCode:
                textView = tvBottomBack;
                break;
            case volumeDownKeyCode:
                textView = tvLeftUp;
                break;
            case leftUpUpKeyCode:
                textView = tvLeftUpUp;
                break;
            // Resets both views that either paired code marked pressed. The text is left as it is,
            // so the last code stays shown.
            case leftDownKeyCode:
                tvLeftDown.setBackgroundResource(R.drawable.textfield_disabled_selected);
                textView = tvRightDown;
                break;
            case rightDownKeyCode:
                tvLeftDown.setBackgroundResource(R.drawable.textfield_disabled_selected);
                textView = tvRightDown;
                break;
            case enterKeyCode:
                textView = tvBottomRight;
                break;

            // Unmapped codes are ignored on release, without the toast that onKeyDown showed for
            // them.
            default:
                break;
        }

        if (textView != null) {
            textView.setBackgroundResource(R.drawable.textfield_disabled_selected);
        }
    }

    /**
     * Unlike onKeyDown, the paired codes 139 and 293 write only into tvLeftDown here and leave
     * tvRightDown as it was. The released background is set at once, so no onKeyUp is needed to
     * undo it.
     */
    public void showKeyValue(int keyCode) {
        if (logEnabled) {
            Log.i(logTag, "onKeyDown() keyCode:" + keyCode);
        }
        TextView textView = null;
        switch (keyCode) {
            case menuKeyCode:
                textView = tvBottomSwitch;
                break;
            case powerKeyCode:
                textView = tvBottomHome;
                break;
            case backKeyCode:
                textView = tvBottomBack;
                break;
            case volumeDownKeyCode:
                textView = tvLeftUp;
                break;
            case leftUpUpKeyCode:
                textView = tvLeftUpUp;
                break;
            case leftDownKeyCode:
                textView = tvLeftDown;
                break;
            case rightDownKeyCode:
                textView = tvLeftDown;
                break;
            case enterKeyCode:
                textView = tvBottomRight;
                break;
            default:
                UIHelper.showToastMessage(keyTestActivity, "code:" + keyCode);
                break;
        }
        if (textView != null) {
            textView.setText("" + keyCode);
            textView.setBackgroundResource(R.drawable.textfield_disabled_selected);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a KeyTestActivity; any other host throws
        // ClassCastException. setListener then routes key events to this fragment.
        keyTestActivity = (KeyTestActivity) getActivity();
        keyTestActivity.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_key_layout_c70s, container, false);
        com.lidroid.xutils.ViewUtils.inject(this, view);

        // These lookups fill the fields that all three key methods use.
        tvBottomHome = (TextView) view.findViewById(R.id.tv_bottom_HOME);
        tvBottomSwitch = (TextView) view.findViewById(R.id.tv_bottom_SWITCH);
        tvBottomBack = (TextView) view.findViewById(R.id.tv_bottom_back);
        tvLeftUp = (TextView) view.findViewById(R.id.tv_left_up);
        tvLeftUpUp = (TextView) view.findViewById(R.id.tv_left_up_up);
        tvLeftDown = (TextView) view.findViewById(R.id.tv_leftDown);
        tvRightDown = (TextView) view.findViewById(R.id.tv_right_down);
        tvBottomRight = (TextView) view.findViewById(R.id.tv_bottom_right);
        return view;
    }

}

/*
 * Displays the key codes the device sends, on a layout of TextViews arranged like the device's
 * keys. The fragment registers itself as the KeyTestActivity key listener. When a key goes down,
 * the TextView mapped to its code shows that code, gets the pressed background and a beep plays.
 * When the key goes up, the same view gets the released background. Codes that arrive through
 * onKeyCode go to showKey, which sets the text and the released background in one step. Codes 277
 * and 279 only beep, and any code without a mapping shows its number in a toast on key down.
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

/**
 * H100 键盘布局
 * */
public class KeyLayoutFragment extends KeyLayoutBaseFragment implements KeyTestActivity.KeyListener {
    /**
     * Both values are read from SimpleConfig once, when the fragment is constructed.
     */
    private String logTag = SimpleConfig.tagPrefix + "KeyLayoutH100";
    private boolean logEnabled = SimpleConfig.enabled;
    private KeyTestActivity activity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires a KeyTestActivity host. The listener is set here, after the activity
        // exists, so no key events reach this fragment before that point.
        activity = (KeyTestActivity) getActivity();
        activity.setListener(this);
    }

    @Override
    public void onKeyDown(int keyCode) {
        if (logEnabled) {
            Log.i(logTag, "onKeyDown() keyCode:" + keyCode);
        }
        // tv stays null for keys that only beep or show a toast, so the shared block below skips
        // them.
        TextView tv = null;
        switch (keyCode) {
            case keyBack:   // 4
                tv = tvBottomRight;
                break;
            case keyMenu:   // 82
                tv = tvBottomLeft;
                break;
            case keyLeftUp: // 280
                tv = tvLeftUp;
                break;
            case keyLeftUpUp:   // 281
                tv = tvLeftUpUp;
                break;
            case keyNone:   // -1
                tv = tvBottomCenter;
                break;
            // These keys beep without any highlight. tv stays null, so the block below does not
            // beep a second time.
            case keyCenter: // 277
            case keyOk:     // 279
                AppContext.playSound(SoundUtils.BARCODE_BEEP);
                break;
            case keyRightUp: // 278
                tv = tvRightUp;
                break;
            case keyZero: // 0
                tv = tvRightUpUp;
                break;
            // For example, code 25 matches no case and shows the toast "code:25".
            default:
                UIHelper.showToastMessage(activity, "code:" + keyCode);
                break;
        }
        // Each mapped key beeps once here and keeps its code as text until another event for the
        // same view arrives.
        if (tv != null) {
            tv.setText(keyCode + "");
            tv.setBackgroundResource(R.drawable.textfield_pressed);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        if (logEnabled) {
            Log.i(logTag, "onKeyUp() keyCode:" + keyCode);
        }
        TextView tv = null;
        // There is no case for 277 or 279 and no default, so releasing those keys or any unmapped
        // key changes nothing.
        switch (keyCode) {
            case keyBack:   // 4
                tv = tvBottomRight;
                break;
            case keyMenu:   // 82
                tv = tvBottomLeft;
                break;
            case keyLeftUp: // 280
                tv = tvLeftUp;
                break;
            case keyLeftUpUp:   // 281
                tv = tvLeftUpUp;
                break;
            case keyNone:   // -1
                tv = tvBottomCenter;
                break;
            case keyRightUp: // 278
                tv = tvRightUp;
                break;
            case keyZero: // 0
                tv = tvRightUpUp;
                break;
        }
        if (tv != null) {
            // The released background is what separates a key that was pressed and let go from one
            // that is still held.
            tv.setBackgroundResource(R.drawable.textfield_disabled_selected);
        }
    }

    @Override
    public void onKeyCode(int keyCode) {
        // Unlike onKeyDown, there is no later onKeyUp for this path.
        this.showKey(keyCode);
    }

    /**
     * Uses the same mapping as onKeyDown but sets the released background straight away, because
     * this path has no separate up event.
     */
    public void showKey(int keyCode) {
        if (logEnabled) {
            Log.i(logTag, "onKeyDown() keyCode:" + keyCode);
        }
        TextView tv = null;
        switch (keyCode) {
            case keyBack:   // 4
                tv = tvBottomRight;
                break;
            case keyMenu:   // 82
                tv = tvBottomLeft;
                break;
            case keyLeftUp: // 280
                tv = tvLeftUp;
                break;
            case keyLeftUpUp:   // 281
                tv = tvLeftUpUp;
                break;
            case keyNone:   // -1
                tv = tvBottomCenter;
                break;
            case keyCenter: // 277
            case keyOk:     // 279
                AppContext.playSound(SoundUtils.BARCODE_BEEP);
                break;
            case keyRightUp: // 278
                tv = tvRightUp;
                break;
            case keyZero: // 0
                tv = tvRightUpUp;
                break;
            default:
                UIHelper.showToastMessage(activity, "code:" + keyCode);
                break;
        }
        if (tv != null) {
            tv.setText(keyCode + "");
            tv.setBackgroundResource(R.drawable.textfield_disabled_selected);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each TextView is found below after injection. Every switch in this class relies on these
        // fields being set, so a key event arriving before onCreateView would find null views.
        View view = inflater.inflate(R.layout.activity_key_layout_h100, container, false);
        ViewUtils.inject(this, view);
        tvBottomCenter = (TextView) view.findViewById(R.id.tv_bottom_center);
        tvBottomLeft = (TextView) view.findViewById(R.id.tv_bottom_left);
        tvBottomRight = (TextView) view.findViewById(R.id.tv_bottom_right);
        tvLeftUp = (TextView) view.findViewById(R.id.tv_left_up);
        tvLeftUpUp = (TextView) view.findViewById(R.id.tv_left_up_up);
        tvRightUp = (TextView) view.findViewById(R.id.tv_right_up);
        tvRightUpUp = (TextView) view.findViewById(R.id.tv_right_up_up);
        return view;
    }

    private TextView tvBottomCenter;
    private TextView tvBottomLeft;
    private TextView tvBottomRight;
    private TextView tvLeftUp;
    private TextView tvLeftUpUp;
    private TextView tvRightUp;
    private TextView tvRightUpUp;

    /* H100 */
    final int keyMenu = 82;
    /**
     * These are final ints with constant initialisers, so they are compile-time constants. That is
     * what allows the switch statements to use them as case labels.
     */
    final int keyNone = -1;
    final int keyBack = 4; // android.view.KeyEvent.KEYCODE_BACK
    final int keyLeftUp = 280;
    final int keyLeftUpUp = 281;
    final int keyOk = 279;
    final int keyRightUp = 278;
    final int keyZero = 0;
    final int keyCenter = 277; // key center
}

/*
 * Shows which hardware key code arrives by writing the code into the matching on-screen key view
 * and changing that view's background. After onActivityCreated registers the fragment with the
 * hosting KeyTestActivity, key events come in through onKeyDown, onKeyUp and onKeyCode. A down
 * event marks a view pressed, an up event restores the released background, and onKeyCode writes
 * the code straight in the released look. The views are bound by annotation injection in
 * onCreateView, which must run before any key callback touches them. A code with no mapped view
 * gives a toast on down or onKeyCode and is ignored on release.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.util.SoundUtils;

/**
 * Key test screen for this layout. onKeyDown and onKeyUp handle four codes themselves and pass
 * every other code to highlightPressedKey or clearKeyHighlight. onKeyCode shows a code without a
 * pressed stage.
 */
public class KeyLayoutC6000Fragment extends KeyLayoutBaseFragment implements KeyTestActivity.KeyListener {
    /**
     * Host activity, set in onActivityCreated and used as the context for every toast, so it is
     * null before that call.
     */
    private KeyTestActivity keyTestActivity;

    /**
     * Each annotated field is filled by the xUtils injection in onCreateView from the id in its
     * annotation and stays null until then.
     */
    @ViewInject(R.id.tv_key_lbtn)
    private TextView keyLbtn;
    @ViewInject(R.id.tv_key_rbtn)
    private TextView keyRbtn;
    @ViewInject(R.id.tv_key_pbtn)
    private TextView keyPbtn;
    @ViewInject(R.id.tv_key_menu)
    private TextView keyMenu;
    @ViewInject(R.id.tv_key_home)
    private TextView keyHome;
    @ViewInject(R.id.tv_key_bk)
    private TextView keyBk;

    /**
     * The mini keys below are reached only through the helper switches, most of them from two
     * different codes.
     */
    @ViewInject(R.id.tv_key_bk_mini)
    private TextView keyBkMini;
    @ViewInject(R.id.tv_key_num_mini)
    private TextView keyNumMini;
    @ViewInject(R.id.tv_key_scan_mini)
    private TextView keyScanMini;
    @ViewInject(R.id.tv_key_fn_mini)
    private TextView keyFnMini;
    @ViewInject(R.id.tv_key_set_mini)
    private TextView keySetMini;
    @ViewInject(R.id.tv_key_1_mini)
    private TextView key1Mini;
    @ViewInject(R.id.tv_key_2_mini)
    private TextView key2Mini;
    @ViewInject(R.id.tv_key_3_mini)
    private TextView key3Mini;
    @ViewInject(R.id.tv_key_et_mini)
    private TextView keyEtMini;
    @ViewInject(R.id.tv_key_4_mini)
    private TextView key4Mini;
    @ViewInject(R.id.tv_key_5_mini)
    private TextView key5Mini;
    @ViewInject(R.id.tv_key_6_mini)
    private TextView key6Mini;
    @ViewInject(R.id.tv_key_0_mini)
    private TextView key0Mini;
    @ViewInject(R.id.tv_key_7_mini)
    private TextView key7Mini;
    @ViewInject(R.id.tv_key_8_mini)
    private TextView key8Mini;
    @ViewInject(R.id.tv_key_9_mini)
    private TextView key9Mini;
    @ViewInject(R.id.tv_key_dot_mini)
    private TextView keyDotMini;

    /**
     * Gives the pressed look to keys that onKeyDown does not handle itself. Several keys accept
     * two codes: for example 8 and 131 both write into key1Mini, and each shows its own number
     * there.
     */
    private void highlightPressedKey(int keyCode) {
        // A code with no mapped view leaves through the default branch with only a toast, so there
        // is no beep and no view change.
        TextView textView = null;
        switch (keyCode) {
            case 3: textView = keyHome; break;
            case 7: case 62: textView = key0Mini; break;
            case 8: case 131: textView = key1Mini; break;
            case 9: case 132: textView = key2Mini; break;
            case 10: case 133: textView = key3Mini; break;
            case 11: case 134: textView = key4Mini; break;
            case 12: case 135: textView = key5Mini; break;
            case 13: case 136: textView = key6Mini; break;
            case 14: case 137: textView = key7Mini; break;
            case 15: case 138: textView = key8Mini; break;
            case 16: case 18: textView = key9Mini; break;
            case 17: case 56: textView = keyDotMini; break;
            case 66: textView = keyEtMini; break;
            case 67: textView = keyBkMini; break;
            // Code 139 marks three views: both side buttons and the scan key show 139 and turn
            // pressed, with one beep from the common block below.
            case 139:
                keyLbtn.setText("" + keyCode);
                keyLbtn.setBackgroundResource(R.drawable.textfield_pressed);
                keyRbtn.setText("" + keyCode);
                keyRbtn.setBackgroundResource(R.drawable.textfield_pressed);
                textView = keyScanMini; break;
            case 140: textView = keyFnMini; break;
            case 141: textView = keySetMini; break;
            case 143: textView = keyNumMini; break;
            case 187: textView = keyMenu; break;
            default:
                UIHelper.showToastMessage(keyTestActivity, "code:" + keyCode);
                return;
        }
        if (textView != null) {
            textView.setText("" + keyCode);
            textView.setBackgroundResource(R.drawable.textfield_pressed);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    /**
     * Restores the released background for codes that onKeyDown passed to highlightPressedKey. No
     * text is changed, so the last code stays visible: after pressing and releasing 131, key1Mini
     * still reads 131.
     */
    private void clearKeyHighlight(int keyCode) {
        TextView textView = null;
        switch (keyCode) {
            // Home and app-switch keys return to the released look on release
            case 3:
                keyHome.setBackgroundResource(R.drawable.textfield_disabled_selected);
                return;
            case 187:
                keyMenu.setBackgroundResource(R.drawable.textfield_disabled_selected);
                return;
            case 7: case 62: textView = key0Mini; break;
            case 8: case 131: textView = key1Mini; break;
            case 9: case 132: textView = key2Mini; break;
            case 10: case 133: textView = key3Mini; break;
            case 11: case 134: textView = key4Mini; break;
            case 12: case 135: textView = key5Mini; break;
            case 13: case 136: textView = key6Mini; break;
            case 14: case 137: textView = key7Mini; break;
            case 15: case 138: textView = key8Mini; break;
            case 16: case 18: textView = key9Mini; break;
            case 17: case 56: textView = keyDotMini; break;
            case 66: textView = keyEtMini; break;
            case 67: textView = keyBkMini; break;
            // Resets the three views that code 139 marked pressed in highlightPressedKey.
            case 139:
                keyLbtn.setBackgroundResource(R.drawable.textfield_disabled_selected);
                keyRbtn.setBackgroundResource(R.drawable.textfield_disabled_selected);
                textView = keyScanMini; break;
            case 140: textView = keyFnMini; break;
            case 141: textView = keySetMini; break;
            case 143: textView = keyNumMini; break;
            // Unknown codes end here with no toast, so the toast appears once per press, on the
            // down event.
            default: return;
        }
        if (textView != null) {
            textView.setBackgroundResource(R.drawable.textfield_disabled_selected);
        }
    }

    /**
     * Backs onKeyCode: it writes the code and beeps but uses the released background at once, so
     * there is no pressed stage to undo. Its switch lacks the four codes that onKeyDown handles
     * itself (142, -2, 4, 82), so those get the toast here. For 139 only keyScanMini changes, not
     * the side buttons.
     */
    private void showKeyValue(int keyCode) {
        TextView textView = null;
        switch (keyCode) {
            case 3: textView = keyHome; break;
            case 7: case 62: textView = key0Mini; break;
            case 8: case 131: textView = key1Mini; break;
            case 9: case 132: textView = key2Mini; break;
            case 10: case 133: textView = key3Mini; break;
            case 11: case 134: textView = key4Mini; break;
            case 12: case 135: textView = key5Mini; break;
            case 13: case 136: textView = key6Mini; break;
            case 14: case 137: textView = key7Mini; break;
            case 15: case 138: textView = key8Mini; break;
            case 16: case 18: textView = key9Mini; break;
            case 17: case 56: textView = keyDotMini; break;
            case 66: textView = keyEtMini; break;
            case 67: textView = keyBkMini; break;
            case 139: textView = keyScanMini; break;
            case 140: textView = keyFnMini; break;
            case 141: textView = keySetMini; break;
            case 143: textView = keyNumMini; break;
            case 187: textView = keyMenu; break;
            default:
                // No view is chosen on this path, so the check below skips the text, the
                // background and the beep.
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
    public void onKeyCode(int i) {
        showKeyValue(i);
    }

    @Override
    public void onKeyDown(int keyCode) {
        Log.i("KeyLayoutC6000", "onKeyDown() keyCode:" + keyCode);
        TextView textView = null;
        switch (keyCode) {
            case 142: textView = keyPbtn; break;
            // keyHome is reached by -2 here and by 3 in the helpers; each code shows its own
            // number in the same view.
            case -2: textView = keyHome; break;
            case 4: textView = keyBk; break;
            // Both 82 here and 187 in the helpers target keyMenu. Both return to the released look
            // on release.
            case 82: textView = keyMenu; break;
            // The helper handles every other code completely and returns, so the common block
            // below runs only for the four codes listed above.
            default:
                highlightPressedKey(keyCode);
                return;
        }
        if (textView != null) {
            textView.setText("" + keyCode);
            textView.setBackgroundResource(R.drawable.textfield_pressed);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    /**
     * Must handle the same four codes as onKeyDown, so each pressed view is reset by the matching
     * branch.
     */
    @Override
    public void onKeyUp(int keyCode) {
        Log.i("KeyLayoutC6000", "onKeyUp() keyCode:" + keyCode);
        TextView textView = null;
        switch (keyCode) {
            case 142: textView = keyPbtn; break;
            case -2: textView = keyHome; break;
            case 4: textView = keyBk; break;
            case 82: textView = keyMenu; break;
            default:
                // Sends the release to the helper that mirrors highlightPressedKey, so each view
                // pressed there is reset by the same code.
                clearKeyHighlight(keyCode);
                return;
        }
        if (textView != null) {
            textView.setBackgroundResource(R.drawable.textfield_disabled_selected);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a KeyTestActivity; any other host throws
        // ClassCastException. setListener then routes later key events to this fragment.
        keyTestActivity = (KeyTestActivity) getActivity();
        keyTestActivity.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keylayout_c6000, container, false);
        // Binds every @ViewInject field to its view in the inflated layout. The key methods
        // dereference these fields without a null check.
        com.lidroid.xutils.ViewUtils.inject(this, view);
        // The touch mode listener only logs the new mode and changes no view.
        view.getViewTreeObserver().addOnTouchModeChangeListener(new ViewTreeObserver.OnTouchModeChangeListener() {
            @Override
            public void onTouchModeChanged(boolean b) {
                Log.i("KeyLayoutC6000", "onTouchModeChanged() b:" + b);
            }
        });
        return view;
    }

}

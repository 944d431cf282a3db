/*
 * Draws a keypad of TextViews and lights the view that matches each key code it is given.
 * onKeyDownWithEvent turns the code into a short key name, writes it on the matching view with the
 * pressed background and beeps. onKeyUp looks up the same view and sets the idle background.
 * highlightKey, reached through onKeyCode, writes the numeric code and sets the idle background
 * directly. The three switches each keep their own copy of the code-to-view table, so adding a key
 * means editing all three.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.util.SimpleConfig;
import com.rscja.ht.util.SoundUtils;

public class KeyLayoutC75Fragment extends KeyLayoutBaseFragment implements KeyTestActivity.KeyListener {

    /**
     * Set in onActivityCreated and used only as the toast context in onKeyDownWithEvent; it is
     * null before then.
     */
    KeyTestActivity activity;
    /**
     * Log tag for the press trace, and for the release trace when SimpleConfig.enabled is true.
     */
    String tag = "KeyLayoutC75";

    /**
     * Declared final with a constant initializer so it can serve as a case label in all three
     * switches.
     */
    final int keyScanButton = 139;

    /**
     * Each field holds one key view of the inflated layout. They stay null until bindViews runs
     * from onCreateView, and the key handlers use them without null checks, so no key callback may
     * arrive before then.
     */
    TextView tvPower, tvSet;
    TextView tvScan1, tvScan2;
    TextView tvNumber0,tvNumber1,tvNumber2,tvNumber3,tvNumber4,tvNumber5,tvNumber6,tvNumber7,tvNumber8,tvNumber9;
    TextView tvF, tvJ, tvX;
    TextView tvDel, tvNumberEsc, tvNumberEnter, tvTab, tvCap;

    /**
     * Looks up each key view by id in the given root. The casts assume every id names a TextView
     * in fragment_key_layout_c75, and an id that is absent leaves its field null.
     */
    private void bindViews(View rootView) {
        tvPower = (TextView) rootView.findViewById(R.id.tvPower);
        tvSet = (TextView) rootView.findViewById(R.id.tvSet);

        tvScan1 = (TextView) rootView.findViewById(R.id.tvScan1);
        tvScan2 = (TextView) rootView.findViewById(R.id.tvScan2);

        tvNumber0 = (TextView) rootView.findViewById(R.id.tvNumber0);
        tvNumber1 = (TextView) rootView.findViewById(R.id.tvNumber1);
        tvNumber2 = (TextView) rootView.findViewById(R.id.tvNumber2);
        tvNumber3 = (TextView) rootView.findViewById(R.id.tvNumber3);
        tvNumber4 = (TextView) rootView.findViewById(R.id.tvNumber4);
        tvNumber5 = (TextView) rootView.findViewById(R.id.tvNumber5);
        tvNumber6 = (TextView) rootView.findViewById(R.id.tvNumber6);
        tvNumber7 = (TextView) rootView.findViewById(R.id.tvNumber7);
        tvNumber8 = (TextView) rootView.findViewById(R.id.tvNumber8);
        tvNumber9 = (TextView) rootView.findViewById(R.id.tvNumber9);

        tvF = (TextView) rootView.findViewById(R.id.tvF);
        tvJ = (TextView) rootView.findViewById(R.id.tvJ);
        tvX = (TextView) rootView.findViewById(R.id.tvX);

        tvDel = (TextView) rootView.findViewById(R.id.tvDel);
        tvNumberEsc = (TextView) rootView.findViewById(R.id.tvNumberESC);
        tvNumberEnter = (TextView) rootView.findViewById(R.id.tvNumberEnter);
        tvTab = (TextView) rootView.findViewById(R.id.tvTAB);
        tvCap = (TextView) rootView.findViewById(R.id.tvCAP);

    }

    /**
     * Called by KeyTestActivity through KeyListener; passes the raw code to highlightKey
     * unchanged.
     */
    @Override
    public void onKeyCode(int keyCode) {
        highlightKey(keyCode);
    }

    /**
     * Handles a press that carries its KeyEvent. It toasts the raw code, derives a display name,
     * maps the code to one view, labels that view and gives it the pressed background, then beeps.
     * event must be non-null because its modifier state is read for the log and for letter case.
     */
    @Override
    public void onKeyDownWithEvent(int keyCode, KeyEvent event) {
        UIHelper.showToastMessage(activity, "code:" + keyCode);
        // keyCodeToString gives a symbolic name such as KEYCODE_ENTER. The block below cuts
        // everything up to the first underscore, so KEYCODE_ENTER becomes ENTER and
        // KEYCODE_NUMPAD_ADD becomes NUMPAD_ADD.
        String key = KeyEvent.keyCodeToString(keyCode);
        try {

            // A name without an underscore is kept whole, and any exception thrown inside the try
            // also leaves key as it was returned.
            if(key.contains("_")){
                String key2 = key.substring(key.indexOf("_") + 1, key.length());
                // An underscore at the very end would give an empty string; this check rejects it,
                // so key keeps the full name.
                if (key2 != null && !key2.isEmpty()) {
                    key = key2;
                }
            }
        } catch (Exception e) {

        }
        Log.d(tag, "onKeyDown() keyCode:" + keyCode + "  key=" + key + " event.isShiftPressed()=" + event.isShiftPressed() + " event.isCapsLockOn()" + event.isCapsLockOn());

        // Letters light up the phone-keypad digit key that carries them
        TextView tv;
        // Every branch that breaks must assign tv, because tv is read after the switch. Unmapped
        // codes return early after the toast and the log, so they get no highlight and no beep.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                tvNumberEsc.setText("" + key);
                tv = tvNumberEsc;
                break;
            // Shows the fixed label CAP rather than the derived name.
            case KeyEvent.KEYCODE_CAPS_LOCK:
                tvCap.setText("CAP");
                tv = tvCap;
                break;
            case KeyEvent.KEYCODE_F1:
                tvF.setText("" + key);
                tv = tvF;
                break;
            // Both scan views get the pressed look. onKeyUp resets both, so the two must stay in
            // step.
            case keyScanButton:
                tvScan1.setText("Scan");
                tvScan1.setBackgroundResource(R.drawable.textfield_pressed);
                tvScan2.setText("Scan");
                tv = tvScan2;
                break;
            // Both codes share tvX, and the text written below tells them apart.
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                // Code 17 writes "*"; any other code reaching this case writes "+".
                if (keyCode==17){
                    tvX.setText("*");
                }else {
                    tvX.setText("+");
                }
                tv = tvX;
                break;
            case KeyEvent.KEYCODE_POUND:
                // Only code 18 rewrites the label to "#"; otherwise tvJ keeps whatever text it
                // had.
                if (keyCode==18){
                    tvJ.setText("#");
                }
                tv = tvJ;break;
            // SPACE shares the 0 view and is labelled with its derived name, SPACE.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_SPACE:
                tvNumber0.setText("" + key);
                tv = tvNumber0;break;
            case KeyEvent.KEYCODE_1:
                tvNumber1.setText("" + key);
                tv = tvNumber1;break;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_C:
                // Letters follow caps lock: with it off, KEYCODE_B gives the name B and the view
                // shows b. Digit names such as 2 do not change under either case conversion.
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber2.setText("" + key);
                tv = tvNumber2;break;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_F:
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber3.setText("" + key);
                tv = tvNumber3;break;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_I:
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber4.setText("" + key);
                tv = tvNumber4;break;
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber5.setText("" + key);
                tv = tvNumber5;break;
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_O:
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber6.setText("" + key);
                tv = tvNumber6;break;
            case KeyEvent.KEYCODE_7:
            // Raw codes that share the 7 key. The same list must appear in onKeyUp and
            // highlightKey, or the key stays lit or never lights.
            case 44:
            case 45:
            case 46:
            case 47:
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber7.setText("" + key);
                tv = tvNumber7;break;
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_T:
            case KeyEvent.KEYCODE_U:
            case KeyEvent.KEYCODE_V:
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber8.setText("" + key);
                tv = tvNumber8;break;
            case KeyEvent.KEYCODE_9:
            case 51:
            case 52:
            case 53:
            case 54:
                key = event.isCapsLockOn() ? key.toUpperCase():key.toLowerCase();
                tvNumber9.setText("" + key);
                tv = tvNumber9;break;
            case KeyEvent.KEYCODE_TAB:
                tvTab.setText("" + key);
                tv = tvTab;break;
            case KeyEvent.KEYCODE_ENTER:
                tvNumberEnter.setText("" + key);
                tv = tvNumberEnter;
                break;
            case KeyEvent.KEYCODE_DEL:
                tvDel.setText("" + key);
                tv =tvDel;break;
            default:
                return;
        }

        // The pressed background stays until onKeyUp sets the idle one for the same code.
        tv.setBackgroundResource(R.drawable.textfield_pressed);

        // Beeps once for each mapped press.
        AppContext.playSound(SoundUtils.BARCODE_BEEP);

    }

    /**
     * Restores the idle background of the view mapped to keyCode; the text written on press is
     * left in place.
     */
    @Override
    public void onKeyUp(int keyCode) {
        if (SimpleConfig.enabled)
            Log.i(tag, "onKeyUp() keyCode:" + keyCode);
        TextView tvBtn;
        // For every key this mapping must match onKeyDownWithEvent, or a view keeps the pressed
        // look after release.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                tvBtn =tvDel;
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_SPACE:
                tvBtn = tvNumber0;
                break;
            case KeyEvent.KEYCODE_1:
                tvBtn = tvNumber1;
                break;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_C:
                tvBtn = tvNumber2;
                break;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_F:
                tvBtn = tvNumber3;
                break;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_I:
                tvBtn = tvNumber4;
                break;
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
                tvBtn = tvNumber5;
                break;
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_O:
                tvBtn = tvNumber6;
                break;
            case KeyEvent.KEYCODE_7:
            case 44:
            case 45:
            case 46:
            case 47:
                tvBtn = tvNumber7;
                break;
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_T:
            case KeyEvent.KEYCODE_U:
            case KeyEvent.KEYCODE_V:
                tvBtn = tvNumber8;
                break;
            case KeyEvent.KEYCODE_9:
            case 51:
            case 52:
            case 53:
            case 54:
                tvBtn = tvNumber9;
                break;

            case KeyEvent.KEYCODE_ENTER:
                tvBtn =tvNumberEnter;
                break;
            case KeyEvent.KEYCODE_F1:
                tvBtn = tvF;
                break;
            case KeyEvent.KEYCODE_TAB:
                tvBtn = tvTab;
                break;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                tvBtn = tvCap;
                break;
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                tvBtn = tvX;
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                tvBtn = tvNumberEsc;
                break;
            // Both scan views are reset here because the press set both to the pressed look.
            case keyScanButton:
                tvScan1.setBackgroundResource(R.drawable.textfield_disabled_selected);
                tvBtn =tvScan2;
                break;
            case KeyEvent.KEYCODE_POUND:
            case KeyEvent.KEYCODE_PERIOD:
                tvBtn = tvJ;
                break;
            // Unmapped codes do nothing on release.
            default:
                return;
        }
        tvBtn.setBackgroundResource(R.drawable.textfield_disabled_selected);
    }

    /**
     * Marks the view mapped to keyCode with the numeric code as its text and the idle background,
     * then beeps. Unlike the press handler, it never shows the pressed look, and it ignores
     * unmapped codes without a toast. For example, KEYCODE_ENTER writes its numeric value on
     * tvNumberEnter.
     */
    public void highlightKey(int keyCode) {
        TextView tvBtn = null;
        // Second target, used only for the scan key, which has two views.
        TextView tvScan2B = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                tvBtn =tvDel;
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_SPACE:
                tvBtn = tvNumber0;
                break;
            case KeyEvent.KEYCODE_1:
                tvBtn = tvNumber1;
                break;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_C:
                tvBtn = tvNumber2;
                break;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_F:
                tvBtn = tvNumber3;
                break;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_I:
                tvBtn = tvNumber4;
                break;
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
                tvBtn = tvNumber5;
                break;
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_O:
                tvBtn = tvNumber6;
                break;
            case KeyEvent.KEYCODE_7:
            case 44:
            case 45:
            case 46:
            case 47:
                tvBtn = tvNumber7;
                break;
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_T:
            case KeyEvent.KEYCODE_U:
            case KeyEvent.KEYCODE_V:
                tvBtn = tvNumber8;
                break;
            case KeyEvent.KEYCODE_9:
            case 51:
            case 52:
            case 53:
            case 54:
                tvBtn = tvNumber9;
                break;

            case KeyEvent.KEYCODE_ENTER:
                tvBtn =tvNumberEnter;
                break;

            case KeyEvent.KEYCODE_F1:
                tvBtn = tvF;
                break;
            case KeyEvent.KEYCODE_TAB:
                tvBtn = tvTab;
                break;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                tvBtn = tvCap;
                break;
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                tvBtn = tvX;
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                tvBtn = tvNumberEsc;
                break;
            case keyScanButton:
                tvBtn = tvScan1;
                tvScan2B =tvScan2;
                break;

            case KeyEvent.KEYCODE_POUND:
                tvBtn = tvJ;break;
            default:
                break;
        }
        // tvBtn stays null for unmapped codes, so nothing is written and no sound plays.
        if (tvBtn != null) {
            tvBtn.setText("" + keyCode);
            // For the scan key tvScan2 also gets the code text, but only tvScan1's background
            // changes.
            if (tvScan2B!=null)
                tvScan2B.setText(""+ keyCode);
            tvBtn.setBackgroundResource(R.drawable.textfield_disabled_selected);
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    /**
     * Casts the host to KeyTestActivity; hosting this fragment in any other activity throws
     * ClassCastException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (KeyTestActivity) getActivity();
    }

    /**
     * Inflates without attaching, because the fragment manager adds the returned view to
     * container. It then binds the key views so they exist before any key callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_key_layout_c75, container, false);
        // 通过 BindView
        bindViews(view);

        return view;
    }
}

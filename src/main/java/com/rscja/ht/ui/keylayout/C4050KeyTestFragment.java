/*
 * Shows an on-screen keyboard with two layouts, a mini keypad and a full keyboard, and highlights
 * the view that matches each key code passed to onKeyDown and onKeyUp. onCreateView inflates and
 * injects the views and wires the radio group that swaps which layout is visible.
 * onActivityCreated keeps the host activity for the animations and toasts. Both key methods first
 * handle a fixed set of system codes the same way in either mode, then hand any other code to the
 * press or release routine of the layout whose radio button is checked. A press writes the decimal
 * code into the matched view, gives it the pressed background and beeps; a release restores the
 * other background; a press with no matching view only shows a toast with the code.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.util.SoundUtils;

/**
 * Every annotated TextView is bound by ViewUtils.inject in onCreateView, so all of them are null
 * until that call has run; a key event arriving earlier would throw on its first setText.
 */
public class C4050KeyTestFragment extends KeyLayoutBaseFragment {

	// mini
	@ViewInject(R.id.tv_key_1_mini)
	private TextView key1Mini;
	@ViewInject(R.id.tv_key_2_mini)
	private TextView key2Mini;
	@ViewInject(R.id.tv_key_3_mini)
	private TextView key3Mini;
	@ViewInject(R.id.tv_key_4_mini)
	private TextView key4Mini;
	@ViewInject(R.id.tv_key_5_mini)
	private TextView key5Mini;
	@ViewInject(R.id.tv_key_6_mini)
	private TextView key6Mini;
	@ViewInject(R.id.tv_key_7_mini)
	private TextView key7Mini;
	@ViewInject(R.id.tv_key_8_mini)
	private TextView key8Mini;
	@ViewInject(R.id.tv_key_9_mini)
	private TextView key9Mini;
	@ViewInject(R.id.tv_key_0_mini)
	private TextView key0Mini;
	@ViewInject(R.id.tv_key_cap_mini)
	private TextView keyCapMini;
	@ViewInject(R.id.tv_key_bk_mini)
	private TextView keyBkMini;
	@ViewInject(R.id.tv_key_et_mini)
	private TextView keyEtMini;
	@ViewInject(R.id.tv_key_esc_mini)
	private TextView keyEscMini;
	
	/**
	 * Extra mini-keypad keys, each matched by a single code in pressMiniKey and releaseMiniKey:
	 * 230, 231, 141 and 139 respectively.
	 */
	@ViewInject(R.id.tv_key_yellow_mini)
	private TextView keyYellowMini;
	@ViewInject(R.id.tv_key_sw_mini)
	private TextView keySwMini;
	@ViewInject(R.id.tv_key_fn_mini)
	private TextView keyFnMini;
	@ViewInject(R.id.tv_key_scan_mini)
	private TextView keyScanMini;
	
	/**
	 * Mini arrow keys take codes 19 to 22, the same codes the full layout sends to keyUp, keyDown,
	 * keyLeft and keyRight.
	 */
	@ViewInject(R.id.tv_key_up_mini)
	private TextView keyUpMini;
	@ViewInject(R.id.tv_key_down_mini)
	private TextView keyDownMini;
	@ViewInject(R.id.tv_key_left_mini)
	private TextView keyLeftMini;
	@ViewInject(R.id.tv_key_right_mini)
	private TextView keyRightMini;
	
	// full
	@ViewInject(R.id.tv_key_back)
	private TextView keyBack;
	
	/**
	 * Full-keyboard letter views; every letter view is matched by two codes in pressFullKey and
	 * releaseFullKey, for example keyQ by 17 and 45.
	 */
	@ViewInject(R.id.tv_key_q)
	private TextView keyQ;
	@ViewInject(R.id.tv_key_w)
	private TextView keyW;
	@ViewInject(R.id.tv_key_e)
	private TextView keyE;
	@ViewInject(R.id.tv_key_r)
	private TextView keyR;
	@ViewInject(R.id.tv_key_t)
	private TextView keyT;
	@ViewInject(R.id.tv_key_y)
	private TextView keyY;
	@ViewInject(R.id.tv_key_u)
	private TextView keyU;
	@ViewInject(R.id.tv_key_i)
	private TextView keyI;
	@ViewInject(R.id.tv_key_o)
	private TextView keyO;
	@ViewInject(R.id.tv_key_p)
	private TextView keyP;
	
	@ViewInject(R.id.tv_key_dh)
	private TextView keyDh;
	@ViewInject(R.id.tv_key_a)
	private TextView keyA;

	@ViewInject(R.id.tv_key_s)
	private TextView keyS;
	@ViewInject(R.id.tv_key_d)
	private TextView keyD;
	
	@ViewInject(R.id.tv_key_f)
	private TextView keyF;
	@ViewInject(R.id.tv_key_g)
	private TextView keyG;
	
	@ViewInject(R.id.tv_key_h)
	private TextView keyH;
	@ViewInject(R.id.tv_key_j)
	private TextView keyJ;
	@ViewInject(R.id.tv_key_k)
	private TextView keyK;
	@ViewInject(R.id.tv_key_l)
	private TextView keyL;
	@ViewInject(R.id.tv_key_cap)
	private TextView keyCap;
	@ViewInject(R.id.tv_key_z)
	private TextView keyZ;
	@ViewInject(R.id.tv_key_x)
	private TextView keyX;
	@ViewInject(R.id.tv_key_c)
	private TextView keyC;
	@ViewInject(R.id.tv_key_v)
	private TextView keyV;
	@ViewInject(R.id.tv_key_b)
	private TextView keyB;
	
	@ViewInject(R.id.tv_key_n)
	private TextView keyN;
	@ViewInject(R.id.tv_key_m)
	private TextView keyM;
	
	@ViewInject(R.id.tv_key_fn)
	private TextView keyFn;
	@ViewInject(R.id.tv_key_space)
	private TextView keySpace;
	@ViewInject(R.id.tv_key_dot)
	private TextView keyDot;
	@ViewInject(R.id.tv_key_sw)
	private TextView keySw;
	@ViewInject(R.id.tv_key_et)
	private TextView keyEt;
	
	/**
	 * Host activity, set in onActivityCreated and null before it; used as the context for the
	 * slide animations and the unknown-code toasts.
	 */
	private KeyTestActivity keyTestActivity;
	
	// system
	@ViewInject(R.id.tv_key_lbtn)
	private TextView keyLbtn;
	@ViewInject(R.id.tv_key_pw)
	private TextView keyPw;
	@ViewInject(R.id.tv_key_rbtn)
	private TextView keyRbtn;
	@ViewInject(R.id.tv_key_menu)
	private TextView keyMenu;
	@ViewInject(R.id.tv_key_home)
	private TextView keyHome;
	
	@ViewInject(R.id.tv_key_bk)
	private TextView keyBk;
	
	@ViewInject(R.id.tv_key_more)
	private TextView keyMore;
	
	@ViewInject(R.id.tv_key_tab)
	private TextView keyTab;
	

	// scan
	@ViewInject(R.id.tv_key_left)
	private TextView keyLeft;
	@ViewInject(R.id.tv_key_up)
	private TextView keyUp;
	@ViewInject(R.id.tv_key_scan)
	private TextView keyScan;
	@ViewInject(R.id.tv_key_down)
	private TextView keyDown;
	@ViewInject(R.id.tv_key_right)
	private TextView keyRight;
	
	
	@ViewInject(R.id.rgSM)
	private RadioGroup modeGroup;
	/**
	 * Only this button's checked state is read by onKeyDown and onKeyUp: whenever it is not
	 * checked, every non-system code goes to the mini routines.
	 */
	@ViewInject(R.id.rbFull)
	private RadioButton fullModeButton;
	
	/**
	 * The two layouts swapped by the radio listener; on each change one is set GONE and the other
	 * VISIBLE.
	 */
	@ViewInject(R.id.llMini)
	private LinearLayout miniLayout;
	@ViewInject(R.id.llFull)
	private LinearLayout fullLayout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type.
		keyTestActivity = (KeyTestActivity) getActivity();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false, so the fragment framework adds the returned view to the container
		// itself.
		View view = inflater.inflate(R.layout.keylayout_c4000w, container, false);
		// Must run before modeGroup is used below, since this call is what fills the annotated
		// fields.
		ViewUtils.inject(this, view);
		
		// Only logs touch-mode changes; no state depends on it.
		view.getViewTreeObserver().addOnTouchModeChangeListener(new ViewTreeObserver.OnTouchModeChangeListener() {
			
			@Override
			public void onTouchModeChanged(boolean b) {
				Log.i("KeyLayoutC4000W", "onTouchModeChanged() b:" + b);
			}
		});
		
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Selecting the mini button hides the full layout and shows the mini one; the full
				// branch does the reverse, and any other id changes nothing. The animations load
				// from keyTestActivity, which must be set by the time a selection changes.
				if(checkedId == R.id.rbMini) {
					fullLayout.setVisibility(View.GONE);
					fullLayout.setAnimation(AnimationUtils.loadAnimation(keyTestActivity, android.R.anim.slide_out_right));
					miniLayout.setVisibility(View.VISIBLE);
					miniLayout.setAnimation(AnimationUtils.loadAnimation(keyTestActivity, android.R.anim.slide_in_left));
				} else if(checkedId == R.id.rbFull) {
					miniLayout.setVisibility(View.GONE);
					miniLayout.setAnimation(AnimationUtils.loadAnimation(keyTestActivity, android.R.anim.slide_out_right));
					fullLayout.setVisibility(View.VISIBLE);
					fullLayout.setAnimation(AnimationUtils.loadAnimation(keyTestActivity, android.R.anim.slide_in_left));
				}
			}
		});
		
		return view;
	}

	@Override
	public void onKeyDown(int keyCode) {

		Log.i("KeyLayoutC4000W", "onKeyDown() keyCode:" + keyCode);
		TextView keyView ;
		// System codes are matched before the layout check, so they light the same view in mini
		// and full mode. Example: code 82 sets keyMenu's text to "82", gives it the pressed
		// background and beeps.
		switch (keyCode) {
		// 功能键:
			case 4:
				keyBk.setText("" + keyCode);
				keyView = keyBk;
				break;

			case 137:
				keyLbtn.setText("" + keyCode);
				keyView = keyLbtn;
				break;
			// Negative codes are handled like any other case; the concatenation gives the text
			// "-1".
			case -1:
				keyPw.setText("" + keyCode);
				keyView = keyPw;
				break;
			case 136:
				keyRbtn.setText("" + keyCode);
				keyView = keyRbtn;
				break;
			case 82:
				keyMenu.setText("" + keyCode);
				keyView = keyMenu;
				break;
			case -2:
				keyHome.setText("" + keyCode);
				keyView = keyHome;
				break;
				
			case 135:
				keyMore.setText("" + keyCode);
				keyView = keyMore;
				break;
			default:
				// Any code not listed above is routed by the mode current at this moment. Example:
				// code 30 with the full button checked goes to pressFullKey and lights keyB; with
				// it unchecked, pressMiniKey lights key2Mini.
				if (fullModeButton.isChecked()) {
					pressFullKey(keyCode);
				} else {
					pressMiniKey(keyCode);
				}
				
				// Returning here skips the shared background and beep below, because the press
				// routines apply their own.
				return;
		}
		// keyView is assigned in every case that breaks, so it is always set here.
		keyView.setBackgroundResource(R.drawable.textfield_pressed);
		
		// Sound plays on key down only; onKeyUp never beeps.
		AppContext.playSound(SoundUtils.BARCODE_BEEP);
	}

	/**
	 * Mirror of onKeyDown. The case list must match it exactly, or a pressed view keeps its
	 * pressed background.
	 */
	@Override
	public void onKeyUp(int keyCode) {

		Log.i("KeyLayoutC4000W", "onKeyUp() keyCode:" + keyCode);
		TextView keyView ;
		// The mode is read again on release, so a press and its release reach the same routine
		// only if the radio selection did not change while the key was held.
		switch (keyCode) {
		// 功能键:
			case 4:
				keyView = keyBk;
				break;

			case 137:
				keyView = keyLbtn;
				break;
			case -1:
				keyView = keyPw;
				break;
			case 136:
				keyView = keyRbtn;
				break;
			case 82:
				keyView = keyMenu;
				break;
			case -2:
				keyView = keyHome;
				break;

			case 135:
				keyView = keyMore;
				break;
			default:
				if (fullModeButton.isChecked()) {
					releaseFullKey(keyCode);
				} else {
					releaseMiniKey(keyCode);
				}
				
				return;
		}
		// Release leaves the text showing the last code written on press; only the background
		// changes.
		keyView.setBackgroundResource(R.drawable.textfield_disabled_selected);
	}
	
	/**
	 * Bound by the same inject call in onCreateView as the fields declared above.
	 */
	@ViewInject(R.id.tv_key_tab_mini)
    private TextView keyTabMini;
	
	// Full keyboard: digit and symbol codes light up the letter keys that share them
	private void releaseFullKey(int keyCode) {
		TextView keyView ;
		// Case labels must match pressFullKey's: a code present there and missing here would leave
		// its view with the pressed background.
		switch (keyCode) {
		
		case 7:
		case 55:
			keyView = keyDh;
			break;
		case 8:
		case 51:
			keyView = keyW;
			break;
		case 9:
		case 33:
			keyView = keyE;
			break;
		case 10:
		case 46:
			keyView = keyR;
			break;
		case 11:
		case 47:
			keyView = keyS;
			break;
		case 12:
		case 32:
			keyView = keyD;
			break;
		case 13:
		case 34:
			keyView = keyF;
			break;
		case 14:
		case 52:
			keyView = keyX;
			break;
		case 15:
		case 31:
			keyView = keyC;
			break;
		case 16:
		case 50:
			keyView = keyV;
			break;
		case 17:
		case 45:
			keyView = keyQ;
			break;
		case 18:
		case 29:
			keyView = keyA;
			break;
		case 19:
			keyView = keyUp;
			break;
		case 20:
			keyView = keyDown;
			break;
		case 21:
			keyView = keyLeft;
			break;
		case 22:
			keyView = keyRight;
			break;
		case 30:
		case 260:
			keyView = keyB;
			break;
		case 35:
		case 162:
			keyView = keyG;
			break;
		case 36:
		case 163:
			keyView = keyH;
			break;
		case 37:
		case 70:
			keyView = keyI;
			break;
		case 38:
		case 76:
			keyView = keyJ;
			break;
		case 39:
		case 264:
			keyView = keyK;
			break;
		case 40:
		case 75:
			keyView = keyL;
			break;
		case 41:
		case 262:
			keyView = keyM;
			break;
		case 42:
		case 261:
			keyView = keyN;
			break;
		case 43:
		case 266:
			keyView = keyO;
			break;
		case 44:
		case 265:
			keyView = keyP;
			break;
		case 48:
		case 81:
			keyView = keyT;
			break;
		case 49:
		case 69:
			keyView = keyU;
			break;
		case 53:
		case 263:
			keyView = keyY;
			break;
		case 54:
		case 77:
			keyView = keyZ;
			break;
		case 56:
			keyView = keyDot;
			break;
		case 61:
			keyView = keyTab;
			break;
		case 62:
			keyView = keySpace;
			break;
		case 66:
			// The only release case that also rewrites the text; it writes the same code the press
			// wrote for 66.
			keyEt.setText("" + keyCode);
			keyView = keyEt;
			break;
		case 67:
			keyView = keyBack;
			break;
		case 115:
			keyView = keyCap;
			break;
		case 119:
			keyView = keySw;
			break;
		case 139:
			keyView = keyScan;
			break;
		case 141:
			keyView = keyFn;
			break;
			
		// Unmatched codes return silently on release, while pressFullKey shows a toast for them.
		default:
			return;
	}
		
	keyView.setBackgroundResource(R.drawable.textfield_disabled_selected);
	}
	
	private void pressFullKey(int keyCode) {
		TextView keyView ;
		switch (keyCode) {
		// Two codes share one view, so its text shows whichever arrived last: pressing 7 and then
		// 55 leaves keyDh reading "55".
		case 7:
		case 55:
			keyDh.setText("" + keyCode);
			keyView = keyDh;
			break;
		case 8:
		case 51:
			keyW.setText("" + keyCode);
			keyView = keyW;
			break;
		case 9:
		case 33:
			keyE.setText("" + keyCode);
			keyView = keyE;
			break;
		case 10:
		case 46:
			keyR.setText("" + keyCode);
			keyView = keyR;
			break;
		case 11:
		case 47:
			keyS.setText("" + keyCode);
			keyView = keyS;
			break;
		case 12:
		case 32:
			keyD.setText("" + keyCode);
			keyView = keyD;
			break;
		case 13:
		case 34:
			keyF.setText("" + keyCode);
			keyView = keyF;
			break;
		case 14:
		case 52:
			keyX.setText("" + keyCode);
			keyView = keyX;
			break;
		case 15:
		case 31:
			keyC.setText("" + keyCode);
			keyView = keyC;
			break;
		case 16:
		case 50:
			keyV.setText("" + keyCode);
			keyView = keyV;
			break;
		case 17:
		case 45:
			keyQ.setText("" + keyCode);
			keyView = keyQ;
			break;
		case 18:
		case 29:
			keyA.setText("" + keyCode);
			keyView = keyA;
			break;
		case 19:
			keyUp.setText("" + keyCode);
			keyView = keyUp;
			break;
		case 20:
			keyDown.setText("" + keyCode);
			keyView = keyDown;
			break;
		case 21:
			keyLeft.setText("" + keyCode);
			keyView = keyLeft;
			break;
		case 22:
			keyRight.setText("" + keyCode);
			keyView = keyRight;
			break;
		case 30:
		case 260:
			keyB.setText("" + keyCode);
			keyView = keyB;
			break;
		case 35:
		case 162:
			keyG.setText("" + keyCode);
			keyView = keyG;
			break;
		case 36:
		case 163:
			keyH.setText("" + keyCode);
			keyView = keyH;
			break;
		case 37:
		case 70:
			keyI.setText("" + keyCode);
			keyView = keyI;
			break;
		case 38:
		case 76:
			keyJ.setText("" + keyCode);
			keyView = keyJ;
			break;
		case 39:
		case 264:
			keyK.setText("" + keyCode);
			keyView = keyK;
			break;
		case 40:
		case 75:
			keyL.setText("" + keyCode);
			keyView = keyL;
			break;
		case 41:
		case 262:
			keyM.setText("" + keyCode);
			keyView = keyM;
			break;
		case 42:
		case 261:
			keyN.setText("" + keyCode);
			keyView = keyN;
			break;
		case 43:
		case 266:
			keyO.setText("" + keyCode);
			// Logs the text read back right after setting it.
			Log.i("KeyLayoutC4000W", "onKeyDown() key_o keyCode:" + keyCode + " getText=" + keyO.getText());
			keyView = keyO;
			break;
		case 44:
		case 265:
			keyP.setText("" + keyCode);
			keyView = keyP;
			break;
		case 48:
		case 81:
			keyT.setText("" + keyCode);
			keyView = keyT;
			break;
		case 49:
		case 69:
			keyU.setText("" + keyCode);
			keyView = keyU;
			break;
		case 53:
		case 263:
			keyY.setText("" + keyCode);
			keyView = keyY;
			break;
		case 54:
		case 77:
			keyZ.setText("" + keyCode);
			keyView = keyZ;
			break;
		case 56:
			keyDot.setText("" + keyCode);
			keyView = keyDot;
			break;
		case 61:
			keyTab.setText("" + keyCode);
			keyView = keyTab;
			break;
		case 62:
			keySpace.setText("" + keyCode);
			keyView = keySpace;
			break;
		case 66:
			keyEt.setText("" + keyCode);
			keyView = keyEt;
			break;
		case 67:
			keyBack.setText("" + keyCode);
			keyView = keyBack;
			break;
		case 115:
			keyCap.setText("" + keyCode);
			keyView = keyCap;
			break;
		case 119:
			keySw.setText("" + keyCode);
			keyView = keySw;
			break;
		case 139:
			keyScan.setText("" + keyCode);
			keyView = keyScan;
			break;
		case 141:
			keyFn.setText("" + keyCode);
			keyView = keyFn;
			break;
			
		default:
			// No view matches, so the code appears only in a toast; nothing is highlighted and no
			// sound plays. Example: 229 reaches here in full mode but lights key3Mini in mini
			// mode.
			UIHelper.showToastMessage(keyTestActivity, "code:" + keyCode);
			return;
	}
		
	
	// Reached only after a case matched, so keyView is set.
	keyView.setBackgroundResource(R.drawable.textfield_pressed);
	
	AppContext.playSound(SoundUtils.BARCODE_BEEP);
	}

	// Mini keypad: letter codes light up the digit key that carries them
	private void releaseMiniKey(int keyCode) {
		TextView keyView ;
		// The mini mapping groups several codes on one digit view, e.g. 9, 29, 30, 31 and 55 all
		// light key2Mini; the same labels must appear in pressMiniKey or the view stays pressed.
		switch (keyCode) {
		case 7:
		case 62:
			keyView = key0Mini;
			break;
		case 8:
		case 56:
			keyView = key1Mini;
			break;
		case 9:
		case 29:
		case 30:
		case 31:
		case 55:
			keyView = key2Mini;
			break;
		case 10:
		case 32:
		case 33:
		case 34:
		// 229 and 265 also reach key3Mini; in full mode 229 has no view and 265 lights keyP.
		case 229:
		case 265:
			keyView = key3Mini;
			break;
		case 11:
		case 35:
		case 36:
		case 37:
		case 74:
			keyView = key4Mini;
			break;
		case 12:
		case 38:
		case 39:
		case 40:
		case 75:
			keyView = key5Mini;
			break;
		case 13:
		case 41:
		case 42:
		case 43:
		case 69:
			keyView = key6Mini;
			break;
		case 14:
		case 17:
		case 44:
		case 45:
		case 46:
		case 47:
			keyView = key7Mini;
			break;
		case 15:
		case 48:
		case 49:
		case 50:
		case 77:
			keyView = key8Mini;
			break;
		case 16:
		case 18:
		case 51:
		case 52:
		case 53:
		case 54:
			keyView = key9Mini;
			break;
		case 19:
			keyView = keyUpMini;
			break;
		case 20:
			keyView = keyDownMini;
			break;
		case 21:
			keyView = keyLeftMini;
			break;
		case 22:
			keyView = keyRightMini;
			break;
		case 61:
			keyView = keyTabMini;
			break;
		case 66:
			keyView = keyEtMini;
			break;
		case 67:
			keyView = keyBkMini;
			break;
		case 111:
			keyView = keyEscMini;
			break;
		case 115:
			keyView = keyCapMini;
			break;
		case 139:
			keyView = keyScanMini;
			break;
		case 141:
			keyView = keyFnMini;
			break;
		case 230:
			keyView = keyYellowMini;
			break;
		case 231:
			keyView = keySwMini;
			break;
		// Unmatched codes return without a toast on release.
		default:
			return;
	}
		
	keyView.setBackgroundResource(R.drawable.textfield_disabled_selected);
	
	
	}
	
	private void pressMiniKey(int keyCode) {
		TextView keyView ;
		// Codes 111, 230 and 231 have views only in this layout; in full mode they fall to the
		// toast.
		switch (keyCode) {
		case 7:
		case 62:
			key0Mini.setText("" + keyCode);
			keyView = key0Mini;
			break;
		case 8:
		case 56:
			key1Mini.setText("" + keyCode);
			keyView = key1Mini;
			break;
		case 9:
		case 29:
		case 30:
		case 31:
		case 55:
			key2Mini.setText("" + keyCode);
			keyView = key2Mini;
			break;
		case 10:
		case 32:
		case 33:
		case 34:
		case 229:
		case 265:
			key3Mini.setText("" + keyCode);
			keyView = key3Mini;
			break;
		case 11:
		case 35:
		case 36:
		case 37:
		case 74:
			key4Mini.setText("" + keyCode);
			keyView = key4Mini;
			break;
		case 12:
		case 38:
		case 39:
		case 40:
		case 75:
			key5Mini.setText("" + keyCode);
			keyView = key5Mini;
			break;
		case 13:
		case 41:
		case 42:
		case 43:
		case 69:
			key6Mini.setText("" + keyCode);
			keyView = key6Mini;
			break;
		case 14:
		case 17:
		case 44:
		case 45:
		case 46:
		case 47:
			key7Mini.setText("" + keyCode);
			keyView = key7Mini;
			break;
		case 15:
		case 48:
		case 49:
		case 50:
		case 77:
			key8Mini.setText("" + keyCode);
			keyView = key8Mini;
			break;
		case 16:
		case 18:
		case 51:
		case 52:
		case 53:
		case 54:
			key9Mini.setText("" + keyCode);
			keyView = key9Mini;
			break;
		case 19:
			keyUpMini.setText("" + keyCode);
			keyView = keyUpMini;
			break;
		case 20:
			keyDownMini.setText("" + keyCode);
			keyView = keyDownMini;
			break;
		case 21:
			keyLeftMini.setText("" + keyCode);
			keyView = keyLeftMini;
			break;
		case 22:
			keyRightMini.setText("" + keyCode);
			keyView = keyRightMini;
			break;
		case 61:
			keyTabMini.setText("" + keyCode);
			keyView = keyTabMini;
			break;
		case 66:
			keyEtMini.setText("" + keyCode);
			keyView = keyEtMini;
			break;
		case 67:
			keyBkMini.setText("" + keyCode);
			keyView = keyBkMini;
			break;
		case 111:
			keyEscMini.setText("" + keyCode);
			keyView = keyEscMini;
			break;
		case 115:
			keyCapMini.setText("" + keyCode);
			keyView = keyCapMini;
			break;
		case 139:
			keyScanMini.setText("" + keyCode);
			keyView = keyScanMini;
			break;
		case 141:
			keyFnMini.setText("" + keyCode);
			keyView = keyFnMini;
			break;
		case 230:
			keyYellowMini.setText("" + keyCode);
			keyView = keyYellowMini;
			break;
		case 231:
			keySwMini.setText("" + keyCode);
			keyView = keySwMini;
			break;
		default:
			// Same fallback as the full layout: toast the code and skip the highlight and beep.
			UIHelper.showToastMessage(keyTestActivity, "code:" + keyCode);
			return;
	}
	
	// Every matched case breaks with keyView set, so it is always assigned here.
	keyView.setBackgroundResource(R.drawable.textfield_pressed);
	
	AppContext.playSound(SoundUtils.BARCODE_BEEP);
	
	}
	


}

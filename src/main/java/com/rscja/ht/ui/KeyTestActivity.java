/*
 * Tests a device's keys: on creation it picks a key layout fragment by model name, then forwards
 * each hardware key press and release to that fragment. While the screen is resumed, a receiver
 * listens for key broadcasts and shows a toast for each one. Broadcast codes that appear in a list
 * read from a system property are also passed to a KeyListener set through setListener. Back
 * presses fall through to default handling so the screen can close, while every other key is
 * consumed.
 */
package com.rscja.ht.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.keylayout.KeyLayoutBaseFragment;
import com.rscja.ht.ui.keylayout.KeyLayoutC70sFragment;
import com.rscja.ht.ui.keylayout.C4050KeyTestFragment;
import com.rscja.ht.ui.keylayout.KeyLayoutC6000Fragment;
import com.rscja.ht.ui.keylayout.KeyLayoutH100Fragment;
import com.rscja.ht.ui.keylayout.KeyLayoutC75Fragment;
import com.rscja.ht.ui.keylayout.KeyLayoutDefaultFragment;
import com.rscja.ht.ui.keylayout.KeyLayoutFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class KeyTestActivity extends BaseFragmentActivity {
	private KeyLayoutBaseFragment keyTestFragment;
	private FragmentManager fragmentManager;
	private KeyReceiver keyReceiver = new KeyReceiver();
	/**
	 * Filled in onCreate and read by KeyReceiver to choose which broadcast codes reach the
	 * listener; a code listed twice triggers the listener twice.
	 */
	public List<Integer> keycodes = new ArrayList<Integer>();


	// Reads a comma-separated list of key codes from a system property
	private synchronized void loadKeycodes(String key){
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getDeclaredMethod("get",String.class);
			String keycode = (String) method.invoke(null,key);
			Log.e("KeyTestActivity", "keycode="+keycode);
			try{
				// A null or empty property adds nothing, so no broadcast ever reaches the
				// listener.
				if(keycode != null && !"".equals(keycode)){
					String[] keycodeArr = keycode.split(",");
					for(int i=0; i < keycodeArr.length; i++){
						String kc = keycodeArr[i];
						if(TextUtils.isEmpty(kc))continue;
						try{
							Integer c = Integer.parseInt(kc);
							keycodes.add(c);
						}catch (Exception e){

						}
					}

				}
			}catch (Exception e){
			}
		}catch (Exception e){
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadKeycodes("persist.sys.rscja.keycode");
		setContentView(R.layout.activity_key_test);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		keyTestFragment = null;
		String model = AppContext.getModel();
		Log.i("KeyTestActivity", "model="+model);

		// Matching is by substring and the first true branch wins; a model matching none of these
		// gets the default layout.
		if(model.contains("C4000")) {
			keyTestFragment = new C4050KeyTestFragment();
		}else if(model.contains("C4050")){
			keyTestFragment = new C4050KeyTestFragment();
		}else if(model.contains("C6000")){
			keyTestFragment = new KeyLayoutC6000Fragment();
		}else if(model.contains("H100")){
			keyTestFragment = new KeyLayoutFragment();
		}else if(model.contains("C70") || model.contains("C71") || model.contains("C72") || model.contains("C76")){
			keyTestFragment = new KeyLayoutC70sFragment();
		}else if(model.contains("C75")){
			keyTestFragment = new KeyLayoutC75Fragment();
		} else if (model.contains("C66")) {
			keyTestFragment = new KeyLayoutH100Fragment();
		}
		else{
			keyTestFragment = new KeyLayoutDefaultFragment();
		}

		fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The same fragment instance is kept in keyTestFragment so key events can be forwarded to
		// it.
		transaction.add(R.id.fragment_container, keyTestFragment).commit();

		EditText etEditText = (EditText)findViewById(R.id.editText);
		etEditText.setInputType(InputType.TYPE_NULL);//屏蔽软件盘
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.key_test, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("KeyTestActivity", "onKeyDown() keyCode:" + keyCode);
		if (keyTestFragment != null){
			keyTestFragment.onKeyDown(keyCode);
			keyTestFragment.onKeyDownWithEvent(keyCode, event);
		}
		// Returning true for every non-back key stops the system from acting on it; back goes to
		// the superclass so the activity can finish.
		return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyDown(keyCode, event):true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i("KeyTestActivity", "onKeyUp() keyCode:" + keyCode);
		if (keyTestFragment != null) keyTestFragment.onKeyUp(keyCode);
		return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyUp(keyCode, event):true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// The action bar up arrow behaves like the back key.
				onBackPressed();
				break;
			case R.id.action_lightandsensoractivity:{
				UIHelper.startLightAndPSensor(this);
			} break;
			default:
				break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts are only received while the
		// screen is in the foreground.
		unregisterReceiver(keyReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// Both actions are handled by the same receiver.
		intentFilter.addAction("com.chainway.android.KEY_DOWN");
		intentFilter.addAction("com.rscja.android.KEY_DOWN");
		registerReceiver(keyReceiver, intentFilter);
	}

	public class KeyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The lowercase extra wins when nonzero; with keycode=0 and Keycode=139 the result is
			// 139.
			int keycode1 = intent.getIntExtra("keycode", 0);
			int keycode2 = intent.getIntExtra("Keycode", 0);
			int keycode = (keycode1 == 0 ? keycode2 : keycode1);
			// Codes of zero or less, or a missing listener, skip the lookup; otherwise the
			// listener runs once for each matching list entry.
			if(keycode > 0 && listener != null){
				for(int i = 0; i < keycodes.size(); i++){
					if(keycode == keycodes.get(i)){
						listener.onKeyCode(keycode);
					}
				}
			}
			Log.e("KeyTestActivity", "Key broadcast keycode："+keycode);
			// The toast appears for every broadcast, including codes that are zero or not in the
			// list.
			UIHelper.showToastMessage(KeyTestActivity.this, getString(R.string.kettest_msg_broadcast_tip)+" keycode："+keycode);

		}
	}

	public void setListener(KeyListener listener) {
		this.listener = listener;
	}

	/**
	 * Null until setListener is called; until then broadcasts only produce the toast.
	 */
	KeyListener listener = null;

	public interface KeyListener{
		public void onKeyCode(int keycode);

	}
}

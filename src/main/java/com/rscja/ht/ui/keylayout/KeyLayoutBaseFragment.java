/*
 * Base fragment whose three key hooks do nothing, so a subclass overrides only the hooks its
 * layout needs.
 */
package com.rscja.ht.ui.keylayout;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

public class KeyLayoutBaseFragment extends Fragment {

    public void onKeyDownWithEvent(int keyCode, KeyEvent event) {
    }

    public void onKeyDown(int keyCode) {
    }

    public void onKeyUp(int keyCode) {
    }
}

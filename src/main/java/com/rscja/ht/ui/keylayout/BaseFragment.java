/*
 * Base fragment that captures the application-wide AppContext on creation and offers empty
 * resetState and releaseResources hooks that subclasses may override.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.rscja.ht.AppContext;

public class BaseFragment extends Fragment {
    public void resetState() {

    }

    public AppContext appContext;
    public void releaseResources() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts assume the host application class is AppContext; getContext() is non-null
        // here because onCreate runs while the fragment is attached.
        appContext = (AppContext) getContext().getApplicationContext();
    }
}

package com.rscja.ht.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.rscja.ht.R;

/**
 * Screen for application settings; it only loads its layout and options menu.
 */
public class AppSetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_set);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_set, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }
}

/*
 * Shows a single screen by inflating its layout on creation; onDestroy adds nothing beyond the
 * superclass behavior.
 */
package com.rscja.ht.ui;

import android.os.Bundle;

import com.rscja.ht.R;

public class LowVoltageACCActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_voltage_acc);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

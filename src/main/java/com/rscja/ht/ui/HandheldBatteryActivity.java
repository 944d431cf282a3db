/*
 * Shows a handheld device's battery state in a text view. On creation it reads a system property
 * through reflection and shows its value. It then updates the text from each broadcast that
 * carries a "state" extra. The receiver is registered in onCreate and unregistered in onDestroy,
 * so the two calls stay paired.
 */
package com.rscja.ht.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.rscja.ht.R;

import java.lang.reflect.Method;

public class HandheldBatteryActivity extends TabPagerActivity {

    private NotificationManager notificationManager;

    TextView statusText;
    private int batteryState = 0;
    private int lastBatteryState = -1;


    /**
     * Registered without a handler, so it runs on the main thread and may set the text view
     * directly; other actions are ignored.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("HandheldBatteryActivity", "onReceive: " + intent);
            String action = intent.getAction();

            if (action.equals("android.intent.action.BATTERY_DOUBLE")) {
                Log.e("HandheldBatteryActivity", "receive Battery_AC_ICON,state=" + batteryState);
                // A broadcast without the "state" extra yields 0.
                batteryState = intent.getIntExtra("state", 0);
                statusText.setText("battery status:" + batteryState);
            }

        }
    };

    @Override
    protected boolean useTabNavigation() {
        return false;
    }

    // Reads the battery state from the hidden SystemProperties API via reflection
    public int refreshBatteryStatus() {
        // This local hides the field, so the field is not changed here; -1 is returned when the
        // class, method or property lookup fails or parsing fails.
        int batteryState = -1;
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method systemProperties_get = SystemPropertiesClass != null ? SystemPropertiesClass.getDeclaredMethod("get", String.class) : null;
            if (systemProperties_get != null) {
                String st = (String) systemProperties_get.invoke(null, "persist.sys.rscja.batterydouble");
                // Set before parsing, so a non-numeric value is still shown while the method
                // returns -1; for example " 1 " shows as is and parses to 1.
                statusText.setText("battery status:" + st);
                batteryState = Integer.parseInt(st.trim());

            }
        } catch (Exception e) {
            Log.e("HandheldBatteryActivity", e.getMessage());
        }

        return batteryState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handheld_battery);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_DOUBLE");
        registerReceiver(batteryReceiver, batteryFilter);

        statusText = (TextView) findViewById(R.id.tvMsg);
        statusText.setText("battery status:");
        refreshBatteryStatus();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate so the destroyed activity is not kept
        // alive by the registration.
        this.unregisterReceiver(this.batteryReceiver);
    }
}

/*
 * Shows live battery information and starts or stops a background monitoring service from one
 * screen. A receiver for battery-change broadcasts is registered in onCreate and unregistered in
 * onDestroy. It copies each broadcast's extras into fields and builds multi-line text: level,
 * status, voltage, optional current, a low-battery note, an optional second battery and a
 * timestamp. The button toggles the service, passing the chosen interval as the "between" extra.
 * The serviceRunning flag decides what the next tap does and whether the interval inputs can be
 * edited.
 */
package com.rscja.ht.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.util.StringUtils;
import com.rscja.ht.services.BatteryMonitorService;

public class BatteryMonitorActivity extends BaseActivity {
    private Button operatorButton;
    private TextView batteryInfo;
    /**
     * Mirrors the service state: read once in onCreate from the running-service check, then
     * flipped on each button tap without being re-read.
     */
    private boolean serviceRunning = false;

    private String infoText, statusText, healthText;
    /**
     * Both currents start at -1, the value the receiver treats as "not reported" when deciding
     * whether to append a current segment.
     */
    private int voltage, current = -1, batteryLevel, backupLevel, backupCurrent = -1;

    private boolean hasSecondBattery;

    RadioButton defaultRadio, customRadio;

    EditText intervalInput;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0); //电池电压
                // A missing "current" extra yields -1, which leaves the current segment out of the
                // displayed text.
                current = intent.getIntExtra("current", -1);//电池电流
                backupLevel = intent.getIntExtra("level_backup", 0);

                // A status value outside these five cases leaves statusText as it was after the
                // previous broadcast.
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        statusText = getString(R.string.battery_tips_STATUS_UNKNOWN);
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusText = getString(R.string.battery_tips_STATUS_CHARGING);
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusText = getString(R.string.battery_tips_STATUS_DISCHARGING);
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusText = getString(R.string.battery_tips_STATUS_NOT_CHARGING);
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusText = getString(R.string.battery_tips_STATUS_FULL);
                        break;
                }

                switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)) {
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        healthText = getString(R.string.battery_tips_HEALTH_UNKNOWN);
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthText = getString(R.string.battery_tips_HEALTH_GOOD);
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthText = getString(R.string.battery_tips_HEALTH_OVERHEAT);
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthText = getString(R.string.battery_tips_HEALTH_DEAD);
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthText = getString(R.string.battery_tips_HEALTH_OVER_VOLTAGE);
                        break;
                }

                // For example, level 80, charging and voltage 4100 give "<level label>80% ---
                // <charging text>" followed by "<voltage label>4100mV" on the next line.
                infoText = getString(R.string.battery_tips_level) + batteryLevel + "% --- " + statusText + "\n"
                        + getString(R.string.battery_tips_voltage) + voltage + "mV";

                if (current != -1) {
                    infoText += getString(R.string.battery_tips__dl) + current;
                }

                // Compares the localized status text rather than the status code, so any
                // non-charging status at 15% or below appends the note. Level 15 while discharging
                // adds it; level 16 does not.
                if (!statusText.equals(getString(R.string.battery_tips_STATUS_CHARGING)) && batteryLevel <= 15) {
                    infoText += "\nlow battery";
                }

                // On KitKat and later, the "present_2nd" flag decides whether a second battery is
                // shown. On older releases, a nonzero backup level serves as the presence test,
                // and the backup current is appended even when it is -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    hasSecondBattery = intent.getBooleanExtra("present_2nd", false);
                    if (hasSecondBattery) {
                        backupCurrent = intent.getIntExtra("current_backup", -1);
                        infoText += "\n" + getString(R.string.battery_tips_extra_level) + backupLevel + "% ";
                        if (backupCurrent != -1) {
                            infoText += getString(R.string.battery_tips_extra_dl) + backupCurrent;
                        }
                    }
                } else {
                    if (backupLevel != 0) {
                        backupCurrent = intent.getIntExtra("current_backup", -1);
                        infoText += "\n" + getString(R.string.battery_tips_extra_level) + backupLevel + "% "
                                + getString(R.string.battery_tips_extra_dl) + backupCurrent;
                    }
                }

                // The timestamp records when the last battery broadcast was handled.
                infoText += "\n" + StringUtils.formatTime(System.currentTimeMillis());

                batteryInfo.setText(infoText);
            }
        }
    };

    /**
     * The interval field is editable only when the controls are enabled and the custom option is
     * selected, so disabling locks all three while the service runs.
     */
    private void setInputEnabled(boolean enable) {
        defaultRadio.setEnabled(enable);
        customRadio.setEnabled(enable);
        intervalInput.setEnabled(customRadio.isChecked() && enable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_battery_monitor);

        operatorButton = (Button) findViewById(R.id.btnOpertaor);
        batteryInfo = (TextView) findViewById(R.id.tvBatteryInfo);
        intervalInput = (EditText) findViewById(R.id.etBetween);
        defaultRadio = (RadioButton) findViewById(R.id.rbDefault);
        customRadio = (RadioButton) findViewById(R.id.rbCustom);

        serviceRunning = AppContext.isServiceRunning(appContext, BatteryMonitorService.class.getName());

        if (serviceRunning) {
            operatorButton.setText(R.string.title_stop);
            setInputEnabled(false);
        } else {
            operatorButton.setText(R.string.title_start);
            setInputEnabled(true);
        }

        defaultRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only disables the field; re-enabling it is left to the custom option's listener.
                if (defaultRadio.isChecked())
                    intervalInput.setEnabled(false);
            }
        });

        customRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intervalInput.setEnabled(customRadio.isChecked());
            }
        });

        operatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (serviceRunning) {
                    Intent intent = new Intent(appContext, BatteryMonitorService.class);
                    stopService(intent);
                    serviceRunning = false;
                    operatorButton.setText(R.string.title_start);
                    setInputEnabled(true);
                } else {
                    // -1 selects the default interval. Otherwise the typed text is converted with
                    // 1 passed as the fallback argument, so "30" sends 30.
                    int between = defaultRadio.isChecked() ? -1
                            : StringUtils.toInt(intervalInput.getText().toString(), 1);
                    Intent intent = new Intent(appContext, BatteryMonitorService.class);
                    intent.putExtra("between", between);
                    startService(intent);
                    // The flag is set as soon as startService returns, without waiting for the
                    // service to confirm it is running.
                    serviceRunning = true;
                    operatorButton.setText(R.string.title_stop);
                    setInputEnabled(false);
                }
            }
        });

        // Battery-change broadcasts are sticky, so registering delivers the current state at once
        // and the view is filled without waiting for the next change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so it no longer updates the view after the
        // activity is destroyed.
        if (batteryReceiver != null)
            unregisterReceiver(batteryReceiver);
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home item is the Up arrow enabled in onCreate; it is handled as a back press before
        // the default handling runs.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}

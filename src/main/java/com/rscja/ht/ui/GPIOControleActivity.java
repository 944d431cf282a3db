/*
 * Lets the user set a GPIO line on the device module to true or false. The H and L buttons act on
 * the line number typed into the text field, and the close and open buttons act on one fixed line.
 * The module singleton is fetched once in onCreate and shared by all four click handlers. Each
 * handler calls ioctl_gpio with a line number and a boolean, then shows an OK toast.
 */
package com.rscja.ht.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.ht.R;

public class GPIOControleActivity extends BaseActivity {
    com.rscja.deviceapi.Module module;
    EditText gpioInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpiocontrole);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            module = com.rscja.deviceapi.Module.getInstance();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        gpioInput = (EditText) findViewById(R.id.etGPIO);
        findViewById(R.id.gpio_H).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null here means gpioNumber has already shown the fail toast, so the handler
                // returns without touching the module.
                Integer index = gpioNumber();
                if (index == null)
                    return;
                module.ioctl_gpio(index, true);
                Toast.makeText(GPIOControleActivity.this,"OK",Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.gpio_L).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer index = gpioNumber();
                if (index == null)
                    return;
                module.ioctl_gpio(index, false);
                Toast.makeText(GPIOControleActivity.this,"OK",Toast.LENGTH_LONG).show();
            }
        });
        // GPIO 121 is toggled directly by the close/open buttons
        findViewById(R.id.btndzClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                module.ioctl_gpio(121, false);
                Toast.makeText(GPIOControleActivity.this,"OK",Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.btndzOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                module.ioctl_gpio(121, true);
                Toast.makeText(GPIOControleActivity.this,"OK",Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * The GPIO number in the field, or null after a "fail" toast when it is empty or not a decimal
     * int.
     */
    private Integer gpioNumber() {
        // parseInt throws NumberFormatException for an empty field, a lone sign, or a value
        // outside the int range such as "2147483648"; a leading minus is accepted, so "-5" passes
        // through.
        try {
            return Integer.parseInt(gpioInput.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this,"fail",Toast.LENGTH_LONG).show();
            return null;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The up arrow enabled in onCreate acts like the back key, and super still runs for every
        // item, including this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onMenuItemSelected(featureId, item);
    }
}

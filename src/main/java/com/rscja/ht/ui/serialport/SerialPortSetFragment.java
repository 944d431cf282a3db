/*
 * Builds the serial-port settings page. Inflating the layout wires up a port-name text field, a
 * port spinner whose pick is copied into that field, and spinners for baud rate, data bits, stop
 * bits and check. The getters hand these widgets to the test page, which reads the chosen values
 * when it opens a port. setControlsEnabled locks or unlocks all of them together. initViews runs
 * from onCreateView, so every getter returns null until the view has been created.
 */
package com.rscja.ht.ui.serialport;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.rscja.ht.R;
import com.rscja.ht.ui.keylayout.BaseFragment;

public class SerialPortSetFragment extends BaseFragment {
    private EditText uartEditText;
    private Spinner uartSpinner;
    private Spinner baudRateSpinner;
    private Spinner dataBitSpinner;
    private Spinner stopBitSpinner;
    private Spinner checkSpinner;
    private String TAG = "SerialPortSetFragment";

    /**
     * Looks up each widget and sets the starting selections. It must run before any getter or
     * setControlsEnabled is used, because until then the fields are null.
     */
    private void initViews(View view) {
        uartEditText = view.findViewById(R.id.et_uart);
        uartSpinner = view.findViewById(R.id.spUart);
        // Picking a port overwrites the text field, so the field holds the last spinner pick or
        // whatever was typed after it. The caret is then moved to the end of the copied text.
        uartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                uartEditText.setText(uartSpinner.getSelectedItem().toString());
                uartEditText.setSelection(uartEditText.getText().length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        baudRateSpinner = view.findViewById(R.id.spBaudRate);
        // Preselects index 5 of the baud list and index 1 of the data-bit list, so those lists
        // must hold at least six and two entries.
        baudRateSpinner.setSelection(5);
        dataBitSpinner = view.findViewById(R.id.spDataBit);
        dataBitSpinner.setSelection(1);
        stopBitSpinner = view.findViewById(R.id.spStopBit);
        checkSpinner = view.findViewById(R.id.spCheck);
    }

    /**
     * 设置控件是否可用
     *
     * @param enabled
     */
    public void setControlsEnabled(boolean enabled) {
        // Switches all six input widgets together, so the settings stay fixed while a port is
        // open.
        uartEditText.setEnabled(enabled);
        uartSpinner.setEnabled(enabled);
        baudRateSpinner.setEnabled(enabled);
        dataBitSpinner.setEnabled(enabled);
        stopBitSpinner.setEnabled(enabled);
        checkSpinner.setEnabled(enabled);
    }

    public EditText getUartEditText(){
        return uartEditText;
    }

    public Spinner getBaudRateSpinner(){
        return baudRateSpinner;
    }

    public Spinner getDataBitSpinner(){
        return dataBitSpinner;
    }

    public Spinner getStopBitSpinner(){
        return stopBitSpinner;
    }

    public Spinner getCheckSpinner(){
        return checkSpinner;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_serial_port_set, container, false);
        initViews(view);
        return view;
    }
}

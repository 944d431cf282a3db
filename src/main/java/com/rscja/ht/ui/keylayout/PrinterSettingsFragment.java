/*
 * Edits printer settings, sends them to the printer and stores them in fields of the host
 * PrinterActivity, which act as the configuration shared with other fragments. The picture
 * fragment, for example, reads grayLevelIndex and speedIndex. onResume copies those activity
 * fields back into the controls. The apply button validates and applies row spacing, margins, gray
 * level, speed and character style, in that order. Invalid row spacing or margins show a toast and
 * skip only that setting; the rest are still applied and "complete" is still shown.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.rscja.ht.R;
import com.rscja.ht.ui.PrinterActivity;

public class PrinterSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, set in onActivityCreated; its fields store the settings and its printer field
     * receives them.
     */
    PrinterActivity printerActivity;

    Spinner speedSpinner, graySpinner;
    Button applyButton;

    CheckBox italicBox, frameBox, boldBox, doubleWidthBox, doubleHeightBox, underlineBox, whiteBox;

    EditText leftMarginEdit, rightMarginEdit;
    EditText rowSpacingEdit;

    /**
     * 应用灰度等级
     */
    private void applyGrayLevel() {
        // The spinner position is 0-based and the printer takes a 1-based level. The activity
        // keeps the 0-based index so loadSettings can reselect it, e.g. position 2 sends level 3
        // and stores 2.
        int nLevel = (int) (graySpinner.getSelectedItemPosition() + 1);
        printerActivity.grayLevelIndex = graySpinner.getSelectedItemPosition();
        printerActivity.printer.setPrintGrayLevel(nLevel);
    }

    /**
     * 应用打印速度
     */
    private void applySpeed() {
        // The position is sent unchanged as the speed; the stored index (0, 1 or 2) is also what
        // the picture fragment uses to choose its print value.
        int nSpeed = (int) (speedSpinner.getSelectedItemPosition());
        printerActivity.speedIndex = speedSpinner.getSelectedItemPosition();
        printerActivity.printer.setPrintSpeed(nSpeed);
    }

    /**
     * 应用字符打印格式
     */
    private void applyCharacterStyle() {
        boolean italic = (italicBox.isChecked());
        boolean frame = (frameBox.isChecked());
        boolean bold = (boldBox.isChecked());
        boolean doubleWidth = (doubleWidthBox.isChecked());
        boolean doubleHeight = (doubleHeightBox.isChecked());
        boolean backWhite = (whiteBox.isChecked());
        boolean underline = (underlineBox.isChecked());
        // Stored on the activity so loadSettings can restore the check boxes when this fragment
        // resumes.
        printerActivity.italic = italic;
        printerActivity.frame = frame;
        printerActivity.bold = bold;
        printerActivity.doubleWidth = doubleWidth;
        printerActivity.doubleHigh = doubleHeight;
        printerActivity.backWhite = backWhite;
        printerActivity.underline = underline;
        // Passed in the order italic, frame, bold, double width, double height, white background,
        // underline.
        printerActivity.printer.setPrintCharacterStyle(italic, frame, bold, doubleWidth, doubleHeight, backWhite, underline);
    }

    /**
     * 应用行间距
     */
    private void applyRowSpacing() {
        String strRowSpace = rowSpacingEdit.getText().toString();
        // Empty input shows the failure toast and leaves the earlier row spacing in place on both
        // the activity and the printer.
        if (strRowSpace == null || strRowSpace.isEmpty()) {
            Toast.makeText(printerActivity,
                    getResources().getString(R.string.printRowSpacingFail), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        int nRowSpace;
        try {
            nRowSpace = Integer.parseInt(strRowSpace);
        } catch (NumberFormatException e) {
            // Non-numeric or overflowing input becomes -1, so the range check below rejects it
            // with the same toast.
            nRowSpace = -1;
        }
        // Accepted range is 0–255 inclusive, e.g. "30" is stored and sent, while "300" is
        // rejected.
        if (nRowSpace > 255 || nRowSpace < 0) {
            Toast.makeText(printerActivity,
                    getResources().getString(R.string.printRowSpacingFail), Toast.LENGTH_SHORT)
                    .show();
        } else {
            printerActivity.rowSpacing = nRowSpace;
            printerActivity.printer.setPrintRowSpacing(nRowSpace);
        }
    }

    /**
     * 应用边距
     */
    private void applyMargins() {
        String strLeftMargin = leftMarginEdit.getText().toString();
        String strRightMargin = rightMarginEdit.getText().toString();
        // Either field empty shows the toast, and neither margin changes.
        if (strLeftMargin == null || strLeftMargin.isEmpty()) {
            Toast.makeText(printerActivity,
                    getResources().getString(R.string.printLeftRightMargin), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (strRightMargin == null || strRightMargin.isEmpty()) {
            Toast.makeText(printerActivity,
                    getResources().getString(R.string.printLeftRightMargin), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        int nLeftMargin, nRightMargin;
        try {
            nLeftMargin = Integer.parseInt(strLeftMargin);
            nRightMargin = Integer.parseInt(strRightMargin);
        } catch (NumberFormatException e) {
            // If either number fails to parse, both become -1. For example, left "5" with right
            // "x" rejects both values.
            nLeftMargin = -1;
            nRightMargin = -1;
        }
        // Each margin on its own must be 0–47.
        if (nLeftMargin > 47 || nLeftMargin < 0 || nRightMargin > 47 || nRightMargin < 0) {
            Toast.makeText(printerActivity,
                    getResources().getString(R.string.printLeftRightMargin), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Their sum must also be at most 47: 30 and 20 each pass the check above, but together
        // make 50 and are rejected, while 20 and 27 are accepted.
        if (nLeftMargin + nRightMargin > 47) {
            Toast.makeText(printerActivity,
                    getResources().getString(R.string.printLeftRightMargin), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The activity fields and the printer change only after every check passes, so the stored
        // values and the printer stay in step.
        printerActivity.leftMargin = nLeftMargin;
        printerActivity.rightMargin = nRightMargin;
        printerActivity.printer.setPrintLeftMargin(nLeftMargin);
        printerActivity.printer.setPrintRightMargin(nRightMargin);
    }

    /**
     * 加载配置
     */
    private void loadSettings() {
        // Copies the stored values into the controls; it runs from onResume, so the screen shows
        // what was last applied.
        italicBox.setChecked(printerActivity.italic);
        frameBox.setChecked(printerActivity.frame);
        boldBox.setChecked(printerActivity.bold);
        doubleWidthBox.setChecked(printerActivity.doubleWidth);
        doubleHeightBox.setChecked(printerActivity.doubleHigh);
        underlineBox.setChecked(printerActivity.underline);
        whiteBox.setChecked(printerActivity.backWhite);
        // grayLevelIndex is stored 0-based, so it maps directly to a spinner position.
        graySpinner.setSelection(printerActivity.grayLevelIndex);
        speedSpinner.setSelection(printerActivity.speedIndex);
        // String concatenation turns the stored ints back into editable text.
        rowSpacingEdit.setText(printerActivity.rowSpacing + "");
        leftMarginEdit.setText(printerActivity.leftMargin + "");
        rightMarginEdit.setText(printerActivity.rightMargin + "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        printerActivity = (PrinterActivity) getActivity();
        // Views are found through the activity, so these ids must be in its hierarchy once
        // onActivityCreated runs.
        speedSpinner = (Spinner) printerActivity.findViewById(R.id.spSpeed);
        graySpinner = (Spinner) printerActivity.findViewById(R.id.spGray);
        leftMarginEdit = (EditText) printerActivity.findViewById(R.id.LeftMargin);
        rightMarginEdit = (EditText) printerActivity.findViewById(R.id.RightMargin);
        rowSpacingEdit = (EditText) printerActivity.findViewById(R.id.edtRowSpacing);

        italicBox = (CheckBox) printerActivity.findViewById(R.id.cbItalic);
        frameBox = (CheckBox) printerActivity.findViewById(R.id.cbFrame);
        boldBox = (CheckBox) printerActivity.findViewById(R.id.cbBold);
        doubleWidthBox = (CheckBox) printerActivity.findViewById(R.id.cbdoubleWidth);
        doubleHeightBox = (CheckBox) printerActivity.findViewById(R.id.cbDoubleHigh);
        underlineBox = (CheckBox) printerActivity.findViewById(R.id.cbUnderline);
        whiteBox = (CheckBox) printerActivity.findViewById(R.id.cbWhite);
        applyButton = (Button) printerActivity.findViewById(R.id.btPrintSet);
        applyButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_set, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume comes after onActivityCreated, so the control fields are set before
        // loadSettings reads them.
        loadSettings();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btPrintSet:
                // Each apply step is independent: a rejected row spacing or margin does not stop
                // the steps after it, and the "complete" toast shows regardless.
                applyRowSpacing();
                applyMargins();
                applyGrayLevel();
                applySpeed();
                applyCharacterStyle();
                Toast.makeText(printerActivity, "complete", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}

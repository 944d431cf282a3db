/*
 * Shows the DESFire files of the current card application in a grid and lets the user read, write,
 * create, delete and reconfigure them, change application keys and edit the key settings.
 * reloadFiles asks activity.rfidReader for the file list, stores it in files and passes it to
 * setFiles. setFiles rebuilds both the grid entries in fileItems and the list of still-free file
 * numbers in fileNos. Grid positions map one-to-one onto the files list, so the item-click
 * handler, deleteFile and showFileProperties all index files directly by position. Each action
 * opens an AlertDialog, validates its fields, calls reader methods and reports the outcome in a
 * toast; creating, deleting or reconfiguring a file then reloads the list.
 */
package com.rscja.ht.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ab.task.AbTask;
import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.entity.DESFireFile;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.adapter.AppGridAdapter;
import com.rscja.ht.model.ModuleEntry;
import com.rscja.ht.ui.A14443Activity;
import com.rscja.ht.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting Context must be an A14443Activity, because init casts it and every card operation
 * goes through its rfidReader; inflating this view in any other context fails with a
 * ClassCastException.
 */
public class DesfireFileView extends FrameLayout {

    private A14443Activity activity;
    /**
     * Backing list for the grid adapter. setFiles clears and refills this same instance in place,
     * so it must not be reassigned or the grid would keep showing the old entries.
     */
    private List<ModuleEntry> fileItems = new ArrayList<ModuleEntry>();
    private GridView gvFiles;
    private Button addFileButton;
    private Button changePwdButton;
    private Button appPropertiesButton;
    private AppGridAdapter adapter;

    /**
     * Latest result of DESFire_GetFiles. It is null before the first load, while a reload is
     * running and after a failed read; in those cases taps, deletion and property display do
     * nothing.
     */
    private List<DESFireFile> files=null;
    /**
     * Holds the file numbers from R.array.desfire_array_hex that no file on the card uses yet. It
     * is null until setFiles first runs, and the add-file button checks for that before building
     * its spinner.
     */
    private List<String> fileNos;

    public DesfireFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Inflates the layout and binds the grid to fileItems through AppGridAdapter. It then wires
     * the grid's tap and long-press listeners and the three buttons, each of which drives one card
     * dialog.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        activity = (A14443Activity) context;
        LayoutInflater.from(context).inflate(R.layout.view_file, this);
        gvFiles = (GridView) this.findViewById(R.id.gvFiles);
        addFileButton = (Button) this.findViewById(R.id.btnFile);
        changePwdButton = (Button) this.findViewById(R.id.btnChgPwd);
        appPropertiesButton = (Button) this.findViewById(R.id.btnAppProperties);

        // fileItems is passed here and later refilled in place by setFiles, followed by
        // notifyDataSetChanged, instead of creating a new adapter on each load.
        adapter = new AppGridAdapter(activity, fileItems, R.layout.desfire_grid_item);
        gvFiles.setAdapter(adapter);
        // This listener only builds the menu from R.menu.desfire_files. Nothing in this view
        // reacts to a chosen item; confirmDelete and showFileProperties are public so that a
        // caller can act on one.
        gvFiles.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                Log.i("AppView", "onCreateContextMenu()");
                MenuInflater Inflater = new MenuInflater(activity);
                Inflater.inflate(R.menu.desfire_files, menu);
            }
        });

        // Tapping a cell reads the file straight from the card and opens an edit dialog. Standard
        // data files show their contents as hex, and value files show their balance and take a
        // credit and a debit amount.
        gvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> arg0, View arg1,
                                    final int i, long arg3) {

                // Position i is valid as an index because setFiles adds exactly one grid entry per
                // file, in list order. A null list, meaning no load yet or a reload in progress,
                // turns the tap into a no-op.
                final List<DESFireFile> lstFile = getFiles();
                if (lstFile != null && lstFile.size() >= 1) {
                    final DESFireFile file = lstFile.get(i);
                    if (file == null)
                        return;
                    // Only standard data files and value files have a read and write path below;
                    // any other type gets a toast and no dialog.
                    if (file.getFileType() != RFIDWithISO14443A.DESFireFileTypekEnum.StandardDataFile
                            && file.getFileType() != RFIDWithISO14443A.DESFireFileTypekEnum.ValueFile) {
                        UIHelper.showToast(activity, R.string.desfire_ms_unknown_file);
                        return;
                    }
                    Log.i("FileView", "onItemClick() fileNo=" + file.getFileNo() + "  i=" + i + " FileSize=" + file.getFileSize() + " lstFile.size() =" + lstFile.size());

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(R.string.desfire_title_file);
                    LayoutInflater mInflater = LayoutInflater.from(activity);
                    final View dialogView = mInflater.inflate(
                            R.layout.desfire_dialog_modify_file, null);
                    final LinearLayout llStaData = (LinearLayout) dialogView
                            .findViewById(R.id.llStaData);
                    final LinearLayout llValueData = (LinearLayout) dialogView
                            .findViewById(R.id.llValueData);

                    final EditText etContent = (EditText) dialogView.findViewById(R.id.etFileContent);
                    final EditText etBalance = (EditText) dialogView.findViewById(R.id.etBalance);
                    final EditText etCredit = (EditText) dialogView.findViewById(R.id.etCredit);
                    final EditText etDebit = (EditText) dialogView.findViewById(R.id.etDebit);
                    if (file.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.StandardDataFile) {//标准数据文件
                        llStaData.setVisibility(View.VISIBLE);
                        llValueData.setVisibility(View.GONE);
                        // Reads the whole file in one call, from offset 0 for getFileSize() units.
                        // A null result means the card read failed, and then no dialog is opened.
                        char[] result = activity.rfidReader.DESFire_ReadStdFile(file.getFileNo(), 0, file.getFileSize());
                        if (result == null) {
                            UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                            return;
                        }
                        Log.i("FileView", "onItemClick() result.length=" + result.length);
                        etContent.setText(HexUtils.charsToHexString(result, result.length));
                    } else if (file.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.ValueFile) {//数值文件
                        llStaData.setVisibility(View.GONE);
                        llValueData.setVisibility(View.VISIBLE);
                        // Only element 0 of the returned array is used. It is shown as the current
                        // balance in decimal, while the credit and debit fields start empty.
                        int[] result = activity.rfidReader.DESFire_ReadValueFile(file.getFileNo());
                        if (result == null) {
                            UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                            return;
                        }
                        etBalance.setText(result[0] + "");
                    }
                    builder.setView(dialogView);
                    builder.setIcon(R.drawable.webtext);

                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                    // Cancel passes true to activity.setDialogShowing. Validation
                                    // failures in this dialog, the key dialog and the key-settings
                                    // dialog pass false instead.
                                    activity.setDialogShowing(dialog, true);
                                }
                            });
                    // The file and its type come from the tap, not from the dialog. The branch
                    // taken on Modify therefore always matches the file whose contents were shown.
                    builder.setPositiveButton(R.string.desfire_title_modify,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    Log.i("FileView", "modify modify file.getFileType()=" + file.getFileType());
                                    if (file.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.StandardDataFile) {
                                        Log.i("FileView", "modify modify");
                                        String strData = etContent.getText().toString();
                                        if (HexUtils.isEmpty(strData)) {
                                            etContent.requestFocus();
                                            UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                            activity.setDialogShowing(dialog, false);
                                            return;
                                        }
                                        if (!HexUtils.isHexNumber(strData)) {
                                            etContent.requestFocus();
                                            UIHelper.showToast(activity, R.string.desfire_msg_pwd_not_hex);
                                            activity.setDialogShowing(dialog, false);
                                            return;
                                        }
                                        Log.i("FileView", "file.getFileNo()=" + file.getFileNo() + " file.getFileSize()=" + file.getFileSize() + " data=" + strData);
                                        // After conversion, an entry shorter than the file is
                                        // padded with zero chars up to getFileSize(), so a short
                                        // entry overwrites the whole file rather than only its
                                        // start. Example: file size 8 and a converted array of
                                        // length 2 get six zero chars appended. A longer array is
                                        // not trimmed.
                                        char[] dataByte = HexUtils.hexStringToChars(strData);
                                        if (dataByte.length < file.getFileSize()) {
                                            char[] b = new char[file.getFileSize()];
                                            for (int i = 0; i < b.length; i++) {
                                                if (i < dataByte.length)
                                                    b[i] = dataByte[i];
                                                else
                                                    b[i] = 0;

                                            }
                                            dataByte = b;
                                        }
                                        // Writes from offset 0 using the final array length, so
                                        // the write always covers at least getFileSize() units.
                                        if (!activity.rfidReader.DESFire_WriteStdFile(file.getFileNo(), 0, dataByte.length, dataByte)) {
                                            UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                                            return;
                                        }
                                    } else if (file.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.ValueFile) {
                                        // Both amount fields must be non-empty, but either may
                                        // hold 0. HexUtils.toInt is called with 0 as its fallback
                                        // argument.
                                        String strCredit = etCredit.getText().toString();
                                        String strDebit = etDebit.getText().toString();
                                        Log.i("FileView", "ValueFile 11111111111111");
                                        if (HexUtils.isEmpty(strCredit)) {
                                            etCredit.requestFocus();
                                            activity.setDialogShowing(dialog, false);
                                            UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                            return;
                                        }
                                        if (HexUtils.isEmpty(strDebit)) {
                                            etDebit.requestFocus();
                                            activity.setDialogShowing(dialog, false);
                                            UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                            return;
                                        }
                                        Log.i("FileView", "ValueFile 222222222222222");
                                        int credit = HexUtils.toInt(strCredit, 0);
                                        int debit = HexUtils.toInt(strDebit, 0);

                                        // Credit is applied before debit, and each one runs only
                                        // when its amount is non-zero. Example: credit 5 and debit
                                        // 3 send a credit of 5, then a debit of 3, with a success
                                        // toast after each. Credit 5 and debit 0 stop after the
                                        // credit. Credit 0 and debit 0 send nothing and return
                                        // without a toast.
                                        if (credit != 0) {
                                            if (!activity.rfidReader.DESFire_CreditValueFile(file.getFileNo(), credit)) {
                                                UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                                                return;
                                            }
                                            Log.i("FileView", "ValueFile 33333333333");
                                            UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
                                            activity.setDialogShowing(dialog, true);
                                        }

                                        if (debit == 0)
                                            return;

                                        // A failed debit returns with only the failure toast, even
                                        // if a credit was already applied above in the same click.
                                        if (!activity.rfidReader.DESFire_DebitValueFile(file.getFileNo(), debit)) {
                                            UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                                            return;
                                        }
                                        Log.i("FileView", "ValueFile 44444444444444");

                                    } else {
                                        return;
                                    }
                                    // Reached only after a successful standard-file write or a
                                    // successful debit.
                                    UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
                                    activity.setDialogShowing(dialog, true);
                                }
                            });
                    builder.create().show();

                    return;

                }
            }
        });

        // 新建文件
        addFileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // fileNos lists the numbers still free on the card. When it is null (never loaded)
                // or empty (every number taken), no dialog opens.
                if (fileNos == null || fileNos.size() < 1) {
                    UIHelper.showToast(activity, R.string.desfire_msg_file_no_less_1);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.desfire_title_add_file);
                LayoutInflater mInflater = LayoutInflater.from(activity);
                final View dialogView = mInflater.inflate(
                        R.layout.desfire_dialog_add_file, null);
                final LinearLayout llStaData = (LinearLayout) dialogView
                        .findViewById(R.id.llStaData);
                final LinearLayout llValueData = (LinearLayout) dialogView
                        .findViewById(R.id.llValueData);

                RadioGroup rgFileType = (RadioGroup) dialogView
                        .findViewById(R.id.rgFileType);
                final RadioButton rbStaData = (RadioButton) dialogView
                        .findViewById(R.id.rbStaData);
                final RadioButton rbValueData = (RadioButton) dialogView
                        .findViewById(R.id.rbValueData);
                // Switching the radio button swaps which section of the dialog is visible. The
                // create button checks the radio state, not the visibility, to decide which fields
                // to validate and which file type to create.
                rgFileType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int i) {
                        Log.i("FileView", "setOnCheckedChangeListener() i=" + i);
                        switch (i) {
                            case R.id.rbStaData:
                                llStaData.setVisibility(View.VISIBLE);
                                llValueData.setVisibility(View.GONE);
                                break;
                            case R.id.rbValueData:
                                llStaData.setVisibility(View.GONE);
                                llValueData.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
                builder.setView(dialogView);
                builder.setIcon(R.drawable.webtext);

                // Offers only the free numbers computed by setFiles, so the user cannot pick a
                // number that an existing file already has.
                final Spinner spfileNo = (Spinner) dialogView.findViewById(R.id.spFileNo);
                ArrayAdapter<String> fileNoAdapter = new ArrayAdapter<String>(activity,
                        android.R.layout.simple_spinner_item, fileNos);
                spfileNo.setAdapter(fileNoAdapter);

                final EditText etFileLen = (EditText) dialogView.findViewById(R.id.etFileSize);
                final Spinner spEncry = (Spinner) dialogView.findViewById(R.id.spFileEncry);
                final Spinner spRead = (Spinner) dialogView.findViewById(R.id.spRead);
                final Spinner spWrite = (Spinner) dialogView.findViewById(R.id.spWrite);
                final Spinner spReadWrite = (Spinner) dialogView.findViewById(R.id.spReadWrite);
                final Spinner spUpdate = (Spinner) dialogView.findViewById(R.id.spUpdate);

                final EditText etMin = (EditText) dialogView.findViewById(R.id.etMin);
                final EditText etMax = (EditText) dialogView.findViewById(R.id.etMax);
                final EditText etCurr = (EditText) dialogView.findViewById(R.id.etCurr);

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                activity.setDialogShowing(dialog, true);
                            }
                        });
                // Reads every field of both sections up front; the fields belonging to the
                // unselected type are simply ignored later.
                builder.setPositiveButton(R.string.desfire_title_create,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                String strFileLen = etFileLen.getText().toString().trim();
                                String strfileNo = spfileNo.getSelectedItem().toString();
                                String read = spRead.getSelectedItem().toString();
                                String write = spWrite.getSelectedItem().toString();
                                String readWrite = spReadWrite.getSelectedItem().toString();
                                String update = spUpdate.getSelectedItem().toString();

                                String strMin = etMin.getText().toString();
                                String strMax = etMax.getText().toString();
                                String strCurr = etCurr.getText().toString();

                                // The encryption mode sent to the card is the selected row's item
                                // id, not the row's text.
                                int _encry = (int) spEncry.getSelectedItemId();

                                // Only the fields of the chosen type are validated. If neither
                                // radio button is checked, validation passes and the create branch
                                // below returns without any card call.
                                if (rbStaData.isChecked()) {
                                    if (HexUtils.isEmpty(strFileLen)) {
                                        etFileLen.requestFocus();
                                        UIHelper.showToast(activity, R.string.desfire_ms_filesize_not_null);
                                        return;
                                    }
                                } else if (rbValueData.isChecked()) {
                                    if (HexUtils.isEmpty(strMin)) {
                                        etMin.requestFocus();
                                        UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                        return;
                                    }
                                    if (HexUtils.isEmpty(strMax)) {
                                        etMax.requestFocus();
                                        UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                        return;
                                    }
                                    if (HexUtils.isEmpty(strCurr)) {
                                        etCurr.requestFocus();
                                        UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                        return;
                                    }
                                }

                                // Spinner entries are hex strings, for example "0A" gives 10. The
                                // file size field (standard files only) is read as decimal.
                                int _fileNo = Integer.valueOf(strfileNo,16).intValue();
                                int _fileSize = rbStaData.isChecked() ? Integer.valueOf(strFileLen) : 0;

                                // Each permission entry is parsed as hex. Only the low four bits
                                // of each value survive the masks below.
                                int _read = Byte.valueOf(read,16).byteValue();
                                int _write = Byte.valueOf(write,16).byteValue();
                                int _readWrite = Byte.valueOf(readWrite,16).byteValue();
                                int _update = Byte.valueOf(update,16).byteValue();

                                // access rights packed as two bytes of nibbles
                                int _readNWriteE = ((_readWrite << 4) & 0xf0) | (_update & 0x0f);
                                int _n = ((_read << 4) & 0xf0) | (_write & 0x0f);

                                int[] b = {_readNWriteE,_n};
                                // The two packed bytes are sent as chars: read-write/update first,
                                // then read/write. Example: read "1", write "2", read-write "3"
                                // and update "E" give 0x3E, then 0x12.
                                char[] _b = {(char) b[0],(char) b[1]};
                                if (rbStaData.isChecked()) {
                                    if (!activity.rfidReader.DESFire_AddStdFile(_fileNo, _encry, _b, _fileSize)) {
                                        UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                                        return;
                                    }
                                } else if (rbValueData.isChecked()) {
                                    // Min, max and current value are parsed as decimal, unlike the
                                    // hex file number.
                                    int _min = Integer.parseInt(strMin);
                                    int _max = Integer.parseInt(strMax);
                                    int _curr = Integer.parseInt(strCurr);
                                    if (!activity.rfidReader.DESFire_AddValueFile(_fileNo, _encry, _b, _min, _max, _curr)) {
                                        UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                                        return;
                                    }
                                } else {

                                    return;
                                }
                                // Refreshes files, the grid and fileNos, so the number just used
                                // drops out of the free list for the next add.
                                reloadFiles();
                                UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
                                activity.setDialogShowing(dialog, true);
                            }
                        });

                builder.create().show();
            }
        });

        // 修改应用秘钥
        changePwdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.desfire_title_pwd);
                LayoutInflater mInflater = LayoutInflater.from(activity);
                final View dialogView = mInflater.inflate(
                        R.layout.desfire_app_dialog_pwd, null);

                builder.setView(dialogView);
                builder.setIcon(R.drawable.webtext);

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                activity.setDialogShowing(dialog, true);
                            }
                        });
                builder.setPositiveButton(R.string.desfire_title_modify,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                EditText etPwd = (EditText) dialogView.findViewById(R.id.etKey);
                                Spinner spPwd = (Spinner) dialogView.findViewById(R.id.spPwdNum);
                                String strPwd = etPwd.getText().toString();
                                if (StringUtils.isEmpty(strPwd)) {
                                    UIHelper.showToast(activity, R.string.desfire_ms_pwd_not_null);
                                    etPwd.requestFocus();
                                    activity.setDialogShowing(dialog, false);
                                    return;
                                }
                                if (!HexUtils.isHexNumber(strPwd)) {
                                    UIHelper.showToast(activity, R.string.desfire_msg_pwd_not_hex);
                                    etPwd.requestFocus();
                                    activity.setDialogShowing(dialog, false);
                                    return;
                                }
                                // key is always 32 hex characters
                                int len = strPwd.length();
                                // Example of the 32-character rule: a 34-character entry keeps its
                                // last 32 characters, and "1F" gets 30 leading zeros.
                                if (len > 32) {
                                    strPwd = strPwd.substring(len - 32);
                                }
                                if (len < 32) {
                                    for (int i = len; i < 32; i++)
                                        strPwd = "0" + strPwd;
                                }

                                // The key number passed to DESFire_ChangeKey is the spinner
                                // position, and the key is the padded 32-character hex text.
                                int n = spPwd.getSelectedItemPosition();
                                if (!activity.rfidReader.DESFire_ChangeKey(n, strPwd)) {
                                    UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                                    activity.setDialogShowing(dialog, false);
                                    return;
                                }
                                UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
                                activity.setDialogShowing(dialog, true);
                            }
                        });
                builder.create().show();
            }
        });

        // 应用属性
        appPropertiesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // b[0] holds the settings bits that the checkboxes and etCPP are filled from, and
                // b[1] is shown as-is in tvMaxKey. A null result means the read failed, and then
                // no dialog opens.
                int[] b = activity.rfidReader.DESFire_GetKeySetting();
                if (b == null) {
                    UIHelper.showToast(activity, R.string.desfire_msg_get_info_fail);
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.desfire_title_properties);
                LayoutInflater mInflater = LayoutInflater.from(activity);
                final View dialogView = mInflater.inflate(
                        R.layout.desfire_dialog_app_property, null);
                builder.setView(dialogView);
                builder.setIcon(R.drawable.webtext);

                final CheckBox cbPwdProChg = (CheckBox) dialogView.findViewById(R.id.cbPwdProChg);
                final CheckBox cbAddDelPwd = (CheckBox) dialogView.findViewById(R.id.cbAddDelPwd);
                final CheckBox cbOperPwd = (CheckBox) dialogView.findViewById(R.id.cbOperPwd);
                final CheckBox cbPwdChg = (CheckBox) dialogView.findViewById(R.id.cbPwdChg);
                final EditText etCPP = (EditText) dialogView.findViewById(R.id.etCPP);
                final TextView tvMaxKey = (TextView) dialogView.findViewById(R.id.tvMaxKey);

                // The four checkboxes mirror b[0] at positions 3, 2, 1 and 0, in that order, as
                // reported by getIntegerSomeBit; each box is checked only when the call returns 1.
                int n = activity.rfidReader.getIntegerSomeBit(b[0], 3);
                if (n == 1)
                    cbPwdProChg.setChecked(true);
                else
                    cbPwdProChg.setChecked(false);

                n = activity.rfidReader.getIntegerSomeBit(b[0], 2);
                if (n == 1)
                    cbAddDelPwd.setChecked(true);
                else
                    cbAddDelPwd.setChecked(false);

                n = activity.rfidReader.getIntegerSomeBit(b[0], 1);
                if (n == 1)
                    cbOperPwd.setChecked(true);
                else
                    cbOperPwd.setChecked(false);

                n = activity.rfidReader.getIntegerSomeBit(b[0], 0);
                if (n == 1)
                    cbPwdChg.setChecked(true);
                else
                    cbPwdChg.setChecked(false);

                // The bits above the low four are shown as a decimal number; for example, b[0] =
                // 0x2B shows 2 in etCPP.
                etCPP.setText((b[0] >> 4) + "");
                tvMaxKey.setText(b[1] + "");

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                activity.setDialogShowing(dialog, true);
                            }
                        });
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Rebuilds the four settings as a binary string in the same order
                                // the boxes were filled, position 3 first and position 0 last.
                                String ketSStr = "";
                                if (cbPwdProChg.isChecked())
                                    ketSStr = "1";
                                else
                                    ketSStr = "0";

                                if (cbAddDelPwd.isChecked())
                                    ketSStr = ketSStr + "1";
                                else
                                    ketSStr = ketSStr + "0";

                                if (cbOperPwd.isChecked())
                                    ketSStr = ketSStr + "1";
                                else
                                    ketSStr = ketSStr + "0";

                                if (cbPwdChg.isChecked())
                                    ketSStr = ketSStr + "1";
                                else
                                    ketSStr = ketSStr + "0";
                                String strPwdNum = etCPP.getText().toString();
                                if (StringUtils.isEmpty(strPwdNum)) {
                                    UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                    etCPP.requestFocus();
                                    activity.setDialogShowing(dialog, false);
                                    return;
                                }

                                int iPwdNum = Integer.valueOf(strPwdNum);

                                Log.i("FileView", "ketSStr1=" + ketSStr + " pwdNum=" + strPwdNum);

                                // Prepends the etCPP number in binary, and the whole string is
                                // then parsed in base 2. Example: boxes on, off, on, on give
                                // "1011"; etCPP 2 adds "10" in front, giving "101011" = 43 = 0x2B,
                                // the same value that was read. The number is not limited to four
                                // bits: etCPP 20 yields 20 * 16 + 11 = 331.
                                ketSStr = Integer.toBinaryString(iPwdNum) + ketSStr;
                                Log.i("FileView", "ketSStr=" + ketSStr + "  iPwdNum=" + iPwdNum);

                                int val = Integer.parseInt(ketSStr, 2);
                                // Success and failure both end by passing true to
                                // setDialogShowing; only the toast differs.
                                if (activity.rfidReader.DESFire_ChangeKeySetting(val))
                                    UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
                                else
                                    UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
                                activity.setDialogShowing(dialog, true);

                            }
                        });
                builder.create().show();
            }
        });

    }

    // 删除文件项
    private void deleteFile(int i) {
        // Position i indexes files as it does for a tap. On success the list is reloaded, so the
        // grid, files and fileNos match the card again.
        List<DESFireFile> lstFile = getFiles();
        if (lstFile != null && lstFile.size() >= 1) {
            final DESFireFile file = lstFile.get(i);
            if (file == null)
                return;
            if (activity.rfidReader.DESFire_DelFile(file.getFileNo())) {
                UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
                reloadFiles();
            } else {
                UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);
            }
        }
    }

    /**
     * 加载文件
     */
    public void reloadFiles() {
        // Clearing files first makes getFiles return null until the new list arrives. Taps and
        // menu actions during the reload then do nothing instead of acting on a stale index.
        files=null;
        AbTask task = new AbTask();
        AbTaskItem item = new AbTaskItem();
        item.setListener(new AbTaskListener() {
            @Override
            public void get() {
                super.get();
                // get() only performs the card read and stores the result. update() then checks it
                // and pushes it into the grid.
                files = activity.rfidReader.DESFire_GetFiles();
            }

            @Override
            public void update() {
                super.update();
                Log.i("DESFireFragment", "showFileView()  update()");

                // On failure the grid and fileNos keep their previous contents while files stays
                // null.
                if (files == null) {
                    UIHelper.showToast(activity, R.string.desfire_msg_get_files_fail);
                    return;

                }
                Log.i("DESFireFragment", "showFileView()  files.size()=" + files.size());
                // The list stored in files is the same object that setFiles turns into grid
                // entries, which keeps grid positions and list indexes aligned.
                setFiles(files);
            }
        });

        task.execute(item);
    }

    // 确认删除文件项
    public void confirmDelete(final int i) {
        // Asks for confirmation before deleteFile runs; cancelling only dismisses the dialog and
        // touches no card state.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.desfire_title_dialog_tips);
        builder.setMessage(R.string.desfire_title_dialog_tips_msg);
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFile(i);
                    }
                });
        builder.create().show();
    }

    // 显示文件属性
    public void showFileProperties(int i) {
        // Reuses the add-file layout to show one file's settings. The type selector and
        // current-value row are hidden, and the size, min and max fields are disabled, so the
        // encryption mode and the four access rights are all the user can change.
        List<DESFireFile> lstFile = getFiles();
        if (lstFile == null || lstFile.size() < 1) {
            return;
        }
        final DESFireFile file = lstFile.get(i);
        if (file == null)
            return;
        if (file.getFileType() != RFIDWithISO14443A.DESFireFileTypekEnum.StandardDataFile
                && file.getFileType() != RFIDWithISO14443A.DESFireFileTypekEnum.ValueFile) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.desfire_title_properties);
        LayoutInflater mInflater = LayoutInflater.from(activity);
        final View dialogView = mInflater.inflate(
                R.layout.desfire_dialog_add_file, null);
        final LinearLayout llStaData = (LinearLayout) dialogView
                .findViewById(R.id.llStaData);
        final LinearLayout llValueData = (LinearLayout) dialogView
                .findViewById(R.id.llValueData);

        final RadioGroup rgFileType = (RadioGroup) dialogView
                .findViewById(R.id.rgFileType);
        final RadioButton rbStaData = (RadioButton) dialogView
                .findViewById(R.id.rbStaData);
        final RadioButton rbValueData = (RadioButton) dialogView
                .findViewById(R.id.rbValueData);
        final EditText currEditText = (EditText) dialogView.findViewById(R.id.etCurr);
        final TextView currTextView = (TextView) dialogView.findViewById(R.id.tvCurr);
        currEditText.setVisibility(View.GONE);
        currTextView.setVisibility(View.GONE);
        rgFileType.setVisibility(View.GONE);
        if (file.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.StandardDataFile) {
            llStaData.setVisibility(View.VISIBLE);
            llValueData.setVisibility(View.GONE);
            rbStaData.setChecked(true);
            rbValueData.setChecked(false);
        } else if (file.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.ValueFile) {
            llStaData.setVisibility(View.GONE);
            llValueData.setVisibility(View.VISIBLE);
            rbStaData.setChecked(false);
            rbValueData.setChecked(true);
        }

        builder.setView(dialogView);
        builder.setIcon(R.drawable.webtext);

        final Spinner spfileNo = (Spinner) dialogView.findViewById(R.id.spFileNo);
        List<String> lstStr = new ArrayList<String>();
        // The number spinner holds only this file's number in uppercase hex, so the Modify button
        // parses it back just as the add dialog does.
        lstStr.add(HexUtils.toHexString(file.getFileNo()).toUpperCase());
        ArrayAdapter<String> fileNoAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, lstStr);
        spfileNo.setAdapter(fileNoAdapter);

        final EditText etFileLen = (EditText) dialogView.findViewById(R.id.etFileSize);
        final Spinner spEncry = (Spinner) dialogView.findViewById(R.id.spFileEncry);
        final Spinner spRead = (Spinner) dialogView.findViewById(R.id.spRead);
        final Spinner spWrite = (Spinner) dialogView.findViewById(R.id.spWrite);
        final Spinner spReadWrite = (Spinner) dialogView.findViewById(R.id.spReadWrite);
        final Spinner spUpdate = (Spinner) dialogView.findViewById(R.id.spUpdate);

        final EditText etMin = (EditText) dialogView.findViewById(R.id.etMin);
        final EditText etMax = (EditText) dialogView.findViewById(R.id.etMax);
        etMax.setEnabled(false);
        etMin.setEnabled(false);
        etFileLen.setEnabled(false);

        if (rbStaData.isChecked()) {
            etFileLen.setText(file.getFileSize() + "");
            // The encryption spinner is positioned at getValue() - 1, so enum value 1 selects the
            // first row. Value files leave this spinner at its default row.
            spEncry.setSelection(file.getEncryptionType().getValue() - 1);
        } else if (rbValueData.isChecked()) {
            etMax.setText(file.getMaxValue() + "");
            etMin.setText(file.getMinValue() + "");
        }

        // Each permission string is parsed as hex and used directly as the spinner position, so
        // row k of each permission spinner must hold the entry for value k; for example, "E"
        // selects row 14.
        spRead.setSelection(Integer.valueOf(file.getReadPermissions(), 16).intValue());
        spWrite.setSelection(Integer.valueOf(file.getWritePermissions(), 16).intValue());
        spReadWrite.setSelection(Integer.valueOf(file.getReadWritePermissions(), 16).intValue());
        spUpdate.setSelection(Integer.valueOf(file.getUpdatePermissions(), 16).intValue());

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                        activity.setDialogShowing(dialog, true);
                    }
                });
        builder.setPositiveButton(R.string.desfire_title_modify,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        String strFileLen = etFileLen.getText().toString().trim();
                        String strfileNo = spfileNo.getSelectedItem().toString();
                        String read = spRead.getSelectedItem().toString();
                        String write = spWrite.getSelectedItem().toString();
                        String readWrite = spReadWrite.getSelectedItem().toString();
                        String update = spUpdate.getSelectedItem().toString();

                        String strMin = etMin.getText().toString();
                        String strMax = etMax.getText().toString();
                        String strCurr = currEditText.getText().toString();

                        int _encry = (int) spEncry.getSelectedItemId();

                        if (rbStaData.isChecked()) {
                            if (HexUtils.isEmpty(strFileLen)) {
                                etFileLen.requestFocus();
                                UIHelper.showToast(activity, R.string.desfire_ms_filesize_not_null);
                                return;
                            }
                        } else if (rbValueData.isChecked()) {
                            if (HexUtils.isEmpty(strMin)) {
                                etMin.requestFocus();
                                UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                return;
                            }
                            if (HexUtils.isEmpty(strMax)) {
                                etMax.requestFocus();
                                UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                return;
                            }
                            // The current-value field is hidden in this dialog, so its emptiness
                            // is never checked here.
                            if (currEditText.getVisibility() == View.VISIBLE && HexUtils.isEmpty(strCurr)) {
                                currEditText.requestFocus();
                                UIHelper.showToast(activity, R.string.desfire_ms_not_null);
                                return;
                            }
                        }

                        // Rebuilds the two access-right bytes the same way the add dialog does.
                        // File size, min and max are checked above but not sent, since
                        // DESFire_ChangeFileSetting takes only the number, the encryption mode and
                        // the access bytes.
                        int _fileNo = Integer.valueOf(strfileNo, 16).intValue();

                        int _read = Byte.valueOf(read, 16).byteValue();
                        int _write = Byte.valueOf(write, 16).byteValue();
                        int _readWrite = Byte.valueOf(readWrite, 16).byteValue();
                        int _update = Byte.valueOf(update, 16).byteValue();

                        // access rights packed as two bytes of nibbles
                        int _readNWriteE = ((_readWrite << 4) & 0xf0) | (_update & 0x0f);
                        int _n = ((_read << 4) & 0xf0) | (_write & 0x0f);

                        int[] b = {_readNWriteE,_n};
                        char[] _b = {(char) b[0],(char) b[1]};
                       // On success the list is reloaded so the grid and files reflect the new
                       // settings; on failure the dialog's state is left as it was.
                       if(activity.rfidReader.DESFire_ChangeFileSetting(_fileNo, _encry, _b)){
                           reloadFiles();
                           UIHelper.showToast(activity, R.string.desfire_msg_operator_succ);
                           activity.setDialogShowing(dialog, true);
                       }else
                           UIHelper.showToast(activity, R.string.desfire_msg_operator_fail);

                    }
                });
        builder.create().show();
    }

    /**
     * Returns the field itself, which is null before the first successful load and during a
     * reload; callers must check for null before indexing.
     */
    public List<DESFireFile> getFiles() {
        return files;
    }

    public GridView getGvFiles() {
        return gvFiles;
    }

    /**
     * Recomputes the free file numbers and the grid entries in a single pass over the card's file
     * list.
     */
    public void setFiles(List<DESFireFile> _files) {
        // fileNos starts as every entry of R.array.desfire_array_hex, and each number found on the
        // card is removed from it below.
        String fileNoStrings[] = activity.getResources().getStringArray(R.array.desfire_array_hex);
        fileNos = new ArrayList<String>();
        for (String s : fileNoStrings) {
            fileNos.add(s);
        }

        Log.i("FileView", "setFiles()");
        // Clearing before refilling means an empty or null list leaves the grid with no entries at
        // all.
        fileItems.clear();
        if (_files != null && _files.size() > 0) {
            Log.i("FileView", "lst.size()=" + _files.size());
            for (DESFireFile value : _files) {
                String name;
                ModuleEntry item;
                Log.i("FileView", "file.getFileType()=" + value.getFileType() + " ****file.getFileNo()=" + value.getFileNo());

                // The grid label and the value removed from fileNos are the same uppercase hex
                // text. A number leaves fileNos only when this text equals an array entry exactly,
                // so the array's spelling must match what HexUtils.toHexString produces.
                name = HexUtils.toHexString(value.getFileNo()).toUpperCase();
                fileNos.remove(name);

                // The icon shows the type: file_d for standard data, file_v for value and file_f
                // for any other type, which the tap handler then refuses.
                if (value.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.StandardDataFile)
                    item = new ModuleEntry(name, R.drawable.file_d, "", false);
                else if (value.getFileType() == RFIDWithISO14443A.DESFireFileTypekEnum.ValueFile)
                    item = new ModuleEntry(name, R.drawable.file_v, "", false);
                else
                    item = new ModuleEntry(name, R.drawable.file_f, "", false);
                fileItems.add(item);
            }

        }
        // fileItems was changed in place above, so this notification is what makes the grid
        // redraw. It also runs when no files were found, which empties the grid.
        adapter.notifyDataSetChanged();
    }


}

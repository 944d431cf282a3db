/*
 * Provides a screen for flashing firmware over Bluetooth to either the UHF radio module or the
 * STM32 main board, and for reading the board version. A file path reaches the path text view from
 * the picker result or from a file-selected broadcast. The upgrade button checks that path, the
 * connection and the radio choice, then starts UpdateTask. UpdateTask jumps the target into its
 * boot mode, starts the update, streams the file in 64-byte packets and stops the update,
 * reporting progress through a shared ProgressDialog. The receiver registered when the activity is
 * created is unregistered in onDestroyView.
 */
package com.rscja.ht.ui.uhfset;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.lfilepickerlibrary.LFilePicker;
import com.rscja.ht.ui.UHFBluetoothActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment hosted only by UHFBluetoothActivity, whose uhf reader and bluetoothAdapter fields it
 * uses directly; it also serves as the click listener for its three buttons.
 */
public class UhfUpdateFragment extends Fragment implements View.OnClickListener {

    TextView pathText;
    TextView msgText;
    Button selectButton;
    Button updateButton;
    Button readVersionButton;
    RadioButton stm32Radio;
    RadioButton r2000Radio;
    RadioButton bleRadio;

    /**
     * Set in onActivityCreated, so every handler that runs after that can reach the reader through
     * it.
     */
    UHFBluetoothActivity activity;

    String logTag = "DeviceAPI_UHFUpdata";

    /**
     * Version read just before an upgrade starts; showProgress shows it again on each progress
     * update.
     */
    String version;

    ProgressDialog progressDialog;

    /**
     * Holds the first path returned by the picker. startUpgrade reads the text view instead, so a
     * broadcast path reaches the upgrade without touching this field.
     */
    private String filePath;

    /**
     * Request code matched in onActivityResult for a device chosen from a Bluetooth device list.
     */
    private final static int REQUEST_CONNECT_DEVICE = 100;

    /**
     * The request code 123 must match the case in onActivityResult. Multi-select is allowed, but
     * only the first returned path is kept.
     */
    private void openFilePicker() {
        new LFilePicker()
                .withSupportFragment(this)
                .withRequestCode(123)
                .withMultiMode(true)
                .withChooseFolder(false)
                .withStartPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                .start();
    }

    /**
     * Used by the BLE branch of startUpgrade, which only disconnects the reader and sends no
     * firmware.
     */
    private void disconnectDevice() {
        if (activity.bluetoothAdapter == null) {
            UIHelper.showToastMessage(getContext(), "Bluetooth is not available");
            return;
        }
        activity.uhf.disconnect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uhfupdata, container, false);
        return view;
    }


    /**
     * Views are looked up on the activity rather than on the inflated view, so they must already
     * be attached when this runs.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (UHFBluetoothActivity) getActivity();
        pathText = activity.findViewById(R.id.tvPath);
        msgText = activity.findViewById(R.id.tvMsg);
        selectButton = activity.findViewById(R.id.btSelect);
        updateButton = activity.findViewById(R.id.btnUpdata);
        readVersionButton = activity.findViewById(R.id.btnReadVere);
        stm32Radio = activity.findViewById(R.id.rbSTM32);
        r2000Radio = activity.findViewById(R.id.rbR2000);
        bleRadio = activity.findViewById(R.id.rbBLE);
        selectButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        readVersionButton.setOnClickListener(this);

        // Paired with the unregister call in onDestroyView; the receiver must stay registered
        // until then.
        registerFileReceiver();
    }

    /**
     * Checks run in order and the first failure shows a toast and returns: a path is set, the file
     * type fits, the reader is connected, and one of the three radios is checked.
     */
    public void startUpgrade() {

        String filePath = pathText.getText().toString();
        if (filePath == null || filePath.isEmpty()) {
            UIHelper.showToast(getContext(), R.string.up_msg_sel_file);
            return;
        }

        // For R2000 and STM32 the lowercased path only has to contain ".bin" somewhere, so
        // "fw.bin.txt" passes. BLE files are checked for ".zip" further down.
        if (!bleRadio.isChecked() && filePath.toLowerCase().lastIndexOf(".bin") < 0) {
            UIHelper.showToastMessage(getContext(), "文件格式错误");
            return;
        }

        if (activity.uhf.getConnectStatus() != ConnectionStatus.CONNECTED) {
            UIHelper.showToastMessage(getContext(), "请先连接蓝牙!");
            return;
        }

        if (!r2000Radio.isChecked() && !stm32Radio.isChecked() && !bleRadio.isChecked()) {
            UIHelper.showToastMessage(getContext(), "请选择射频模块或者主板升级!");
            return;
        }

        if (r2000Radio.isChecked() || stm32Radio.isChecked()) {
            msgText.setText("");
            // 0 selects the R2000 module and 1 the STM32 board. UpdateTask uses the same mapping
            // to choose the boot command and the version query.
            int moduleType = r2000Radio.isChecked() ? 0 : 1;
            // Read here on the UI thread before the task starts, so the version shown is the one
            // before flashing.
            version = moduleType == 0 ? activity.uhf.getVersion() : activity.uhf.getSTM32Version();
            msgText.setText("version:" + version);
            Log.d(logTag, "version=" + version);

            // Runs on a worker thread. The raw AsyncTask receives an empty String array that
            // performUpdate ignores, since the path and module come from the constructor.
            new UpdateTask(filePath, moduleType).execute(new String[0]);
        } else if (bleRadio.isChecked()) {
            if (filePath.toLowerCase().lastIndexOf(".zip") < 0) {
                UIHelper.showToastMessage(getContext(), "文件格式错误");
                return;
            }
            // After the ".zip" check this branch disconnects the reader and starts no transfer.
            disconnectDevice();
        }
    }

    /**
     * Undoes registerFileReceiver so the activity keeps no receiver that writes to this fragment's
     * views.
     */
    @Override
    public void onDestroyView() {
        activity.unregisterReceiver(fileReceiver);
        super.onDestroyView();
    }

    /**
     * Only shows a toast when the file or the device is missing. Nothing happens when both are
     * present.
     */
    public void validateSelection(Context activity, String filePath, Uri fileUri, BluetoothDevice selectedDevice) {

        Log.e(logTag, "mFileStreamUri=" + fileUri);
        Log.e(logTag, "mFilePath=" + filePath);
        Log.e(logTag, "mSelectedDevice=" + selectedDevice);

        /*
         * If the device is not selected or if the file to be upgraded is not selected show this message
         * */
        if (TextUtils.isEmpty(filePath) || fileUri == null) {

            UIHelper.showToastMessage(getContext(), "请选择要升级的文件!");
        } else if (selectedDevice == null) {

            UIHelper.showToastMessage(getContext(), "请选择蓝牙设备!");
        }
    }

    /**
     * Created with the fragment, so the same instance is both registered and unregistered.
     */
    FilePathReceiver fileReceiver = new FilePathReceiver();

    public void registerFileReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FileManagerActivity.ACTION_FILE_SELECTED);
        activity.registerReceiver(fileReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSelect:
                openFilePicker();
                break;

            // Always reads the STM32 version, whichever radio is checked.
            case R.id.btnReadVere:
                String version = activity.uhf.getSTM32Version();
                msgText.setText("version:" + version);
                break;

            case R.id.btnUpdata:
                startUpgrade();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Picker result. A cancelled pick or an empty list leaves both the field and the text
            // view unchanged.
            case 123:
                Log.e(logTag, "resultCode=" + resultCode);
                if (resultCode==Activity.RESULT_OK) {
                    //當有返回資料的時候
                    List<String> list=data.getStringArrayListExtra("paths");
                    if(list==null || list.isEmpty())return;

                    filePath = list.get(0);

                    pathText.setText(filePath);
                    Log.e(logTag, "path=" + filePath);
                }
                break;

            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The extra is read as a device address string and resolved through the
                    // default adapter.
                    String deviceAddress = data.getStringExtra("android.bluetooth.device.extra.DEVICE");
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice selectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    if (selectedDevice == null) {
                        UIHelper.showToastMessage(getContext(), "请选择蓝牙设备!");
                        return;
                    }

                    // Uses the field set by the picker, so a path that arrived only through the
                    // broadcast counts as empty here.
                    if (!TextUtils.isEmpty(filePath)) {
                        validateSelection(activity, filePath, Uri.parse(filePath), selectedDevice);
                    } else {
                        UIHelper.showToastMessage(getContext(), "file's path is empty");
                    }
                }
                break;


        }
    }

    /**
     * Inner, non-static receiver. It writes the broadcast path straight into the text view,
     * overwriting any picker choice.
     */
    public class FilePathReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra = intent.getStringExtra(FileManagerActivity.EXTRA_FILE_PATH);
            pathText.setText(stringExtra);
        }
    }

    /**
     * Raw AsyncTask. doInBackground runs performUpdate on a worker thread; onPreExecute,
     * onProgressUpdate and onPostExecute run on the UI thread and forward to showProgress and
     * showResult.
     */
    class UpdateTask extends AsyncTask {
        String filePath;
        // 0: R2000 module, otherwise STM32 main board
        int moduleType;

        public UpdateTask(String filePath, int moduleType) {
            this.filePath = filePath;
            this.moduleType = moduleType;
        }

        /**
         * Returns true only when every packet is accepted. Once the start command has succeeded,
         * each failure path also sends the stop command.
         */
        protected Boolean performUpdate(String... params) {
            File file = new File(filePath);
            if (!file.exists())
                return false;
            long fsize = file.length(); //文件大小
            int size = 64;//单个包大小
            RandomAccessFile raf = null;

            // Example: a 200-byte file gives countPack 3 and remainder 8. Packets start at 0, 64
            // and 128, and a final 8-byte packet starts at 192.
            int countPack = (int) (fsize / size); //总包数
            long remainder = fsize % size; //最后一个包大小

            try {
                raf = new RandomAccessFile(filePath, "r");
            } catch (FileNotFoundException e) {
            }
            if (raf == null)
                return false;

            // The finally block closes the file on every return after opening. The earlier returns
            // happen before the file is open.
            try {
            if (moduleType == 0) {
                Log.d(logTag, "------------UHF uhfJump2Boot-----------------");
                boolean is = activity.uhf.uhfJump2Boot();
                if (!is) {
                    Log.d(logTag, "uhfJump2Boot 失败");
                    return false;
                }
            } else {
                Log.d(logTag, "------------UHF uhfJump2BootSTM32-----------------");
                boolean is = activity.uhf.uhfJump2BootSTM32();
                if (!is) {
                    Log.d(logTag, "uhfJump2BootSTM32 失败");
                    return false;
                }
            }

            // Gives the target two seconds to come up in boot mode before the start command is
            // sent.
            sleepMillis(2000);

            Log.d(logTag, "------------UHF uhfStartUpdate-----------------");
            boolean is = activity.uhf.uhfStartUpdate();
            if (!is) {
                Log.d(logTag, "uhfStartUpdate 失败");
                return false;
            }

            // Buffer sized to the whole file. Each packet is read into its own offset, then copied
            // out, so earlier bytes stay in place.
            byte[] data = new byte[(int) fsize];
            for (int i = 0; i < countPack; i++) {
                int beginPack = i * size;
                try {
                    raf.read(data, beginPack, size);
                } catch (IOException e) {
                    stopUpdate();
                    return false;
                }

                // Exactly 64 bytes for every full packet.
                byte[] endPack = Arrays.copyOfRange(data, beginPack, beginPack + size);

                Log.d(logTag, "------------UHF uhfUpdating-----------------");
                is = activity.uhf.uhfUpdating(endPack);
                if (!is) {
                    Log.d(logTag, "uhfUpdating 失败");
                    stopUpdate();
                    return false;
                }

                // Sends bytes done and the total. For the 200-byte example this shows 32%, 64% and
                // 96%.
                publishProgress(new Integer[]{beginPack + size, (int) fsize});
            }

            // The short final packet. Its progress call reports the full size, so the dialog
            // reaches 100%.
            if (remainder != 0) {
                int beginPack = countPack * size;
                int rsize = 0;
                try {
                    rsize = raf.read(data, beginPack, (int) remainder);
                    Log.d(logTag, "beginPack=" + beginPack + " countPack=" + (int) remainder + " rsize=" + rsize);
                } catch (IOException e) {
                    stopUpdate();
                    return false;
                }
                byte[] endPack = Arrays.copyOfRange(data, beginPack, beginPack + (int) remainder);

                is = activity.uhf.uhfUpdating(endPack);
                if (!is) {
                    Log.d(logTag, "uhfUpdating 失败");
                    stopUpdate();
                    return false;
                }

                publishProgress(new Integer[]{(int) fsize, (int) fsize});

                is = true;
            } else {
                // nothing was sent for an empty file
                is = countPack > 0;
            }

            // Sent on both success and failure. A failed stop is only logged and does not change
            // the result.
            stopUpdate();

            return is;
            } finally {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Logs a rejected stop command and then waits two seconds before the caller continues.
         */
        private void stopUpdate() {
            Log.d(logTag, "----------UHF uhfStopUpdate-------------");
            boolean is = activity.uhf.uhfStopUpdate();
            if (!is) {
                Log.d(logTag, "uhfStopUpdate 失败");
            }

            sleepMillis(2000);
        }

        private void sleepMillis(int ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread with the task result. It colours the message red or green and then
         * adds the version read after flashing.
         */
        protected void showResult(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (!aBoolean) {
                Toast.makeText(activity, R.string.uhf_msg_upgrade_fail, Toast.LENGTH_SHORT).show();
                msgText.setText(R.string.uhf_msg_upgrade_fail);
                msgText.setTextColor(Color.RED);
            } else {
                Toast.makeText(activity, R.string.uhf_msg_upgrade_succ, Toast.LENGTH_SHORT).show();
                msgText.setText(R.string.uhf_msg_upgrade_succ);
                msgText.setTextColor(Color.GREEN);
            }

            // Chooses the version query from the same module type used for the boot command.
            msgText.setText(msgText.getText() + " version=" + (moduleType == 0 ? activity.uhf.getVersion() : activity.uhf.getSTM32Version()));

            // Dismisses the dialog created in onPreExecute, which has its cancel option turned
            // off.
            progressDialog.dismiss();
        }

        protected void showProgress(Integer... values) {
            super.onProgressUpdate(values);
            // Integer percent of bytes sent, e.g. 128 of 200 gives 12800 / 200 = 64.
            progressDialog.setMessage(values[0] * 100 / values[1] + "% " + activity.getString(R.string.app_msg_Upgrade));
            msgText.setText("version:" + version);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            return performUpdate((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {

            showResult((Boolean) o);
        }

        /**
         * The dialog cannot be cancelled or dismissed by an outside touch, so it stays up until
         * showResult dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("准备升级uhf模块...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {

            showProgress((Integer[]) values);
        }
    }


}

/*
 * Reads the NFC tag carried in the host NFCActivity's intent and lists the results, either as
 * MIFARE Classic blocks (key A authenticated) or as MIFARE Ultralight pages, chosen by the
 * tag-type spinner. A single read, from Read or onResume, runs on the UI thread. A continuous
 * read, from Liaison, loops on a single-thread executor and reaches the UI only through the
 * handler. The mifareClassic and mifareUltralight fields hold the open connection that closeTags
 * and Stop close, and dataList backs the list. onCreateView binds the views before
 * onActivityCreated sets activity and fills the spinners.
 */
package com.rscja.ht.ui.keylayout;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.rscja.utility.HexUtils;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.adapter.BaseListAdapter;
import com.rscja.ht.adapter.ViewHolder;
import com.rscja.ht.ui.NFCActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NfcBlockReaderFragment extends BaseFragment {
    private String logTag = "NFCReaderBlockFragment";
    private NFCActivity activity;
    private Spinner spTagType; //标签类型
    private ViewGroup layoutSecror; //扇区
    private ViewGroup layoutBlock;  //块
    private Spinner spBlock; //块
    private ArrayAdapter blockAdapter;
    private Spinner spSector; //扇区
    private EditText etKey;
    private ArrayAdapter sectorAdapter;
    private EditText startBlock;
    private EditText endBlock;
    private EditText readCount;
    private EditText startSector;
    private EditText endSector;
    private EditText readCount2;
    private Button btnRead;
    private Button btnLiaison;
    private Button btnStop;
    private Button btnClear;
    private ListView lvDataList;
    private BaseListAdapter<String> mAdapter;
    /**
     * Single worker thread, so continuous reads run one at a time in submission order. Because
     * Stop re-enables Liaison without cancelling anything, a new Liaison run can queue behind a
     * loop that is still running.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private ArrayList<String> sectorList = new ArrayList();
    private ArrayList<String> blockList = new ArrayList();
    private ArrayList<String> tagList = new ArrayList();
    /**
     * Fallback key that parseKey returns when the key field is null or blank; every byte is -1,
     * that is 0xFF.
     */
    private byte[] mKey = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Position matters: readIntentTag and readCurrentTag take position 0 as Classic and any other
     * position as Ultralight.
     */
    private String[] tagTypeNames = new String[]{"MifareClassic", "MifareUltralight"};
    private ArrayAdapter tagTypeAdapter;

    /**
     * Single read of the intent's tag using the sector, block and key chosen in the UI. showError
     * gates only the feedback sound, so the silent reads from onResume still list their result or
     * error text.
     */
    private void readIntentTag(Intent intent, boolean showError) {
        // The list ends up holding only this read's result, because earlier output, including
        // continuous-read output, is cleared first.
        clearResults();
        Tag iTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (iTag == null) {
            // No tag yet: the controls that btnRead disabled come back.
            handler.sendEmptyMessage(124);
            return;
        }
        // For Ultralight the sector spinner position is reused as the page number given to
        // readPages, and the block spinner and key are ignored.
        int sector = spSector.getSelectedItemPosition();
        int block = spBlock.getSelectedItemPosition();
        // parseKey can return null after showing a toast when the text is not an accepted
        // 12-character key.
        byte[] keys = parseKey(etKey.getText().toString());
        Log.i(logTag, "sectorIndex=" + sector + ",  blockIndex=" + block + ",  keys=" + HexUtils.bytesToHexString(keys));
        if (spTagType.getSelectedItemPosition() == 0) {
            readMifareClassicBlock(iTag, sector, keys, block, showError);
        } else {
            readMifareUltralightBlock(iTag, sector, showError);
        }
        // Posted after the synchronous read so that the controls Read disabled are enabled again.
        // Its obj is null, so the handler also calls closeTags.
        handler.sendEmptyMessage(124);
    }

    private MifareClassic mifareClassic;

    /**
     * The tag object is stored in the field so that Stop can close it. The worker captures it in
     * the final local mfc, so later nulling of the field does not change which tag the worker
     * reads or closes.
     */
    private void continuousReadMifareClassic(Tag iTag) {
        mifareClassic = MifareClassic.get(iTag);
        if (mifareClassic == null) {
            Log.i(logTag, "continuousReadMifareClassicBlock==>mfc==null");
            showResult("MifareClassic is null", false);
            // No task was queued, so 124 is posted directly to re-enable the controls that Liaison
            // disabled.
            handler.sendEmptyMessage(124);
            return;
        }
        final MifareClassic mfc = mifareClassic;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    mfc.connect();
                    String strID = activity.bytesToHex(mfc.getTag().getId());
                    int type = mfc.getType();
                    int sectorCount = mfc.getSectorCount();
                    String typeS = "";
                    Log.i(logTag, "continuousReadMifareClassicBlock==>type=" + type + ",strID=" + strID + " ,sectorCount=" + sectorCount);
                    switch (type) {
                        case MifareClassic.TYPE_CLASSIC:
                            typeS = "TYPE_CLASSIC";
                            break;
                        case MifareClassic.TYPE_PLUS:
                            typeS = "TYPE_PLUS";
                            break;
                        case MifareClassic.TYPE_PRO:
                            typeS = "TYPE_PRO";
                            break;
                        case MifareClassic.TYPE_UNKNOWN:
                            typeS = "TYPE_UNKNOWN";
                            break;
                    }
                    // The range and the repeat count come from the block-layout EditTexts, each
                    // falling back to its hint when empty. A non-numeric value makes
                    // Integer.valueOf throw, and the catch reports that as one result line.
                    String startText = startBlock.getText().toString();
                    startText = TextUtils.isEmpty(startText) ? startBlock.getHint().toString() : startText;
                    String endText = endBlock.getText().toString();
                    endText = TextUtils.isEmpty(endText) ? endBlock.getHint().toString() : endText;
                    String countText = readCount.getText().toString();
                    countText = TextUtils.isEmpty(countText) ? readCount.getHint().toString() : countText;
                    int start_block = Integer.valueOf(startText);
                    int end_block = Integer.valueOf(endText);
                    int readCountValue = Integer.valueOf(countText);
                    long start_time = 0;
                    boolean auth;
                    int i;
                    int i2;
                    StringBuilder sb = new StringBuilder();
                    // Each pass rebuilds sb and posts one message when the block loop reaches
                    // end_block. If start_block exceeds end_block, the inner loop never runs and
                    // the pass posts nothing. A count of 0 posts only the final 124.
                    for (i2 = 0; i2 < readCountValue; i2++) {
                        start_time = System.currentTimeMillis();
                        sb.setLength(0);
                        sb.append(String.format(getString(R.string.readCardCount), (i2 + 1)));
                        sb.append(String.format("ID:%s\t\tType:%s\r\n", strID, typeS));
                        for (i = start_block; i <= end_block; i++) {
                            // The code treats every sector as four blocks, so the sector is the
                            // integer quotient: block 9 gives sector 2. Authentication is repeated
                            // for every block, and the key text is parsed again on each iteration.
                            auth = mfc.authenticateSectorWithKeyA((int) (i / 4), parseKey(etKey.getText().toString()));
                            Log.i(logTag, "continuousRead==>auth=" + auth);
                            String dataS;
                            String data;
                            if (auth) {
                                data = HexUtils.bytesToHexString(mfc.readBlock(i));
                                dataS = String.format("Block:%d\t\tData:%s\r\n", i, data);
                            } else {
                                // A failed authentication does not stop the loop. The block is
                                // listed with the verify-failed text, and the next block is tried.
                                dataS = String.format("Block:%d\t\terr:%s\r\n", i, getString(R.string.fingerprint_msg_verify_PSW_fail));
                            }
                            sb.append(dataS);
                            if (i == end_block) {
                                // The elapsed time covers the whole pass, from the header lines
                                // through the last block.
                                sb.append(String.format(getString(R.string.takingTime), (System.currentTimeMillis() - start_time)));
                                handler.sendMessage(handler.obtainMessage(123, sb.toString()));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i(logTag, "continuousRead==>Exception:" + e.getMessage());
                    handler.sendMessage(handler.obtainMessage(123, "Exception:" + e.getMessage()));
                } finally {
                    // Always posted, even after an exception or Stop, so the controls are
                    // re-enabled. This worker closes its own tag.
                    try {
                        mfc.close();
                    } catch (Exception ignored) {
                    }
                    handler.sendMessage(handler.obtainMessage(124, mfc));
                }
            }
        });
    }

    private MifareUltralight mifareUltralight;

    /**
     * Single Ultralight read on the UI thread, where sectorIndex is a page number. A value of -1,
     * which the spinner reports when nothing is selected, is rejected with failure feedback.
     */
    private void readMifareUltralightBlock(Tag iTag, int sectorIndex, boolean showError) {
        if (iTag == null || sectorIndex < 0) {
            if (showError) this.activity.playFeedback(2);
            return;
        }
        // Stored in the field so that closeTags in finally can close it and null it.
        mifareUltralight = MifareUltralight.get(iTag);
        if (mifareUltralight == null) {
            this.showResult("MifareUltralight is null", false);
            if (showError) this.activity.playFeedback(2);
            return;
        }
        try {
            mifareUltralight.connect();
            String strID = activity.bytesToHex(mifareUltralight.getTag().getId());
            int type = mifareUltralight.getType();
            Log.i(logTag, "getMifareUltralightBlock==>type=" + type + " strID=" + strID);
            String typeS = "";
            switch (type) {
                case MifareUltralight.TYPE_ULTRALIGHT:
                    typeS = "TYPE_ULTRALIGHT";
                    break;
                case MifareUltralight.TYPE_ULTRALIGHT_C:
                    typeS = "TYPE_ULTRALIGHT_C";
                    break;
                case MifareUltralight.TYPE_UNKNOWN:
                    typeS = "TYPE_UNKNOWN";
                    break;
            }
            byte[] data = mifareUltralight.readPages(sectorIndex);
            String dataS = HexUtils.bytesToHexString(data);
            dataS = dataS.length() > 8 ? dataS.substring(0, 8) : dataS; //readPages读到16字节，只取第一页（前8个十六进制字符）
            showResult("ID:" + strID + "\r\nType:" + typeS + "\r\ndata:" + dataS, false);
            if (showError) this.activity.playFeedback(1);
        } catch (Exception e) {
            Log.e(logTag, "Exception:" + e.getMessage());
            this.showResult("Exception:" + e.getMessage(), false);
            if (showError) this.activity.playFeedback(2);
        } finally {
            closeTags();
        }
    }

    /**
     * Reads one Classic block. sectorIndex and blockIndex are spinner positions (0–15 and 0–3),
     * and the absolute block is sectorIndex * 4 + blockIndex, so sector 1, block 2 reads block 6.
     * Key A for that sector must authenticate before the read.
     */
    private void readMifareClassicBlock(Tag iTag, int sectorIndex, byte[] keys, int blockIndex, boolean showError) {
        if (iTag == null || sectorIndex < 0 || blockIndex < 0) {
            if (showError) this.activity.playFeedback(2);
            return;
        }
        mifareClassic = MifareClassic.get(iTag);
        Log.i(logTag, "getMifareClassicBlock==>mfc==null");
        if (mifareClassic == null) {
            this.showResult("MifareClassic is null", false);
            if (showError) this.activity.playFeedback(2);
            return;
        }
        try {
            mifareClassic.connect();
            String sectorSerialNum = activity.bytesToHex(mifareClassic.getTag().getId());
            int type = mifareClassic.getType();
            int sectorCount = mifareClassic.getSectorCount();
            String typeS = "";
            Log.i(logTag, "getMifareClassicBlock==>type=" + type + ",strID=" + sectorSerialNum + " ,sectorCount=" + sectorCount);
            switch (type) {
                case MifareClassic.TYPE_CLASSIC:
                    typeS = "TYPE_CLASSIC";
                    break;
                case MifareClassic.TYPE_PLUS:
                    typeS = "TYPE_PLUS";
                    break;
                case MifareClassic.TYPE_PRO:
                    typeS = "TYPE_PRO";
                    break;
                case MifareClassic.TYPE_UNKNOWN:
                    typeS = "TYPE_UNKNOWN";
                    break;
            }
            // Only a true result leads to readBlock. A false result is shown as the verify-failed
            // text rather than as an exception.
            boolean auth = mifareClassic.authenticateSectorWithKeyA(sectorIndex, keys);
            Log.i(logTag, "getMifareClassicBlock==>auth=" + auth);
            if (auth) {
                byte[] data = mifareClassic.readBlock(sectorIndex * 4 + blockIndex);
                String dataS = HexUtils.bytesToHexString(data);
                showResult("ID:" + sectorSerialNum + "\r\nType:" + typeS + "\r\ndata:" + dataS, false);
                if (showError) this.activity.playFeedback(1);
            } else {
                String str = getString(R.string.fingerprint_msg_verify_PSW_fail);
                this.showResult(str, false);
                if (showError) this.activity.playFeedback(2);
            }
        } catch (Exception e) {
            Log.i(logTag, "getMifareClassicBlock==>Exception:" + e.getMessage());
            this.showResult("Exception:" + e.getMessage(), false);
            if (showError) this.activity.playFeedback(2);
        } finally {
            // Runs on every path once the tag object exists, so the connection is closed and the
            // field nulled before the next read.
            closeTags();
        }
    }

    /**
     * Closes and nulls whichever tag fields are set. Both closes share one try, so an exception
     * from the Classic close skips the Ultralight close, and all exceptions are swallowed. Callers
     * include the single reads, Stop and message 124, and Stop can call it while a worker still
     * uses the same object.
     */
    private void closeTags() {
        try {
            if (mifareClassic != null) {
                mifareClassic.close();
                mifareClassic = null;
            }
            if (mifareUltralight != null) {
                mifareUltralight.close();
                mifareUltralight = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must run before any read, because every other method dereferences these views and mAdapter.
     * All four buttons share clickListener, which dispatches on the view id.
     */
    private void bindViews(View view) {
        spTagType = (Spinner) view.findViewById(R.id.spTagType);
        etKey = (EditText) view.findViewById(R.id.etKey);
        spSector = (Spinner) view.findViewById(R.id.spSector);
        spBlock = (Spinner) view.findViewById(R.id.spBlock);
        layoutBlock = (ViewGroup) view.findViewById(R.id.layoutBlock);
        layoutSecror = (ViewGroup) view.findViewById(R.id.layoutSector);
        startBlock = (EditText) view.findViewById(R.id.startBlock);
        endBlock = (EditText) view.findViewById(R.id.endBlock);
        readCount = (EditText) view.findViewById(R.id.readCount);
        startSector = (EditText) view.findViewById(R.id.startSector);
        endSector = (EditText) view.findViewById(R.id.endSector);
        readCount2 = (EditText) view.findViewById(R.id.readCount2);
        btnRead = (Button) view.findViewById(R.id.btnRead);
        btnRead.setOnClickListener(clickListener);
        btnLiaison = (Button) view.findViewById(R.id.btnLiaison);
        btnLiaison.setOnClickListener(clickListener);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(clickListener);
        btnClear = (Button) view.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(clickListener);
        lvDataList = (ListView) view.findViewById(R.id.lvDataList);
        // The adapter is built over dataList, and showResult and clearResults hand that same list
        // back through setData after each change.
        mAdapter = new BaseListAdapter<String>(getContext(), dataList, R.layout.text) {
            @Override
            public void bindItem(ViewHolder holder, String s, int position) {
                holder.setText(R.id.text1, s);
            }
        };
        lvDataList.setAdapter(mAdapter);
    }

    private List<String> dataList = new ArrayList<>();

    /**
     * Appends msg, optionally clearing the list first. A null or empty msg adds nothing but still
     * refreshes the adapter. It touches views, so the workers reach it through message 123 instead
     * of calling it.
     */
    private void showResult(String msg, boolean clear) {
        if (clear) dataList.clear();
        if (!TextUtils.isEmpty(msg)) dataList.add(msg);
        mAdapter.setData(dataList);
    }

    // 123：追加一条读取结果；124：读取结束，恢复按钮并关闭标签
    private Handler handler = new Handler() {
        // The Handler is made with the no-argument constructor, so it delivers on the looper of
        // the thread that constructed the fragment.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 123:
                    showResult(msg.obj.toString(), false);
                    break;
                case 124:
                    setControlsEnabled(true);
                    // Closes tags only when the message carries no tag, or when it carries the
                    // Classic tag still held in the field. No tag comes from single reads, early
                    // exits and the Ultralight worker. A Classic worker that finishes after a
                    // newer read replaced the field therefore leaves the newer connection open.
                    if (msg.obj == null || msg.obj == mifareClassic) closeTags();
                    break;
                default:
                    // Unknown messages return before scrolling.
                    return;
            }
            scrollToBottom();
        }
    };

    /**
     * Stop, Clear, the spinners and the key field are never disabled here, so they stay usable
     * while a continuous read runs.
     */
    private void setControlsEnabled(boolean enable) {
        startBlock.setEnabled(enable);
        endBlock.setEnabled(enable);
        readCount.setEnabled(enable);

        startSector.setEnabled(enable);
        endSector.setEnabled(enable);
        readCount2.setEnabled(enable);

        btnRead.setEnabled(enable);
        btnLiaison.setEnabled(enable);
    }

    /**
     * Turns the key text into bytes. Null or blank text gives mKey. Text of exactly 12 characters
     * that SoundUtils.isValid accepts goes through HexUtils.hexStringToBytes. Any other length, or
     * a rejected text, shows a toast and returns null, so an 11-character key returns null after
     * the length toast.
     */
    private byte[] parseKey(String pwd) {
        if (pwd == null) return mKey;
        // Surrounding spaces are trimmed before the length check, so a 12-character key typed with
        // a leading space still passes the length test.
        pwd = pwd.trim();
        if (pwd.length() == 0) {
            return mKey;
        }
        if (pwd.length() != 12) {
            UIHelper.showToast(activity, R.string.rfid_mgs_error_lessthan12);
            return null;
        }
        if (SoundUtils.isValid(pwd)) {
            return HexUtils.hexStringToBytes(pwd);
        } else {
            UIHelper.showToast(activity, R.string.rfid_mgs_error_nohex);
        }
        return null;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read and Liaison disable the controls first. Each of their paths ends in message
            // 124, which re-enables them, whether the tag is missing, the tag technology is
            // unavailable or the worker finishes.
            int i = v.getId();
            if (i == R.id.btnRead) {
                setControlsEnabled(false);
                readIntentTag(activity.getIntent(), true);

            } else if (i == R.id.btnLiaison) {
                setControlsEnabled(false);
                readCurrentTag();

            } else if (i == R.id.btnClear) {
                clearResults();

            } else if (i == R.id.btnStop) {
                // Only closes the tag objects held in the fields and re-enables the controls. A
                // queued or running executor task is not cancelled, and its finally block still
                // posts 124 when it ends.
                closeTags();
                setControlsEnabled(true);

            }
        }
    };

    /**
     * Works like the continuous Classic read, except that the worker reads through the
     * mifareUltralight field rather than a local copy. Its finally posts 124 with no tag, so the
     * handler's closeTags is what closes this connection.
     */
    private void continuousReadMifareUltralight(Tag iTag) {
        mifareUltralight = MifareUltralight.get(iTag);
        if (mifareUltralight == null) {
            showResult("MifareUltralight is null", false);
            handler.sendEmptyMessage(124);
            return;
        }


        executor.execute(new Runnable() {
            public void run() {
                try {
                    Log.i(logTag, "start connecting MifareUltralight");
                    mifareUltralight.connect();
                    Log.i(logTag, "connected MifareUltralight");

                    String strID = activity.bytesToHex(mifareUltralight.getTag().getId());
                    int type = mifareUltralight.getType();
                    Log.i(logTag, "getMifareUltralightBlock==>type=" + type + " strID=" + strID);
                    String typeS = "";
                    switch (type) {
                        case MifareUltralight.TYPE_ULTRALIGHT:
                            typeS = "TYPE_ULTRALIGHT";
                            break;
                        case MifareUltralight.TYPE_ULTRALIGHT_C:
                            typeS = "TYPE_ULTRALIGHT_C";
                            break;
                        // -1 is the value of MifareUltralight.TYPE_UNKNOWN.
                        case -1:
                            typeS = "TYPE_UNKNOWN";
                            break;
                    }


                    // Uses the sector-layout fields, which are shown when Ultralight is selected.
                    // The values are page numbers, and empty fields fall back to their hints.
                    String startText = startSector.getText().toString();
                    startText = TextUtils.isEmpty(startText) ? startSector.getHint().toString() : startText;
                    String endText = endSector.getText().toString();
                    endText = TextUtils.isEmpty(endText) ? endSector.getHint().toString() : endText;
                    String countText = readCount2.getText().toString();
                    countText = TextUtils.isEmpty(countText) ? readCount2.getHint().toString() : countText;
                    int start_block = Integer.valueOf(startText);
                    int end_block = Integer.valueOf(endText);
                    int readCountValue = Integer.valueOf(countText);

                    long start_time = 0;
                    int i, i2;
                    StringBuilder sb = new StringBuilder();
                    for (i2 = 0; i2 < readCountValue; i2++) {
                        start_time = System.currentTimeMillis();
                        sb.setLength(0);
                        sb.append(String.format(getString(R.string.readCardCount), (i2 + 1)));
                        sb.append(String.format("ID:%s\t\tType:%s\n", strID, typeS));
                        for (i = start_block; i <= end_block; i++) {
                            // Only the first page of each four-page readPages result is kept, as 8
                            // hex characters. The line is labelled Sector but shows the page index
                            // i.
                            byte[] data = mifareUltralight.readPages(i);
                            String dataS = HexUtils.bytesToHexString(data);
                            dataS = dataS.length() > 8 ? dataS.substring(0, 8) : dataS;
                            sb.append(String.format("Sector:%d\t\tData:%s\n", i, dataS));
                            if (i == end_block) {
                                sb.append(String.format(getString(R.string.takingTime), (System.currentTimeMillis() - start_time)));
                                handler.sendMessage(handler.obtainMessage(123, sb.toString()));
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(logTag, "Exception:" + e.getMessage());
                    handler.sendMessage(handler.obtainMessage(123, "Exception:" + e.getMessage()));
                } finally {
                    handler.sendEmptyMessage(124);
                }
            }
        });
    }

    /**
     * Fills the three spinners. It runs from onActivityCreated, after bindViews, because the
     * adapters need activity as their context.
     */
    private void initSpinners() {
        tagList.clear();
        for (int i = 0; i < tagTypeNames.length; i++) {
            tagList.add(tagTypeNames[i]);
        }
        tagTypeAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, tagList);
        tagTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTagType.setAdapter(tagTypeAdapter);
        spTagType.setSelection(0);
        spTagType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 (Ultralight) shows the sector layout with its own start, end and
                // count fields and disables the block spinner. Any other position restores the
                // block layout used by the continuous Classic read.
                if (i == 1) {
                    spBlock.setEnabled(false);
                    layoutSecror.setVisibility(View.VISIBLE);
                    layoutBlock.setVisibility(View.GONE);
                } else {
                    spBlock.setEnabled(true);
                    layoutBlock.setVisibility(View.VISIBLE);
                    layoutSecror.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        sectorList.clear();
        // Sectors 0–15 and blocks 0–3 bound the single-read indices, so sectorIndex * 4 +
        // blockIndex runs from 0 to 63. Sector 1 is preselected.
        for (int i = 0; i < 16; i++) {
            sectorList.add(i + "");
        }
        sectorAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, sectorList);
        sectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSector.setAdapter(sectorAdapter);
        spSector.setSelection(1);


        blockList.clear();
        for (int i = 0; i < 4; i++) {
            blockList.add(i + "");
        }
        blockAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, blockList);
        blockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBlock.setAdapter(blockAdapter);
        spBlock.setSelection(0);

    }

    /**
     * Uses the tag from the activity's current intent. When the intent carries no tag, Liaison
     * only re-enables the controls.
     */
    private void readCurrentTag() {
        // The list is cleared before the run, so each continuous read starts with an empty list.
        clearResults();
        Tag iTag = activity.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (iTag == null) {
            handler.sendEmptyMessage(124);
            return;
        }
        if (spTagType.getSelectedItemPosition() == 0) {
            continuousReadMifareClassic(iTag);
        } else {
            continuousReadMifareUltralight(iTag);
        }
    }

    private void clearResults() {
        dataList.clear();
        mAdapter.setData(dataList);
    }

    public void scrollToBottom() {
        // Selects the last row so that the newest result stays visible after each append.
        lvDataList.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity must be set here, before any read, because onResume runs after this and reads
        // the intent through it.
        activity = (NFCActivity) getActivity();
        initSpinners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nfcreader_block, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "------onResume-------");
        // Reads again every time the fragment resumes, with showError false so that no feedback
        // sound plays. An intent without a tag only posts 124.
        readIntentTag(activity.getIntent(), false);
    }

}

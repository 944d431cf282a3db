/*
 * Runs UHF tag inventory through the host activity's reader and lists each distinct tag with its
 * read count and RSSI. One button either reads a single tag at once or starts a loop in which
 * TagReaderThread drains the reader buffer and posts each tag to tagHandler. addTag merges repeats
 * by matching the formatted tag text in tagEpcs, which is kept index-aligned with activity.tagList
 * behind the list adapter. stopInventory ends the loop and also runs on view destruction, on
 * becoming invisible and from the activity's stop listener. A side panel sends a read filter to
 * the reader.
 */
package com.rscja.ht.ui.keylayout;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.ht.AppConfig;
import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.UHFMainActivity;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UhfReadTagFragment extends BaseFragment {

    Button clearButton;
    Button inventoryButton;
    Spinner qSpinner;

    TextView countView;
    TextView timeView;
    TextView temperatureView;
    TextView elapsedView;
    TextView readCountView;

    ListView tagList;
    SimpleAdapter adapter;
    RadioGroup modeGroup;
    RadioButton singleRadio;
    RadioButton loopRadio;
    RadioButton antiRadio;
    byte qValue;
    private LinearLayout qValueLayout;
    /**
     * 0 is single read, 1 is loop (the default) and 2 is antiRadio's mode, all set by
     * InventoryModeListener.
     */
    private int inventoryMode = 1;
    /**
     * Total reads shown: one for each new tag, plus one for each repeat when activity.countRepeat
     * is on.
     */
    private int readCount = 0;

    private Handler tagHandler;
    private long inventoryStartTime = System.currentTimeMillis();
    /**
     * Formatted tag strings in the same order as activity.tagList, so an index found here
     * addresses the same row there; the two lists are appended together and cleared together.
     */
    private List<String> tagEpcs = new ArrayList<>();
    private ViewGroup filterLayout;

    private UHFMainActivity activity;
    private HashMap<String, String> tagData;
    private CheckBox filterCheckBox;
    private LinearLayout continuousLayout;
    private EditText betweenEdit;
    /**
     * Volatile because TagReaderThread polls it from its own thread; clearing it ends that
     * thread's loop.
     */
    private volatile boolean loopFlag = false;
    int timeout = 3600;
    long startTime = System.currentTimeMillis();

    public UhfReadTagFragment() {
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // messages are handled there and may update views. what 2 stops inventory, and what 3
        // shows whole seconds since startTime. Any other what, including the default 0 from
        // TagReaderThread, carries a UHFTAGInfo.
        tagHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    stopInventory();
                } else if (msg.what == 3) {
                    long timeMillis = (System.currentTimeMillis() - startTime) / 1000;
                    elapsedView.setText(String.valueOf(timeMillis));
                } else {
                    UHFTAGInfo info = (UHFTAGInfo) msg.obj;
                    String str = formatTag(info.getTid(), info.getEPC());
                    addTag(str, info.getRssi());

                    // Each tag refreshes the time view with the milliseconds since the inventory
                    // started.
                    updateElapsed();
                }
            }
        };
    }

    /**
     * Wires the filter panel: the checkbox shows or hides it, the TID and EPC radios prefill the
     * start offset with 0 and 32, and OK checks the fields and sends the filter to the reader.
     */
    private void initFilter(View v) {
        filterLayout = (ViewGroup) v.findViewById(R.id.layout_filter);
        filterLayout.setVisibility(View.GONE);
        filterCheckBox = (CheckBox) v.findViewById(R.id.cbFilter);
        filterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    filterLayout.setVisibility(View.VISIBLE);
                } else {
                    filterLayout.setVisibility(View.GONE);
                }

            }
        });

        final EditText lenEdit = (EditText) v.findViewById(R.id.etLen);
        final EditText ptrEdit = (EditText) v.findViewById(R.id.etPtr);
        final EditText dataEdit = (EditText) v.findViewById(R.id.etData);

        final RadioButton epcRadio = (RadioButton) v.findViewById(R.id.rbEPC);
        final RadioButton tidRadio = (RadioButton) v.findViewById(R.id.rbTID);
        final Button okButton = (Button) v.findViewById(R.id.btnOk);

        tidRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ptrEdit.setText("0");
            }
        });
        epcRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ptrEdit.setText("32");
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EPC maps to bank 1 and TID to bank 2; with neither checked the bank stays 1.
                int bank = 1;
                if (epcRadio.isChecked()) {
                    bank = 1;
                } else if (tidRadio.isChecked()) {
                    bank = 2;
                }
                // toInt returns -1 for blank or non-numeric text, which is rejected just below.
                int ptr = StringUtils.toInt(ptrEdit.getText().toString(), -1);
                int cnt = StringUtils.toInt(lenEdit.getText().toString(), -1);
                String data = dataEdit.getText().toString();

                if (ptr == -1 || cnt == -1) {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_filter_fail);
                    return;
                }

                // cnt is checked against 4 bits per hex digit, spaces ignored; an odd digit count
                // gets one "0" appended to make it even. Example: "ABC" allows cnt up to 12 and is
                // sent as "ABC0". With cnt 0 the data is sent unchanged.
                if (cnt > 0) {
                    int mcount = (data.replace(" ", "").length());
                    if (cnt > (mcount * 4)) {
                        UIHelper.showToast(activity, R.string.uhf_msg_set_filter_fail2);
                        return;
                    }

                    if (mcount % 2 != 0)
                        data = data + "0";
                }

                boolean result = activity.reader.setFilter(bank, ptr, cnt, data);
                if (result) {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_filter_succ);
                } else {
                    UIHelper.showToast(activity, R.string.uhf_msg_set_filter_fail);
                }
                // The result only picks the toast. Either way the checkbox is cleared, and its
                // listener then hides the panel.
                filterCheckBox.setChecked(false);
            }
        });
    }

    /**
     * Searches from both ends toward the middle, checking tags[d] before tags[size] on each step.
     * Example: for 5 tags it compares indices 0 and 4, then 1 and 3, then 2 alone, because d ==
     * size skips the second check. It returns the first match found in that order, or -1 for an
     * empty list or no match.
     */
    static int indexOfTag(List<String> tags, String e) {
        int size = tags.size();
        --size;
        int d = 0;
        while (d <= size) {
            if (sameString(tags.get(d), e)) {
                return d;
            }
            if (d != size && sameString(tags.get(size), e)) {
                return size;
            }
            ++d;
            --size;
        }
        return -1;
    }

    /**
     * Exact character equality with two cheap rejections first: different lengths, then different
     * hash codes, which equal strings never have. Neither argument may be null.
     */
    static boolean sameString(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }
        if (a.hashCode() != b.hashCode()) {
            return false;
        }

        char[] aa = a.toCharArray();
        char[] ba = b.toCharArray();
        int cnt = aa.length;
        for (int d = 0; d < cnt; ++d) {
            if (aa[d] != ba[d]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void resetState() {
        // Acts like pressing Inventory without the battery check: it starts a read or stops a
        // running loop.
        toggleInventory(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (UHFMainActivity) this.getActivity();
        // The activity owns the row list and the adapter reads it directly, so rows added in
        // addTag appear after notifyDataSetChanged. The four map keys are bound to the four row
        // views.
        activity.tagList = new ArrayList<>();
        adapter = new SimpleAdapter(activity, activity.tagList, R.layout.listtag_items, new String[]{"EpcTid", "tagLen",
                "tagCount", "tagRssi"}, new int[]{R.id.TvTagUii, R.id.TvTagLen, R.id.TvTagCount, R.id.TvTagRssi});

        tagList.setAdapter(adapter);

        clearTags();
        // Sets the default Q choice; this fires QValueSelectedListener, which fills in qValue.
        qSpinner.setSelection(3);

        activity.setStopListener(new UHFMainActivity.StopListener() {
            @Override
            public void onStop() {
                // The button label shows whether a loop is running: any label other than Inventory
                // means it is, so only then is the loop stopped and the error sound played.
                if (!inventoryButton.getText().equals(activity.getString(R.string.btInventory))) {
                    stopInventory();
                    AppContext.playSound(SoundUtils.SERROR);
                }
            }
        });
    }

    /**
     * Resets both counters and both tag lists together so that their indexes stay aligned.
     */
    private void clearTags() {
        countView.setText("0");
        readCountView.setText("0");
        activity.tagList.clear();
        readCount = 0;
        temperatureView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        tagEpcs.clear();
    }

    /**
     * Decides by the button's label: the Inventory label starts a read in the current mode, and
     * any other label stops the loop. getPower is only logged. In loop mode startInventoryTag must
     * succeed before the button, controls and loopFlag change and the reader thread starts; on
     * failure the reader is told to stop and the error sound plays. Single mode reads one tag on
     * the calling thread.
     */
    private void toggleInventory(boolean getPower) {
        Log.i("DeviceAPI_UHFReadTag", "[readTag] called" + " getPower = " + getPower);

        temperatureView.setVisibility(View.GONE);

        // Unchecking the filter box hides the panel before any read.
        filterCheckBox.setChecked(false);
        if (inventoryButton.getText().equals(activity.getString(R.string.btInventory))) {
            Log.i("DeviceAPI_UHFReadTag", "[readTag] start");
            boolean result = false;
            switch (inventoryMode) {
                case 1:
                    result = activity.reader.startInventoryTag(0, 0, 4);
                    if (result) {
                        activity.scanning = true;
                        inventoryButton.setText(activity.getString(R.string.title_stop_Inventory));
                        loopFlag = true;
                        setControlsEnabled(false);
                        timeView.setText("0");
                        inventoryStartTime = System.currentTimeMillis();
                        new TagReaderThread().start();
                    } else {
                        activity.scanning = false;
                        activity.reader.stopInventory();
                        updateElapsed();
                        UIHelper.showToast(activity, R.string.uhf_msg_inventory_open_fail);
                        AppContext.playSound(SoundUtils.SERROR);
                    }
                    break;
                case 0:
                    UHFTAGInfo uhftagInfo = activity.reader.inventorySingleTag();

                    if (uhftagInfo != null) {
                        addTag(this.formatTag(uhftagInfo.getTid(), uhftagInfo.getEPC()), uhftagInfo.getRssi());
                    } else {
                        UIHelper.showToast(activity, R.string.uhf_msg_inventory_fail);
                        AppContext.playSound(SoundUtils.SERROR);
                    }
                    break;
            }
        } else {
            Log.i("DeviceAPI_UHFReadTag", "[readTag] stop");
            stopInventory();
            updateElapsed();
        }
    }

    /**
     * Returns the EPC alone unless a TID is present; an empty TID, or an all-zero one of 16 or 24
     * digits, counts as absent. Example: TID "E200" and EPC "3000" give "TID:E200\nID:3000".
     */
    private String formatTag(String tid, String epc) {
        String s = epc;
        if (!TextUtils.isEmpty(tid) && !tid.equals("0000000000000000") && !tid.equals("000000000000000000000000")) {
            s = tidPrefix + tid + "\n" + epcPrefix + epc;
        }
        return s;
    }

    /**
     * Builds a fresh row map on each call. A new string is added to both lists and counted. A
     * repeat replaces its row with the old tagCount plus one only when activity.countRepeat is
     * set; otherwise the row and the counters stay as they were.
     */
    private void addTag(String tagInfo, String rssi) {

        if (!StringUtils.isNotEmpty(tagInfo)) {
            return;
        }

        int findStatus = this.findTagIndex(tagInfo);
        tagData = new HashMap<>();
        int tidIndex = tagInfo.indexOf(tidPrefix);
        // lastIndexOf is used because "TID:" itself contains "ID:", and indexOf would find the
        // copy inside the TID prefix. Example: "TID:AB\nID:CD" gives tidIndex 0, epcIndex 7 and
        // tagEpc "CD".
        int epcIndex = tagInfo.lastIndexOf(epcPrefix);
        if (tidIndex > -1 && epcIndex > -1) {
            tagData.put("tagEpc", tagInfo.substring(epcIndex + epcPrefix.length()));
            tagData.put("tagTid", tagInfo.substring(tidIndex + tidPrefix.length(), epcIndex));
        } else {
            tagData.put("tagEpc", tagInfo);
        }
        tagData.put("EpcTid", tagInfo);
        tagData.put("tagCount", String.valueOf(1));
        tagData.put("tagRssi", rssi);
        if (findStatus == -1) {
            activity.tagList.add(tagData);
            tagEpcs.add(tagInfo);
            // adapter.getCount() is read after the add, so this shows the number of distinct tags.
            countView.setText(String.valueOf(adapter.getCount()));
            readCount++;
            readCountView.setText(String.valueOf(readCount));
        } else if (activity.countRepeat) {
            int tagcount = Integer.parseInt(activity.tagList.get(findStatus).get("tagCount"), 10) + 1;
            tagData.put("tagCount", String.valueOf(tagcount));
            activity.tagList.set(findStatus, tagData);
            readCount++;
            readCountView.setText(String.valueOf(readCount));
        }
        adapter.notifyDataSetChanged();

        // Beeps on every read outside a loop, on every read when soundRepeat is set, and otherwise
        // only for a tag not seen before.
        if (!loopFlag || activity.soundRepeat || findStatus == -1) {
            AppContext.playSound(SoundUtils.BARCODE_BEEP);
        }
    }

    /**
     * Returns -1 for empty input, or else the index in tagEpcs, which is the same as the row index
     * in activity.tagList.
     */
    public int findTagIndex(String e) {
        if (TextUtils.isEmpty(e)) {
            return -1;
        }
        String tid = e;
        int index = indexOfTag(tagEpcs, tid);

        return index;
    }

    /**
     * Locks the mode, interval, Q and filter controls while a loop runs; stopInventory re-enables
     * them only after the reader confirms the stop.
     */
    private void setControlsEnabled(boolean enabled) {
        singleRadio.setEnabled(enabled);
        loopRadio.setEnabled(enabled);
        antiRadio.setEnabled(enabled);
        betweenEdit.setEnabled(enabled);
        qSpinner.setEnabled(enabled);
        filterCheckBox.setEnabled(enabled);
    }

    /**
     * Polls readTagFromBuffer without sleeping while loopFlag holds and sends each non-null tag to
     * tagHandler, so it never touches views itself. It exits at the first check after loopFlag
     * turns false.
     */
    class TagReaderThread extends Thread {
        @Override
        public void run() {

            while (loopFlag) {
                UHFTAGInfo data = activity.reader.readTagFromBuffer();
                if (data != null) {
                    Message msg = tagHandler.obtainMessage();
                    msg.obj = data;
                    tagHandler.sendMessage(msg);
                }
            }
        }
    }

    public class InventoryModeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Both optional rows are hidden first, so only the rows of the chosen mode end up
            // visible.
            qValueLayout.setVisibility(View.GONE);
            continuousLayout.setVisibility(View.GONE);
            if (checkedId == singleRadio.getId()) {
                inventoryMode = 0;
                qSpinner.setEnabled(false);
            } else if (checkedId == loopRadio.getId()) {
                inventoryMode = 1;
                qSpinner.setEnabled(false);
                continuousLayout.setVisibility(View.VISIBLE);
            } else {
                inventoryMode = 2;
                qSpinner.setEnabled(true);
                continuousLayout.setVisibility(View.VISIBLE);
                qValueLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public class QValueSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner items must be decimal strings within byte range, or Byte.valueOf throws
            // NumberFormatException.
            qValue = Byte.valueOf((String) qSpinner.getSelectedItem(), 10);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uhf_readtag_fragment, container, false);
        timeView = (TextView) view.findViewById(R.id.tvTime);
        clearButton = (Button) view.findViewById(R.id.BtClear);
        countView = (TextView) view.findViewById(R.id.tv_count);
        temperatureView = (TextView) view.findViewById(R.id.tvTemperature);
        readCountView = (TextView) view.findViewById(R.id.tv_countRead);
        modeGroup = (RadioGroup) view.findViewById(R.id.RgInventory);
        singleRadio = (RadioButton) view.findViewById(R.id.RbInventorySingle);
        loopRadio = (RadioButton) view.findViewById(R.id.RbInventoryLoop);
        antiRadio = (RadioButton) view.findViewById(R.id.RbInventoryAnti);
        qSpinner = (Spinner) view.findViewById(R.id.SpinnerQ);
        inventoryButton = (Button) view.findViewById(R.id.BtInventory);
        tagList = (ListView) view.findViewById(R.id.LvTags);

        clearButton.setOnClickListener(new ClearClickListener());
        modeGroup.setOnCheckedChangeListener(new InventoryModeListener());
        inventoryButton.setOnClickListener(new InventoryClickListener());

        betweenEdit = (EditText) view.findViewById(R.id.et_between);
        continuousLayout = (LinearLayout) view.findViewById(R.id.llContinuous);

        // Q stays disabled until the third mode is chosen.
        qSpinner.setEnabled(false);
        qSpinner.setOnItemSelectedListener(new QValueSelectedListener());
        qValueLayout = (LinearLayout) view.findViewById(R.id.llQValue);

        initFilter(view);

        return view;
    }

    private String tidPrefix = "TID:";
    /**
     * formatTag writes these prefixes and addTag parses them back; epcPrefix is a suffix of
     * tidPrefix, which is why addTag finds it with lastIndexOf.
     */
    private String epcPrefix = "ID:";

    private void updateElapsed() {
        // Shows milliseconds, not seconds, since inventoryStartTime, which is reset on each loop
        // start.
        timeView.setText(String.valueOf(System.currentTimeMillis() - inventoryStartTime));
    }



    public class InventoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Only a start can be blocked. When battery monitoring applies, voltageDetection is on
            // (default true) and nothing is scanning, a start is refused if scanning is not
            // allowed or lastVoltage is below maxVoltage. A running scan can always be stopped.
            if (activity.needsBatteryMonitor()) {
                boolean doCheckVoltage = AppConfig.getInstance(getContext()).getBoolean("voltageDetection", true);
                if (!activity.scanning && doCheckVoltage) {
                    if (!activity.scanAllowed || activity.lastVoltage < activity.maxVoltage) {
                        AppContext.playSound(SoundUtils.SERROR);
                        Toast.makeText(activity, activity.getString(R.string.title_voltageLack), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            Log.i("DeviceAPI_UHFReadTag", "[BtInventoryClickListener] onClick");

            toggleInventory(true);
        }
    }

    /**
     * 停止标签盘点
     *
     */
    private void stopInventory() {
        // Returns early when called before onActivityCreated has set activity, for example from
        // setUserVisibleHint.
        if (activity == null) {
            return;
        }
        Log.i("DeviceAPI_UHFReadTag", "[stopInventory] loopFlag = " + loopFlag);
        activity.scanning = false;
        // Acts only while a loop runs. Below Android M the reader thread is told to stop and given
        // 50 ms to leave before the reader is stopped; from M on the thread keeps draining the
        // buffer until the stop succeeds. If the stop fails, the button and controls stay in the
        // running state, and on M and later loopFlag stays true.
        if (loopFlag) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                loopFlag = false;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (activity.reader.stopInventory()) {
                inventoryButton.setText(activity.getString(R.string.btInventory));
                setControlsEnabled(true);
                loopFlag = false;
            } else {
                UIHelper.showToast(activity, R.string.uhf_msg_inventory_stop_fail);
            }
        }
    }

    public class ClearClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clearTags();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed first so that the activity no longer calls into this fragment
        // after its views are gone. loopFlag is cleared even if the reader refused to stop, which
        // ends the reader thread.
        activity.setStopListener(null);
        stopInventory();
        loopFlag = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page ends any loop the same way destroying the view does.
        if (!isVisibleToUser) {
            stopInventory();
            loopFlag = false;
        }
    }
}

/*
 * Shows the contents of the NFC tag carried by the host activity's intent as a stack of record
 * views. handleIntent turns the intent into NDEF messages. These are either the messages the
 * intent carries or one synthesized record describing the raw tag. showTags parses each message
 * and hands the record views to handler, which builds them into the result layout on the main
 * thread. onResume handles the intent once. Start launches a thread that re-handles the activity's
 * current intent every 400 ms until Stop or view destruction clears the shared volatile scanning
 * flag.
 */
package com.rscja.ht.ui.keylayout;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.rscja.ht.R;
import com.rscja.ht.nfc.NdefParser;
import com.rscja.ht.nfc.RecordView;
import com.rscja.ht.ui.NFCActivity;

import java.util.List;

public class NfcReaderFragment extends BaseFragment implements View.OnClickListener {

	private NFCActivity activity;
	@ViewInject(R.id.btnStart)
	private Button startButton;
	@ViewInject(R.id.btnStop)
	private Button stopButton;
	@ViewInject(R.id.llResult)
	private LinearLayout resultLayout;
	/**
	 * Written by the click handler and onDestroyView on the main thread and read by the poll
	 * thread; it also decides whether new results replace or add to the list.
	 */
	private volatile boolean scanning;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the RecordView list posted by showTags.
			List<RecordView> recordViews = (List<RecordView>) msg.obj;
			int recordCount = recordViews.size();
			// Outside a scan each message replaces what is shown; during a scan results pile up,
			// so a tag that stays in the intent adds its records again on every 400 ms poll.
			if (!scanning) {
				resultLayout.removeAllViews();
			}
			for (int i = 0; i < recordCount; i++) {
				RecordView recordView = recordViews.get(i);
				View view = recordView.createView(activity,
						LayoutInflater.from(activity), resultLayout, i);
				// Inserting at index 0 reverses order: records 0, 1, 2 end up shown as 2, 1, 0,
				// and each newer message sits above older ones.
				resultLayout.addView(view, 0); // last on top
			}
		}

	};

	/**
	 * Builds the readable text used as payload when a tag carries no NDEF messages: hex ID,
	 * technology names, and for Mifare Classic or Ultralight their type and layout.
	 */
	private String buildTagInfo(Parcelable parcelable) {
		StringBuilder result = new StringBuilder();

		Tag tag = (Tag) parcelable;

		byte[] tagId = tag.getId();
		result.append("Tag ID (hex): ").append(activity.bytesToHex(tagId))
				.append("\n");
		result.append("Technologies: ");
		String[] techList = tag.getTechList();
		for (String s : techList) {
			// Strips the package prefix, so android.nfc.tech.NfcA becomes NfcA.
			result.append(s.substring("android.nfc.tech.".length())).append(
					", ");
		}
		// Removes the trailing comma and space left after the last technology name.
		result.delete(result.length() - 2, result.length());

		for (String tech : tag.getTechList()) {
			if (tech.equals(MifareClassic.class.getName())) {
				result.append('\n');
				String type = "Unknown";

				MifareClassic mifareTag = MifareClassic.get(tag);

				// Types other than the listed constants keep the label Unknown.
				switch (mifareTag.getType()) {
				case MifareClassic.TYPE_CLASSIC:
					type = "Classic";
					break;
				case MifareClassic.TYPE_PLUS:
					type = "Plus";
					break;
				case MifareClassic.TYPE_PRO:
					type = "Pro";
					break;
				}
				result.append("Mifare Classic type: ");
				result.append(type);
				result.append('\n');

				result.append("Mifare size: ");
				result.append(mifareTag.getSize() + " bytes");
				result.append('\n');

				result.append("Mifare sectors: ");
				result.append(mifareTag.getSectorCount());
				result.append('\n');

				result.append("Mifare blocks: ");
				result.append(mifareTag.getBlockCount());
			}

			if (tech.equals(MifareUltralight.class.getName())) {
				result.append('\n');
				MifareUltralight mifareUlTag = MifareUltralight.get(tag);
				String type = "Unknown";
				switch (mifareUlTag.getType()) {
				case MifareUltralight.TYPE_ULTRALIGHT:
					type = "Ultralight";
					break;
				case MifareUltralight.TYPE_ULTRALIGHT_C:
					type = "Ultralight C";
					break;
				}
				result.append("Mifare Ultralight type: ");
				result.append(type);
			}
		}

		return result.toString();
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Log.i("NFCReaderFragment", "------action-------" + action);
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

			Parcelable[] rawMsgs = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			NdefMessage[] msgs;
			// NDEF-formatted tags deliver their messages in this extra; each one is cast and shown
			// as it is.
			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			} else {
				// Unknown tag type
				byte[] empty = new byte[] {};
				byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
				Parcelable tag = intent
						.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// Without NDEF data, one TNF_UNKNOWN record is built with the tag ID as record ID
				// and the buildTagInfo text as payload, so both cases go through the same parser
				// and display path.
				byte[] payload = buildTagInfo(tag).getBytes();
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN,
						empty, id, payload);
				NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
				msgs = new NdefMessage[] { msg };
			}

			showTags(msgs);
		}
	}

	/**
	 * Called both from the main thread in onResume and from the poll thread, so it only posts to
	 * handler and adds nothing to the layout itself; null or empty input posts nothing.
	 */
	void showTags(NdefMessage[] msgs) {
		if (msgs == null || msgs.length == 0)
			return;

		Log.i("NFCReaderFragment", "buildTagViews()");

		for (NdefMessage msg : msgs) {
			List<RecordView> recordViews = NdefParser.parseMessage(msg);
			Message message = handler.obtainMessage(1, recordViews);
			handler.sendMessage(message);
		}
	}

	private void bindButtons(View view) {
		startButton = (Button) view.findViewById(R.id.btnStart);
		startButton.setOnClickListener(this);

		stopButton = (Button) view.findViewById(R.id.btnStop);
		stopButton.setOnClickListener(this);
	}

	/**
	 * The poll thread keeps reading activity.getIntent(), so it shows whatever tag intent the
	 * activity holds at that moment and repeats it until that intent changes.
	 */
	private void startScanning() {
		try {
			Thread readThread = new Thread() {
				@Override
				public void run() {
					while (scanning) {
						Intent intent = activity.getIntent();
						handleIntent(intent);
						try {
							// Interruption is only logged; the loop ends only when scanning
							// becomes false.
							sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			};
			readThread.start();
		} catch (Exception e) {
			Log.e("NFCReaderFragment", "" + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("NFCReaderFragment", "------onResume-------");
		// Shows the current tag once, clearing earlier results unless a scan is running.
		Intent intent = activity.getIntent();
		handleIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The poll thread exits at its next loop check once the views are gone.
		scanning = false;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nfcreader, container,
				false);
		com.lidroid.xutils.ViewUtils.inject(this, view);
		bindButtons(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = (NFCActivity) getActivity();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStart:
			// Guards against starting a second poll thread while one is already running.
			if (scanning) {
				return;
			}
			scanning = true;
			startScanning();
			break;
		case R.id.btnStop:
			// The running thread sees this at its next loop check, at most about 400 ms later, and
			// ends.
			scanning = false;
			break;
		default:
			break;
		}
	}
}

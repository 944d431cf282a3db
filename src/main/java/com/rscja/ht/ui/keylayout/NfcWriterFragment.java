/*
 * Writes the text typed by the user to an NFC tag as a single text/plain MIME record. The write
 * button checks for input, sets the writing flag and flips to the next page. The public
 * onTagDiscovered then takes the tag from the activity's current intent, and writes only while
 * that flag is set. writeTag connects through the Ndef technology, checks writability and
 * capacity, writes, and reports each outcome with a toast. Cancel clears the flag and flips back.
 */
package com.rscja.ht.ui.keylayout;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.rscja.ht.R;
import com.rscja.ht.UIHelper;
import com.rscja.ht.ui.NFCActivity;

import java.nio.charset.Charset;

public class NfcWriterFragment extends BaseFragment {

	private NFCActivity activity;
	@ViewInject(R.id.etData)
	private EditText dataEdit;
	@ViewInject(R.id.vfMain)
	private ViewFlipper flipper;
	@ViewInject(R.id.ivWrite)
	private ImageView writeIcon;
	/**
	 * The payload is the trimmed text in UTF-8, the record type is the MIME string's UTF-8 bytes,
	 * and the record ID is empty.
	 */
	private NdefMessage buildMessage() {
		String data = dataEdit.getText().toString().trim();
		byte[] mimeBytes = "text/plain".getBytes(Charset
				.forName("UTF-8"));
		byte[] textBytes = data.getBytes(Charset.forName("UTF-8"));
		byte[] id = new byte[0];
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				mimeBytes, id, textBytes);
		NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
		return msg;
	}

	private boolean writing = false;

	@OnClick(R.id.btnWrite)
	private void onClick_btnWrite(View v) {
		// Checks the untrimmed text, so input of only spaces passes and buildMessage then writes
		// an empty payload.
		if (TextUtils.isEmpty(dataEdit.getText().toString())) {
			UIHelper.showToastMessage(activity,
					activity.getString(R.string.uhf_msg_write_must_not_null));
			dataEdit.requestFocus();
			return;
		}

		// writing must be set before a tag arrives; onTagDiscovered ignores tags otherwise.
		writing = true;
		dataEdit.clearFocus();
		flipper.showNext();
	}

	@OnClick(R.id.btnCancel)
	private void onClick_btnCancel(View v){
		writing = false;
		flipper.showPrevious();
	}
	
	/**
	 * Returns true only after a successful write; every failure shows a toast and returns false,
	 * and exceptions from connect or write are caught here.
	 */
	boolean writeTag(NdefMessage message, Tag tag) {
		// Compared against getMaxSize; a 140-byte message fails on a tag reporting 137 bytes.
		int size = message.toByteArray().length;

		Ndef ndef = null;
		try {
			ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();

				if (!ndef.isWritable()) {
					Toast.makeText(activity, R.string.nfc_msg_read_only,
							Toast.LENGTH_SHORT).show();
					return false;
				}

				if (ndef.getMaxSize() < size) {
					Toast.makeText(activity, R.string.nfc_msg_too_long,
							Toast.LENGTH_SHORT).show();
					return false;
				}

				ndef.writeNdefMessage(message);
				Toast.makeText(activity, R.string.nfc_msg_write_succ,
						Toast.LENGTH_SHORT).show();
				
				// The success icon is shown, then hidden again 500 ms later by the posted
				// runnable.
				writeIcon.setVisibility(View.GONE);
				writeIcon.setVisibility(View.VISIBLE);
				writeIcon.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						writeIcon.setVisibility(View.GONE);
					}
				}, 500);
				return true;
			} else {
				Toast.makeText(activity, R.string.nfc_msg_not_support_ndef,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.nfc_msg_write_exception,
					Toast.LENGTH_SHORT).show();
		} finally {
			// The finally block closes the connection on every path after Ndef.get succeeds,
			// including the early read-only and too-long returns.
			if (ndef != null) {
				try {
					ndef.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	public void onTagDiscovered() {
		// Without the flag a tag is ignored; the flag stays set after a write, so later tags are
		// written too until Cancel.
		if (this.writing) {
			Intent intent = this.activity.getIntent();
			String action = intent.getAction();
			// see whether this was an NFC discovery intent.
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				NdefMessage message = this.buildMessage();
				this.writeTag(message, tag);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nfcwriter, container,
				false);
		com.lidroid.xutils.ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (NFCActivity) getActivity();
		
		flipper.setInAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.slide_in_left));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(activity,
				android.R.anim.slide_out_right));
		// A newly attached view starts with writing off, so no tag is written before the write
		// button is pressed.
		writing = false;
	}

}

package com.rscja.ht.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.rscja.ht.AppContext;
import com.rscja.ht.R;
import com.rscja.ht.ui.keylayout.NfcBlockReaderFragment;
import com.rscja.ht.ui.keylayout.NfcReaderFragment;
import com.rscja.ht.ui.keylayout.NfcWriterFragment;
import com.rscja.utility.HexUtils;

/**
 * NFC tag reader, writer and block reader. While in front it receives discovered tags through
 * foreground dispatch; the current intent carries the tag the pages read.
 */
public class NFCActivity extends TabPagerActivity {

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private NfcWriterFragment writerPage;

	@Override
	protected void onSetup() {
		writerPage = new NfcWriterFragment();
		pages.add(new NfcReaderFragment());
		pages.add(writerPage);
		pages.add(new NfcBlockReaderFragment());

		titles.add(getString(R.string.nfc_tab_read));
		titles.add(getString(R.string.nfc_tab_write));
		titles.add(getString(R.string.nfc_tab_block));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc);

		onSetup();
		initPager();
		initTabs();

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	/**
	 * A newly discovered tag becomes the current intent; the writer writes it when armed, the
	 * reading pages read it on resume.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		writerPage.onTagDiscovered();
	}

	public String bytesToHex(byte[] data) {
		return HexUtils.bytesToHexString(data);
	}

	public void playFeedback(int id) {
		AppContext.playSound(id);
	}
}

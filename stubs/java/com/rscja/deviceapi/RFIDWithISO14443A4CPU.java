package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.utility.HexUtils;

import java.security.SecureRandom;

/**
 * Stand-in for the handheld's ISO14443A-4 (CPU card) reader of the device SDK (native side), not
 * the real thing. It talks to the card that {@link RFIDWithISO14443A#request()} activated, while
 * that card is still in the simulated field. Plain rules:
 * <ul>
 * <li>rats(): the card answers when it speaks ISO14443-4 (any type except the MIFARE memory
 * cards, e.g. Mifare_One_S50); the ATS is "0205" (TL 02, T0 05: no interface bytes, FSCI 5).</li>
 * <li>sendCommand(apdu), after rats(): see {@link #answerApdu(String)}.</li>
 * </ul>
 */
public class RFIDWithISO14443A4CPU {
	private static RFIDWithISO14443A4CPU single = null;
	private static final SecureRandom random = new SecureRandom();

	/** the card that answered rats(), or null */
	private SimpleRFIDEntity card;

	public static synchronized RFIDWithISO14443A4CPU getInstance() {
		if (single == null) {
			single = new RFIDWithISO14443A4CPU();
		}
		return single;
	}

	protected RFIDWithISO14443A4CPU() {
	}

	/**
	 * @return the ATS as hex, null when no ISO14443-4 card is activated
	 */
	public synchronized String rats() {
		card = RFIDWithISO14443A.getInstance().activeCard();
		if (card == null || !RFIDWithISO14443A.speaksIso4(card)) {
			card = null;
			return null;
		}
		return "0205";
	}

	/**
	 * @param cmd APDU hex, e.g. 0084000008
	 * @return the response hex (data + status word), null when no card answers
	 */
	public synchronized String sendCommand(String cmd) {
		if (card == null || RFIDWithISO14443A.getInstance().activeCard() != card)
			return null;
		if (!HexUtils.isHexNumber(cmd) || cmd.length() % 2 != 0)
			return null;
		return answerApdu(cmd);
	}

	/**
	 * How the simulated cards (CPU card, PSAM) answer an APDU CLA INS P1 P2 [Lc data] [Le]:
	 * shorter than 4 bytes or Lc not matching: 6700; GET CHALLENGE (INS 84): Le random bytes
	 * (Le 00 = 8) + 9000; any other command: its data field + 9000.
	 */
	static String answerApdu(String apduHex) {
		byte[] b = HexUtils.hexStringToBytes(apduHex);
		if (b == null || b.length < 4 || apduHex.length() % 2 != 0)
			return "6700";
		byte[] data = new byte[0];
		int le = 0;
		if (b.length == 5) {
			le = b[4] & 0xFF;
		} else if (b.length > 5) {
			int lc = b[4] & 0xFF;
			if (b.length != 5 + lc && b.length != 6 + lc)
				return "6700";
			data = new byte[lc];
			System.arraycopy(b, 5, data, 0, lc);
			if (b.length == 6 + lc)
				le = b[5 + lc] & 0xFF;
		}
		if ((b[1] & 0xFF) == 0x84) {
			byte[] challenge = new byte[le == 0 ? 8 : le];
			random.nextBytes(challenge);
			return HexUtils.bytesToHexString(challenge) + "9000";
		}
		return HexUtils.bytesToHexString(data) + "9000";
	}
}

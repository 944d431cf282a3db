package com.rscja.deviceapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the handheld's thermal printer of the device SDK (native side), not the real
 * thing. The paper is 384 dots wide (48 columns of 8 dots). Each printed picture is kept as a
 * 1-bit PBM file (P1: "1" = black dot), print_N.pbm, in the folder given by the system property
 * {@code printer.out} (default: external storage /printer), with the settings in force on a
 * comment line. Plain rules: the left and right margins (in columns) stay blank; a picture wider
 * than the space left is scaled down to fit; a pixel prints black when its luminance is below
 * 28 * grayLevel + 16, so higher levels print darker; transparent pixels are paper.
 */
public class Printer extends Device {
	public static final int DOTS = 384;

	private static Printer single = null;

	private int grayLevel = 1;
	private int speed;
	private boolean italic, frame, bold, doubleWidth, doubleHigh, backWhite, underline;
	private int rowSpacing;
	private int leftMargin;
	private int rightMargin;

	public static synchronized Printer getInstance() {
		if (single == null) {
			single = new Printer();
		}
		return single;
	}

	protected Printer() {
	}

	public synchronized boolean init() {
		setPowerOn(true);
		return true;
	}

	public synchronized boolean free() {
		setPowerOn(false);
		return true;
	}

	public synchronized void setPrintGrayLevel(int level) {
		grayLevel = level;
	}

	public synchronized void setPrintSpeed(int speed) {
		this.speed = speed;
	}

	public synchronized void setPrintCharacterStyle(boolean italic, boolean frame, boolean bold,
			boolean doubleWidth, boolean doubleHigh, boolean backWhite, boolean underline) {
		this.italic = italic;
		this.frame = frame;
		this.bold = bold;
		this.doubleWidth = doubleWidth;
		this.doubleHigh = doubleHigh;
		this.backWhite = backWhite;
		this.underline = underline;
	}

	public synchronized void setPrintRowSpacing(int rowSpacing) {
		this.rowSpacing = rowSpacing;
	}

	public synchronized void setPrintLeftMargin(int margin) {
		leftMargin = margin;
	}

	public synchronized void setPrintRightMargin(int margin) {
		rightMargin = margin;
	}

	/** Prints the picture with the given heat (concentration); false when the printer is off. */
	public synchronized boolean printBitmap(Bitmap bitmap, int concentration) {
		if (!isPowerOn() || bitmap == null) {
			return false;
		}
		int left = leftMargin * 8;
		int space = DOTS - left - rightMargin * 8;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int outW = Math.min(w, space);
		int outH = w > space ? h * space / w : h;
		int threshold = 28 * grayLevel + 16;
		String dir = System.getProperty("printer.out");
		File folder = dir == null || dir.isEmpty()
				? new File(Environment.getExternalStorageDirectory(), "printer") : new File(dir);
		folder.mkdirs();
		String[] old = folder.list();
		File out = new File(folder, "print_" + ((old == null ? 0 : old.length) + 1) + ".pbm");
		try {
			Writer writer = new FileWriter(out);
			try {
				writer.write("P1\n# gray=" + grayLevel + " speed=" + speed + " concentration=" + concentration
						+ " left=" + leftMargin + " right=" + rightMargin + " rowSpacing=" + rowSpacing
						+ " italic=" + italic + " frame=" + frame + " bold=" + bold + " doubleWidth=" + doubleWidth
						+ " doubleHigh=" + doubleHigh + " backWhite=" + backWhite + " underline=" + underline + "\n");
				writer.write(DOTS + " " + outH + "\n");
				StringBuilder row = new StringBuilder();
				for (int y = 0; y < outH; y++) {
					row.setLength(0);
					for (int x = 0; x < DOTS; x++) {
						boolean black = false;
						if (x >= left && x < left + outW) {
							int c = bitmap.getPixel((x - left) * w / outW, y * h / outH);
							int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
							black = Color.alpha(c) >= 128 && lum < threshold;
						}
						row.append(black ? '1' : '0');
					}
					writer.write(row.append('\n').toString());
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}

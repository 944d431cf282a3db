package com.cognaxon;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the fingerprint image library of the handheld's SDK (WSQ decoder), not the real
 * thing. It does not decode WSQ; it reads the plain image file the simulated fingerprint module
 * saves under the .wsq name:
 * <pre>
 *   int32 width  (big-endian)
 *   int32 height (big-endian)
 *   width*height bytes of gray, one per pixel, rows from the top, 0 = black
 * </pre>
 * (exactly what java.io.DataOutputStream writes with writeInt(w), writeInt(h), write(gray)).
 */
public class WSQlib {

	/**
	 * @param size receives {width, height}; both stay 0 when the file is missing or not that format
	 * @return the pixels as opaque ARGB (gray in R, G and B), an empty array on failure
	 */
	public int[] ReadImageFromFile(int[] size, String path) {
		size[0] = 0;
		size[1] = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			int width = in.readInt();
			int height = in.readInt();
			if (width < 1 || height < 1 || (long) width * height > 16L * 1024 * 1024)
				return new int[0];
			byte[] gray = new byte[width * height];
			in.readFully(gray);
			int[] pixels = new int[gray.length];
			for (int i = 0; i < gray.length; i++) {
				int g = gray[i] & 0xFF;
				pixels[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
			}
			size[0] = width;
			size[1] = height;
			return pixels;
		} catch (IOException e) {
			return new int[0];
		}
	}
}

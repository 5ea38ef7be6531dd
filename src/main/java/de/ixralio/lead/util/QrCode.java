/*
 * Renders text as a QR code bitmap by copying the encoder's bit matrix into a pixel array.
 */
package de.ixralio.lead.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCode {

	/**
	 * Draws the text as a black on white QR code of 512 x 512 pixels. Null when no code can be
	 * made, e.g. for empty text.
	 */
	public static Bitmap getQRCode(String text) {
		try {
			// The size is read back from the matrix rather than assumed to be 512.
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			// The array is row-major: pixel (x, y) is at y * width + x, e.g. (3, 2) is at 1027 for
			// width 512.
			int[] pixels = new int[width * height];

			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}

			// RGB_565 has no alpha and uses two bytes per pixel, which is enough for black and
			// white.
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
		} catch(Exception e) {
			// Any failure, in encoding or in creating the bitmap, gives null, so callers must
			// check the result.
			return null;
		}
	}
}

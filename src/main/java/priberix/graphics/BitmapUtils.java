/*
 * Compresses a bitmap in the given format and quality into a byte array held wholly in memory.
 */
package priberix.graphics;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	public static byte[] generateBitstream(Bitmap bitmap, Bitmap.CompressFormat format,
			int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return out.toByteArray();
	}
}

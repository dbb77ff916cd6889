/*
 * File helpers: write a string or bytes to a named file after creating its folders, test for a
 * file, and read a whole stream or asset as UTF-8 text.
 */
package priberix.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public static void writeStringToFile(String text, String dir, String name)
			throws IOException {
		// Strings are always written as UTF-8, matching readString.
		writeBytesToFile(text.getBytes("UTF-8"), dir, name);
	}

	public static void writeBytesToFile(byte[] data, String dir, String name)
			throws IOException {
		File folder = new File(dir);
		// The result is ignored; if the folder still cannot be made, the FileOutputStream below
		// throws.
		folder.mkdirs();
		// An existing file of that name is overwritten, not appended to.
		OutputStream out = new FileOutputStream(new File(folder, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static boolean isFileExists(String dir, String name) {
		return new File(dir, name).exists();
	}

	/**
	 * Reads the stream to its end into memory and closes it in every case, even when a read
	 * throws.
	 */
	public static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Loops until read reports no more bytes, copying only the n bytes actually read each
			// time.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * An asset's text, read as UTF-8.
	 */
	public static String getStringFromAsset(Context context, String name)
			throws IOException {
		return readString(context.getAssets().open(name));
	}
}

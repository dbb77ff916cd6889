/*
 * Stores and shows images by file name in an "images" folder under the app's internal files
 * folder. Instances check for a file there and decode it into an ImageView, while the static
 * saveLocalBitmap writes raw bytes to the same folder without needing an instance.
 */
package priberix.net;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import priberix.io.FileUtils;

/**
 * Images kept by name in the app's "images" folder.
 */
public class AsyncImageLoader2 {
	private final File dir;

	public AsyncImageLoader2(Context context) {
		dir = getDir(context);
	}

	private static File getDir(Context context) {
		return new File(context.getFilesDir(), "images");
	}

	public void init() {
		// Creating the folder ahead is not needed for saving, since writeBytesToFile also makes
		// it.
		dir.mkdirs();
	}

	public boolean isLocalImageExists(String name) {
		return FileUtils.isFileExists(dir.getPath(), name);
	}

	public void loadLocalImage(String name, ImageView view) {
		// decodeFile yields null for a missing or undecodable file, which leaves the view with no
		// image.
		view.setImageBitmap(BitmapFactory.decodeFile(new File(dir, name).getPath()));
	}

	public static void saveLocalBitmap(Context context, String name, byte[] data)
			throws IOException {
		FileUtils.writeBytesToFile(data, getDir(context).getPath(), name);
	}
}

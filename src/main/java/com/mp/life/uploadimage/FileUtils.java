/*
 * Manages a staging folder on external storage: saveBitmap writes a JPEG there, creating the
 * folder first, and deleteDir removes the files inside it.
 */
package com.mp.life.uploadimage;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前图片的暂存目录
 */
public class FileUtils {

	/**
	 * Built once when the class loads, from the external storage root.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory()
			+ "/momditu/upload/";

	/**
	 * 以 JPEG 保存到 SDPATH + name + ".JPEG"
	 */
	public static void saveBitmap(Bitmap bm, String name) {
		File dir = new File(SDPATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			// Saved at quality 90. Write errors are only printed, so the caller is not told
			// whether the file exists.
			FileOutputStream out = new FileOutputStream(SDPATH + name + ".JPEG");
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空暂存目录
	 */
	public static void deleteDir() {
		File dir = new File(SDPATH);
		File[] files = dir.listFiles();
		// A missing folder gives null here and nothing is done.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only plain files are removed; subfolders and the folder itself remain.
			if (file.isFile()) {
				file.delete();
			}
		}
	}
}

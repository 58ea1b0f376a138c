/*
 * Stores downloaded image bytes as files in the cache folder on external storage, named by the MD5
 * of their URL, and reads them back as Bitmaps. saveImage writes only when storage is mounted and
 * removes partial files. getImage deletes files that no longer decode, and contains lets
 * ImageLoader decide whether its memory copy is still backed by a file.
 */
package com.mp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片的文件缓存,放在SD卡的缓存文件夹(CommonUtil.cache_folderPath)里,
 * 文件名是图片地址的MD5
 */
public class ImageFileCache {

	/**
	 * 从缓存中取图片,没有时返回null
	 */
	public Bitmap getImage(String url) {
		File file = new File(getDirectory(), convertUrlToFileName(url));
		if (!file.exists()) {
			return null;
		}
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
		if (bmp == null) {
			// Removing an undecodable file makes contains false, so the next load downloads the
			// image again.
			file.delete();
		}
		return bmp;
	}

	/**
	 * 将下载的图片数据存入文件缓存
	 */
	public void saveImage(String url, byte[] data) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		File dir = new File(getDirectory());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, convertUrlToFileName(url));
		FileOutputStream out = null;
		boolean saved = false;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
			out.close();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failed write closes the stream and deletes the partial file, so a truncated image
			// is not left in the cache.
			if (!saved && out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
				file.delete();
			}
		}
	}

	/**
	 * 文件缓存里是否还有这张图片;SD卡不可用时不存文件,总算有
	 */
	public boolean contains(String url) {
		// True when storage is not mounted, so ImageLoader keeps using its memory copy instead of
		// downloading again.
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| new File(getDirectory(), convertUrlToFileName(url)).exists();
	}

	/**
	 * 图片地址转为缓存文件名
	 */
	public String convertUrlToFileName(String url) {
		return CommonUtil.md5(url);
	}

	private String getDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + CommonUtil.cache_folderPath;
	}
}

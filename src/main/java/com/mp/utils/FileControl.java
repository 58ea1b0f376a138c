/*
 * Helpers for the image cache folder on external storage: creating it, measuring a file or folder,
 * and emptying it. getSize walks the tree recursively, and formatFileSize turns the byte total
 * into text with a binary unit.
 */
package com.mp.utils;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存文件夹的创建、大小和清理
 */
public class FileControl {

	/**
	 * 在SD卡上创建图片缓存文件夹
	 */
	public void createFolder() {
		File folder = new File(Environment.getExternalStorageDirectory().getPath()
				+ CommonUtil.cache_folderPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * 文件或文件夹的大小,带单位(B、KB、MB、GB),空的时候是"0B"
	 */
	public String getAutoFileOrFilesSize(String filePath) {
		long size = getSize(new File(filePath));
		return formatFileSize(size);
	}

	/**
	 * 删除文件夹里的所有文件(文件夹本身保留)
	 */
	public void deleteAllFiles(String path) {
		File root = new File(path);
		File[] files = root.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Subfolders are emptied first because File.delete fails on a directory that still
				// has entries.
				deleteAllFiles(f.getPath());
			}
			f.delete();
		}
	}

	private long getSize(File file) {
		if (!file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null for a folder it cannot read, which then counts as 0.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	private String formatFileSize(long size) {
		if (size == 0) {
			return "0B";
		}
		// Two decimals in each unit: 1536 bytes gives "1.50KB" and 1048576 gives "1.00MB"; below
		// 1024 the raw count is used, e.g. "512B".
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			return df.format((double) size / 1048576) + "MB";
		} else {
			return df.format((double) size / 1073741824) + "GB";
		}
	}
}

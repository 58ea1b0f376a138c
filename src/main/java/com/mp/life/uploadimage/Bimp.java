/*
 * Static, process-wide holders for images waiting to be uploaded, plus a helper that decodes a
 * file at reduced size. The picker appends chosen paths to drr. Because the lists are static, any
 * code that fills or clears them changes the state every other user sees.
 */
package com.mp.life.uploadimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 待上传的图片：drr 为选中的图片路径，bmp 为已解码的图片，max 为已解码的张数
 */
public class Bimp {
	// 解码后图片的最大边长
	private static final int MAX_SIZE = 1000;

	public static int max = 0;
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static List<String> drr = new ArrayList<String>();

	/**
	 * 按比例缩小解码图片，长边不超过 MAX_SIZE；无法解码时返回 null
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size until both sides fit. For example, 3000x2000 tries 1 and 2,
		// stops at 4, and decodes to about 750x500.
		while (options.outWidth / sampleSize > MAX_SIZE
				|| options.outHeight / sampleSize > MAX_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}

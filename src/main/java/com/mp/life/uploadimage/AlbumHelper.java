/*
 * Reads every image row from the external media store, newest modified first, and groups the rows
 * into buckets by bucket id. A LinkedHashMap keeps the buckets in the order their first row
 * appears, so the list starts with the bucket holding the most recently modified image and each
 * bucket's images stay newest first.
 */
package com.mp.life.uploadimage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从系统媒体库读取相册：按相册（bucket）分组的图片
 */
public class AlbumHelper {

	public static List<ImageBucket> getImagesBucketList(ContentResolver cr) {
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { Media._ID, Media.BUCKET_ID,
				Media.BUCKET_DISPLAY_NAME, Media.DATA };
		Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, columns, null, null,
				Media.DATE_MODIFIED + " DESC");
		// A null cursor gives an empty list.
		if (cur != null) {
			int idIndex = cur.getColumnIndex(Media._ID);
			int bucketIdIndex = cur.getColumnIndex(Media.BUCKET_ID);
			int bucketNameIndex = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int dataIndex = cur.getColumnIndex(Media.DATA);
			while (cur.moveToNext()) {
				String bucketId = cur.getString(bucketIdIndex);
				ImageBucket bucket = buckets.get(bucketId);
				// A bucket's name is taken from its first row; count is raised once per row, so it
				// always equals the size of imageList.
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(bucketNameIndex);
					bucket.imageList = new ArrayList<ImageItem>();
					buckets.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(idIndex);
				item.imagePath = cur.getString(dataIndex);
				bucket.imageList.add(item);
				bucket.count++;
			}
			cur.close();
		}
		// Copies the map values into a new list, keeping the bucket order.
		return new ArrayList<ImageBucket>(buckets.values());
	}
}

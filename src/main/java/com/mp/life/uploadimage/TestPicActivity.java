/*
 * Picks images from the device gallery in two screens within one activity, switched by calling
 * setContentView again: first a grid of albums from AlbumHelper, then a grid of one album's
 * images. Selected paths are kept in the order chosen and capped so that the existing Bimp.drr
 * entries plus the new picks never exceed the application's upload limit. The picks are appended
 * to Bimp.drr when the done button is pressed. Thumbnails are decoded on a thread pool and cached
 * by path, and each image view is tagged with its path so a late result is not shown in a recycled
 * view.
 */
package com.mp.life.uploadimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选择图片：先列出相册，再列出一个相册中的图片；
 * 选中的图片路径在“完成”时追加到 Bimp.drr，总数不超过 MyApplication 的可上传张数
 */
public class TestPicActivity extends Activity {
	// 所有相册
	private List<ImageBucket> dataList;
	// 正在浏览的相册，为 null 时显示相册列表
	private ImageBucket bucket;
	// 按选中先后保存的图片路径
	private List<String> selectedPaths = new ArrayList<String>();
	// 完成按钮
	private Button bt;
	// 缩略图边长
	private int thumbSize;
	// 缩略图缓存
	private LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(
			4 * 1024 * 1024) {
		// Measures entries in bitmap bytes, so the 4 MB limit caps memory rather than the number
		// of thumbnails.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Converts 120 dp to pixels; for example, a density of 2 gives 240 px.
		thumbSize = (int) (120 * getResources().getDisplayMetrics().density);
		dataList = AlbumHelper.getImagesBucketList(getContentResolver());
		showBuckets();
	}

	/**
	 * 相册列表
	 */
	private void showBuckets() {
		// A null bucket marks the album screen, which onBackPressed uses to decide between going
		// up and leaving.
		bucket = null;
		setContentView(R.layout.activity_image_bucket);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new BucketAdapter());
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions match dataList because BucketAdapter lists it in the same order.
				showImages(dataList.get(position));
			}
		});
		findViewById(R.id.testpic_cancle).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * 一个相册中的图片
	 */
	private void showImages(ImageBucket imageBucket) {
		bucket = imageBucket;
		setContentView(R.layout.activity_image_grid);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		final ImageGridAdapter adapter = new ImageGridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageItem item = bucket.imageList.get(position);
				int max = ((MyApplication) getApplication())
						.getUploadImageCount();
				// Deselecting is always allowed and removes the path from the selection order.
				if (item.isSelected) {
					item.isSelected = false;
					selectedPaths.remove(item.imagePath);
				} else if (Bimp.drr.size() + selectedPaths.size() < max) {
					item.isSelected = true;
					selectedPaths.add(item.imagePath);
				} else {
					Toast.makeText(TestPicActivity.this,
							"最多只能选择" + (max - Bimp.drr.size()) + "张图片",
							Toast.LENGTH_SHORT).show();
				}
				// Redraws every cell so the order numbers shift after a deselect.
				adapter.notifyDataSetChanged();
				showSelectedCount();
			}
		});
		// bt belongs to this layout, and showSelectedCount writes to it, so the count can only be
		// shown after this lookup.
		bt = (Button) findViewById(R.id.bt);
		bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this button adds the picks to Bimp.drr; cancelling from the album screen or
				// pressing back on it adds nothing.
				Bimp.drr.addAll(selectedPaths);
				finish();
			}
		});
		findViewById(R.id.xiangce_cancle).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Returning to the albums keeps selectedPaths and each item's isSelected
						// flag, so reopening an album shows the earlier picks.
						showBuckets();
					}
				});
		showSelectedCount();
	}

	private void showSelectedCount() {
		bt.setText("完成(" + selectedPaths.size() + ")");
	}

	@Override
	public void onBackPressed() {
		if (bucket != null) {
			showBuckets();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 在后台解码缩略图后显示
	 */
	private void showThumbnail(ImageView imageView, String path) {
		// The tag is set before the cache lookup so a task started for an earlier path can detect
		// that this view now shows another image.
		imageView.setTag(path);
		Bitmap bitmap = thumbCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears the previous image while the new thumbnail loads.
		imageView.setImageBitmap(null);
		new ThumbnailTask(imageView, path)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class ThumbnailTask extends AsyncTask<String, String, Bitmap> {
		private ImageView imageView;
		private String path;

		ThumbnailTask(ImageView imageView, String path) {
			this.imageView = imageView;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			// Picks the largest power of two that keeps both sides at least thumbSize. For
			// example, 3000x2000 with thumbSize 240 goes 2, 4, 8 and stops there because 3000/16
			// is below 240, decoding about 375x250.
			while (options.outWidth / (sampleSize * 2) >= thumbSize
					&& options.outHeight / (sampleSize * 2) >= thumbSize) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, options);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// An undecodable file is not cached, and its view stays blank.
			if (result == null) {
				return;
			}
			// Cached even when the view has moved on, so a later request for this path is served
			// at once.
			thumbCache.put(path, result);
			// 视图已被复用给别的图片时不再设置
			if (imageView.getTag() == path) {
				imageView.setImageBitmap(result);
			}
		}
	}

	class BucketAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_image_bucket, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView count = (TextView) convertView.findViewById(R.id.count);
			ImageBucket item = dataList.get(position);
			name.setText(item.bucketName);
			count.setText(item.count + "");
			// The album cover is the first image, which is the most recently modified one.
			if (item.imageList.size() > 0) {
				showThumbnail(image, item.imageList.get(0).imagePath);
			} else {
				image.setImageBitmap(null);
			}
			return convertView;
		}
	}

	class ImageGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// bucket is set in showImages before this adapter is created, so it is non-null while
			// this grid is shown.
			return bucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return bucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_image_grid, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			ImageView isselected = (ImageView) convertView
					.findViewById(R.id.isselected);
			TextView text = (TextView) convertView
					.findViewById(R.id.item_image_grid_text);
			ImageItem item = bucket.imageList.get(position);
			showThumbnail(image, item.imagePath);
			if (item.isSelected) {
				isselected.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				// Shows the 1-based position of this image in the selection order.
				text.setText((selectedPaths.indexOf(item.imagePath) + 1) + "");
			} else {
				isselected.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}

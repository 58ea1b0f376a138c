/*
 * An Html.ImageGetter that returns a URLDrawable placeholder at once for each img source and
 * starts an ImageGetterAsyncTask to load the real picture. When the picture arrives, the task puts
 * it into the placeholder and sets the TextView's text again, so the view lays out with the new
 * size. Sources are turned into full addresses by their form: smiley paths, jpg/jpeg/png files
 * with or without a thumbnail suffix, and attachment ids looked up in aidList. GIFs are downloaded
 * directly and shrunk to 50×50. Other images go through ImageLoader, which retries without the
 * thumbnail suffix if the first load fails.
 */
package com.mp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Display;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class URLImageGetter implements Html.ImageGetter {
	Context context;
	boolean flag = false;
	String name = "";
	TextView textView;
	/**
	 * Each map is expected to hold the keys "aid" and "atta". A null list is replaced with an
	 * empty one, so the lookup loop never sees null.
	 */
	List<Map<String, String>> aidList;
	/**
	 * Construct the URLImageGetter which will execute AsyncTask and refresh
	 * the container
	 */
	public URLImageGetter(Context contxt, TextView textView,
			List<Map<String, String>> mapList) {
		context = contxt;
		this.textView = textView;
		if(mapList != null){
			aidList = mapList;
		}else{
			aidList = new ArrayList<Map<String,String>>();
		}
	}

	public Drawable getDrawable(String source) {
		Resources res = context.getResources();
		URLDrawable urlDrawable;
		// Any source containing ".gif" gets the empty_bq placeholder; every other source gets
		// empty_photo.
		if (source.indexOf(".gif") != -1) {
			urlDrawable = new URLDrawable(res.getDrawable(R.drawable.empty_bq), context);
		}
		else {
			urlDrawable = new URLDrawable(res.getDrawable(R.drawable.empty_photo), context);
		}
			

		// get the actual source
		ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(
				urlDrawable);

		// One task runs per image, and the placeholder is returned before the download finishes.
		asyncTask.execute(source);

		// return reference to URLDrawable which will asynchronously load the
		// image specified in the src tag
		return urlDrawable;
	}

	/**
	 * Async Task that will handle the work of comment parsed into HTML.fromHtml
	 * to fetch the image parsed by HTML Parser into background thread and
	 * update the container
	 * 
	 */
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		URLDrawable urlDrawable;

		public ImageGetterAsyncTask(URLDrawable urlDrawable) {
			this.urlDrawable = urlDrawable;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			// Branch order matters. A smiley path containing "http:" is used as it is, and a
			// relative smiley path gets the site prefix. For jpg, jpeg and png, a source that
			// already contains ".thumb" is only prefixed. Otherwise ".thumb.jpg" is appended, so
			// "data/a.png" becomes the prefix plus "data/a.png.thumb.jpg".
			String source = params[0];
			Drawable drawable = null;
			String url = "";
			if (source.contains("static/image/smiley/")&&source.contains("http:")) {
				drawable = fetchDrawable(source);
			} else if (source.contains("static/image/smiley/")) {
				url = "http://forum.example/" + source;
				drawable = fetchDrawable(url);
			} else if (source.indexOf(".jpg")!=-1&&source.indexOf(".thumb")!=-1) {
				url = "http://forum.example/" + source;
				drawable = fetchDrawable(url);
			}else if (source.indexOf(".jpg")!=-1) {
				url = "http://forum.example/" + source+".thumb.jpg";
				drawable = fetchDrawable(url);
			} else if (source.indexOf(".jpeg")!=-1&&source.indexOf(".thumb")!=-1) {
				url = "http://forum.example/" + source;
				drawable = fetchDrawable(url);
			}else if (source.indexOf(".jpeg")!=-1) {
				url = "http://forum.example/" + source+".thumb.jpg";
				drawable = fetchDrawable(url);
			} else if (source.indexOf(".png")!=-1&&source.indexOf(".thumb")!=-1) {
				url = "http://forum.example/" + source;
				drawable = fetchDrawable(url);
			}else if (source.indexOf(".png")!=-1) {
				url = "http://forum.example/" + source+".thumb.jpg";
				drawable = fetchDrawable(url);
			}else {
				// Attachment lookup runs only for sources containing "forum". Matching is by
				// substring on "aid=" plus the stored id, and the first matching entry's "atta"
				// path is used as a thumbnail.
				if (source.contains("forum")) {
					for(int i=0;i<aidList.size();i++){
						if(source.indexOf("aid=" + aidList.get
								(i).get("aid"))!=-1){
							url = "http://forum.example/" + aidList.get(i).get("atta") +".thumb.jpg";
							return fetchDrawable(url);
						}
					}
				}
				// If no attachment matched, url is still empty at this point, so null is returned
				// and the placeholder stays.
				if (url.length() > 0) {
					drawable = fetchDrawable(url);
				}
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// set the correct bound according to the result from HTTP call
			if (result != null) {
				// setDrawable refits the placeholder's bounds. Setting the same text again makes
				// the TextView measure and draw its spans afresh. A null result leaves the
				// placeholder showing.
				urlDrawable.setDrawable(result);
				textView.setText(textView.getText());
			}
		}

		// get Drawable from URL
		public Drawable fetchDrawable(String urlString) {
			Drawable drawable = null;
			// A ".gif" anywhere in the address sends it to GetGif, and every other address goes to
			// ImageLoader's blocking load. If that load gives null, ".thumb.jpg" is removed
			// (replaceAll treats it as a regular expression) and the full-size image is tried
			// once.
			if (urlString.indexOf(".gif") != -1)
			{
				Bitmap gif = GetGif(urlString);
				if (gif != null) {
					drawable = new BitmapDrawable(gif);
				}
			} else {
				Bitmap result =  ImageLoader.getInstance().loadImageSync(urlString);  
				if(result == null){
					String url_del = urlString.replaceAll(".thumb.jpg", "");
					result =  ImageLoader.getInstance().loadImageSync(url_del);  
				}
				if(result != null){
					drawable = new BitmapDrawable(result);
				}
				
			}
			
			return drawable;
		}
	}

	/**
	 * BitmapFactory decodes the GIF as a single still bitmap. An IOException is logged and leads
	 * to null. Any decoded bitmap is scaled to exactly 50×50, whatever its aspect ratio.
	 */
	private Bitmap GetGif(String DOWNLOAD_ADDR) {
		Bitmap mBmp = null;
		try {
			URL u = new URL(DOWNLOAD_ADDR);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			InputStream is = conn.getInputStream();
			mBmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mBmp != null) {
			mBmp = Bitmap.createScaledBitmap(mBmp, 50, 50, true);
		}
		return mBmp;
	}

	/**
	 * Gives a full-width rectangle with a 4:3 ratio, for example 1080 wide → 810 high.
	 */
	public Rect getDefaultImageBounds(Context context) {
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		int width = display.getWidth();
		int height = width * 3 / 4;
		Rect bounds = new Rect(0, 0, width, height);
		return bounds;
	}

	/**
	 * Applies the same four-case fit as URLDrawable.fittedSize, but uses the bitmap's real pixel
	 * size without doubling and sets the bounds on a new BitmapDrawable, replacing the drawable
	 * passed in. On a 720×1280 screen (box 620×1103), a 300×2000 bitmap matches case 2 and gets
	 * 165×1103. If anything throws after construction, the drawable is returned with whatever
	 * bounds it had so far.
	 */
	public Drawable fittedDrawable(final Bitmap result,Drawable drawable) {
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		int window_height = display.getHeight();
		int window_width = display.getWidth();
		try {
			drawable = new BitmapDrawable(result);
			int picWidth = result.getWidth();//图片本身的宽度
			int picHeight = result.getHeight();//图片本身的高度
			int width_del = 100;
			int height_del = window_height * width_del / window_width;
			//1、宽度》=屏幕,高度《=屏幕
			if (picWidth >= window_width-width_del && picHeight <= window_height-height_del) {
				int width = window_width-width_del;// 新图片的宽度  
				int height = (width * picHeight) / picWidth;// 新图片的长度
				drawable.setBounds(0, 0,
						window_width-width_del,
						height);
			}
			//2、宽度《=屏幕,高度》=屏幕
			else if(picWidth <= window_width-width_del && picHeight >= window_height-height_del){
				int height = window_height-height_del;// 新图片的长度  
				int width = (height * picWidth) / picHeight;// 新图片的宽度  
				drawable.setBounds(0, 0,
						width,
						window_height-height_del);
			}
			//3、宽度》=屏幕,高度》=屏幕
			else if(picWidth >= window_width-width_del && picHeight >= window_height-height_del){
				//宽度差》高度差,取宽度
				if((picWidth-(window_width-width_del)) > (picHeight-(window_height-height_del))){
					int width = window_width-width_del;// 新图片的宽度  
					int height = (width * picHeight) / picWidth;// 新图片的长度 
					drawable.setBounds(0, 0,
							window_width-width_del,
							height);
				}else if((picWidth-(window_width-width_del)) == (picHeight-(window_height-height_del))){
					//相等,都取最大
					int width = window_width-width_del;// 新图片的宽度  
					int height = window_height-height_del;// 新图片的长度 
					drawable.setBounds(0, 0,
							width,
							height);
				}else if((picWidth-(window_width-width_del)) < (picHeight-(window_height-height_del))){
					//高度差》宽度差,取高度
					int height = window_height-height_del;// 新图片的长度  
					int width = (height * picWidth) / picHeight;// 新图片的宽度  
					drawable.setBounds(0, 0,
							width,
							height);
				}
			}
			//4、宽度《=屏幕,高度《=屏幕
			else{
				drawable.setBounds(0, 0,
						result.getWidth(), result.getHeight());
			}
		} catch (Exception e) {
		}
				return drawable;
	}
}

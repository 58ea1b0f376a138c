/*
 * Adapter for the detail rows built by IndexLifeMoreActivity: each row shows an HTML description
 * and an image loaded from its "imageUrl". Tapping an image finds that URL's index in the full
 * ImageUrls array and passes both to CommonUtil.imageBrower, so the viewer opens on the tapped
 * picture with the others also reachable.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexLifeMoreAdapter extends BaseAdapter {
	List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private String[] ImageUrls;
	private Activity activity;
	private CommonUtil commonUtil;

	public IndexLifeMoreAdapter(Context context, Activity activity,
			List<Map<String, Object>> pList, String[] ImageUrls) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = activity;
		this.ImageUrls = ImageUrls;
		commonUtil = new CommonUtil(context);
		// A null or empty list becomes a new empty list, so getCount returns 0.
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_more_item, null);
			holder.index_life_more_item_text = (TextView) convertView
					.findViewById(R.id.index_life_more_item_text);
			holder.index_life_more_item_image = (ImageView) convertView
					.findViewById(R.id.index_life_more_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.index_life_more_item_text.setText(Html.fromHtml(mList
				.get(position).get("text").toString()));
		// The placeholder is set before the asynchronous load, so a recycled row does not show its
		// previous image while the new one arrives.
		holder.index_life_more_item_image
				.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(
				mList.get(position).get("imageUrl").toString(),
				holder.index_life_more_item_image,
				new CommonUtil.AnimateFirstDisplayListener());

		// Image height is set on every bind to 70% of the screen width, multiplying before
		// dividing. A 1080px screen gives 756px (1080*7/10).
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		ViewGroup.LayoutParams params = holder.index_life_more_item_image
				.getLayoutParams();
		params.height = width * 7 / 10;
		holder.index_life_more_item_image
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The scan over all URLs has no early exit, so if a URL repeats, the last
						// match wins. If none matches, the index stays 0.
						int select_icon = 0;
						for (int i = 0; i < ImageUrls.length; i++) {
							if (mList.get(position).get("imageUrl").toString()
									.equals(ImageUrls[i])) {
								select_icon = i;
							}
						}
						commonUtil.imageBrower(select_icon, ImageUrls);
					}
				});
		return convertView;
	}

	public final class ViewHolder {
		public ImageView index_life_more_item_image;
		public TextView index_life_more_item_text;
	}
}

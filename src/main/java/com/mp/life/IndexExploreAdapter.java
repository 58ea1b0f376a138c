/*
 * Turns the maps built by IndexExploreActivity into list rows. Each row shows an image loaded
 * through the shared ImageLoader, with the name and distance text set on it, and a tap opens
 * IndexExploreMainActivity for that entry. Rows are recycled through a ViewHolder stored as the
 * view's tag on first inflation.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexExploreAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	public List<Map<String,Object>> mList;
	private Context context;
	private Activity activity;
	/**
	 * The context must be an Activity, because it is cast here and used in getView to read the
	 * screen width. A non-empty list is kept by reference. A null or empty list is replaced by a
	 * fresh one, so an empty list from the caller is not shared.
	 */
	public IndexExploreAdapter(Context context, List<Map<String,Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = (Activity) context;
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String,Object>>();
		}
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new holder is made only when no recycled view is offered; otherwise the tag set on
		// first inflation supplies the child views.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_explore_item,null);
			
			holder.index_explore_layout = (RelativeLayout)convertView.findViewById(R.id.index_explore_layout);
			holder.index_explore_image = (ImageView)convertView.findViewById(R.id.index_explore_image);
			holder.index_explore_mark = (TextView)convertView.findViewById(R.id.index_explore_mark);
			holder.index_explore_city = (TextView)convertView.findViewById(R.id.index_explore_city);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Sizing is recomputed on every bind from the display width: on a 1080-pixel-wide screen,
		// both the layout and the image become 1080 by 540.
		DisplayMetrics dm = new DisplayMetrics();    
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);    
		int screenWidth = dm.widthPixels;
		android.view.ViewGroup.LayoutParams ll1 = holder.index_explore_layout.getLayoutParams();
		ll1.width = screenWidth;
		ll1.height = screenWidth*1/2;
		android.view.ViewGroup.LayoutParams ll2 = holder.index_explore_image.getLayoutParams();
		ll2.width = screenWidth;
		ll2.height = screenWidth*1/2;
		// The placeholder is set first, so a recycled row does not show the previous entry's image
		// while the new one loads.
		holder.index_explore_image.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(mList.get(position).get("icon_v2").toString(), holder.index_explore_image);
		holder.index_explore_city.setText(mList.get(position).get("name").toString());
		holder.index_explore_mark.setText(mList.get(position).get("distance").toString());
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Passes the row's name and id as the cityname and cityid extras.
				// IndexExploreMainActivity reads them for its title and its request.
				Intent intent = new Intent(context,IndexExploreMainActivity.class);
				intent.putExtra("cityname", mList.get(position).get("name").toString());
				intent.putExtra("cityid", mList.get(position).get("id").toString());
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	public final class ViewHolder {
		private RelativeLayout index_explore_layout;
		private ImageView index_explore_image;
		private TextView index_explore_mark;
		private TextView index_explore_city;
	}
	
}

/*
 * Adapter that draws one post per cell, inflating the same card layout as the two-column adapter
 * but binding only its first card's views. An item whose "list" is non-empty shows the first
 * thumbnail from "strArray_thumb"; otherwise it shows "author" and the HTML "message". Whichever
 * view is visible is resized on every bind to a square one third of the screen width.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexLifeGridViewAdapter extends BaseAdapter{
	List<Map<String,Object>> mList;
	private LayoutInflater mInflater;
	private Context context;
	public IndexLifeGridViewAdapter(Context context,List<Map<String, Object>> pList) {
		mInflater = LayoutInflater.from(context);
		this.context=context;
		// A null or empty input list is swapped for a new empty list, so getCount returns 0
		// instead of dereferencing null.
		if(pList!=null&&pList.size()>0){
			mList = pList;
		}else{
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();	
			convertView = mInflater.inflate(R.layout.index_life_gridview_detail, null);
			holder.index_life_gridView_image=(ImageView)convertView.findViewById(R.id.index_life_gridView_image);
			holder.index_life_gridView_layout=(LinearLayout)convertView.findViewById(R.id.index_life_gridView_layout);
			holder.index_life_gridView_title=(TextView)convertView.findViewById(R.id.index_life_gridView_title);
			holder.index_life_gridView_message=(TextView)convertView.findViewById(R.id.index_life_gridView_message);
			// The holder is stored as the view's tag, so recycled cells skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// for images
		List<Map<String,Object>> maps= (List<Map<String, Object>>) mList.get(position).get("list");
		if(maps.size()>0){
			holder.index_life_gridView_image.setVisibility(View.VISIBLE);
			holder.index_life_gridView_layout.setVisibility(View.GONE);
			
			// Sizing runs on each bind and requires context to be an Activity. On a 720px-wide
			// screen the image becomes 240 by 240 (720/3).
			DisplayMetrics metric= new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric); 
			int width = metric.widthPixels;
			ViewGroup.LayoutParams params = holder.index_life_gridView_image.getLayoutParams();
			params.width= width/3;
			params.height= width/3;		
			
			// Only the part before the first comma of "strArray_thumb" is loaded, through the
			// Universal Image Loader singleton.
			ImageLoader.getInstance().displayImage( mList.get(position).get("strArray_thumb").toString().split(",")[0], holder.index_life_gridView_image);
		}else{
			holder.index_life_gridView_image.setVisibility(View.GONE);
			holder.index_life_gridView_layout.setVisibility(View.VISIBLE);
			
			DisplayMetrics metric= new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric); 
			int width = metric.widthPixels;
			// The text block gets the same one-third square as an image cell, so both cell types
			// line up in the grid.
			ViewGroup.LayoutParams params = holder.index_life_gridView_layout.getLayoutParams();
			params.width= width/3;
			params.height= width/3;		
			
			holder.index_life_gridView_title.setText(mList.get(position).get("author").toString());
			holder.index_life_gridView_message.setText(Html.fromHtml(mList.get(position).get("message").toString()));
		}	
		return convertView;
	}
	
	public final class ViewHolder {	
		public ImageView index_life_gridView_image;
		public LinearLayout index_life_gridView_layout;
		public TextView index_life_gridView_title,index_life_gridView_message;
	}
}

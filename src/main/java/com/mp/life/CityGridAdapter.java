/*
 * Fills a grid of city choices, where each item map must hold "image", "text" and "id" values.
 * Each cell shows a circular image sized from the screen width and the city name. A selected
 * marker appears when the item's id equals the application's current city id. Tapping a cell
 * stores that city's id and name in MyApplication and in the "getCity" preferences, then finishes
 * the hosting activity.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.CircularImage;
import com.mp.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class CityGridAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private List<Map<String, Object>> mList;
	private Activity activity;
	private MyApplication myApplication;

	/**
	 * The context is used only for the inflater, while the activity supplies the application, the
	 * screen metrics, the preferences and finish.
	 */
	public CityGridAdapter(List<Map<String, Object>> mList, Context c, Activity activity) {
		myApplication=(MyApplication)activity.getApplication();
		this.activity=activity;
		this.mList = mList;
		mLayoutInflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int i) {
		return mList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		MyGridViewHolder viewHolder = null;
		// A new cell is inflated only when no recycled view is given, and the holder is kept in
		// the view's tag for reuse.
		if (view == null) {
			viewHolder = new MyGridViewHolder();

			view = mLayoutInflater.inflate(R.layout.city_grid_cell, viewGroup, false);
			viewHolder.imageView = (CircularImage) view.findViewById(R.id.city_grid_image);
			viewHolder.city_grid_text = (TextView)view.findViewById(R.id.city_grid_text);
			viewHolder.city_grid_select = (ImageView)view.findViewById(R.id.city_grid_select);
			view.setTag(viewHolder);
		} else {
			viewHolder = (MyGridViewHolder) view.getTag();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		ViewGroup.LayoutParams param = viewHolder.imageView.getLayoutParams();
		// Integer arithmetic gives a square a third of the screen width less 40 px; e.g. 1080 px
		// wide gives 1080/3-40 = 320 px.
		param.width = screenWidth/3-40;
		param.height = screenWidth/3-40;

		// toString is called on the values, so a missing image, text or id value throws here or
		// below.
		String url = mList.get(position).get("image").toString();
		ImageLoader.getInstance().displayImage(url, viewHolder.imageView);
		viewHolder.city_grid_text.setText(mList.get(position).get("text").toString());
		// Compared as strings, so the marker shows only for an exact match with the stored city
		// id.
		if(myApplication.getCityid().equals(mList.get(position).get("id").toString())){
			viewHolder.city_grid_select.setImageResource(R.drawable.list_edit1);
		}else{
			viewHolder.city_grid_select.setImageResource(R.drawable.list_edit);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = activity.getSharedPreferences("getCity", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				// The application is updated first, and the same values are then written to
				// preferences, so both hold the chosen city.
				myApplication.setCityid(mList.get(position).get("id").toString());
				myApplication.setCityName(mList.get(position).get("text").toString());
				ed.putString("cityid", myApplication.getCityid());
				ed.putString("cityName", myApplication.getCityName());
				// commit writes synchronously before the grid refreshes and the activity closes.
				ed.commit();
				notifyDataSetChanged();
				activity.finish();
			}
		});

		return view;
	}

	private static class MyGridViewHolder {
		public CircularImage imageView;
		public TextView city_grid_text;
		public ImageView city_grid_select;
	}
}

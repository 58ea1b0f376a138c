/*
 * Turns the wish-list maps from XyActivity into rows, each showing an icon sized to the screen
 * width, a name and a place count. The activity works on mList directly, replacing it or appending
 * to it before calling notifyDataSetChanged. Tapping a row opens XyDetailActivity with that list's
 * ctid and name, and marks it as another user's when the row's uid differs from the stored one.
 */
package com.mp.xinyuandan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 心愿单列表
 * 
 */
public class XyAdapter extends BaseAdapter {

	/**
	 * Public so XyActivity can replace or extend it; each map holds the ctid, name, icon and
	 * threadnum strings.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private Activity activity;
	/**
	 * Read once in the constructor, then compared with each row's uid on tap.
	 */
	private String uid = "";

	public XyAdapter(Context context, Activity activity,
			List<Map<String, Object>> pList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = activity;
		SharedPreferences sp = this.context.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");

		// A null or empty input is replaced by a new empty list, so getCount never sees null; a
		// non-empty list is shared with the caller.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
		}
	}

	/**
	 * 组件集合，对应xy_find_list_item中的控件
	 * 
	 * 
	 */
	public final class ViewHolder {
		public ImageView xy_find_list_image;
		public ImageView xy_find_list_image_gray;
		public TextView xy_find_list_name;
		public TextView xy_find_list_count;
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
		// The row's position also serves as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row inflates the layout and caches its views in a ViewHolder tag; a recycled row
		// reads that holder back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.xy_find_list_item, null);
			holder.xy_find_list_image = (ImageView) convertView
					.findViewById(R.id.xy_find_list_image);
			holder.xy_find_list_image_gray = (ImageView) convertView
					.findViewById(R.id.xy_find_list_image_gray);
			holder.xy_find_list_name = (TextView) convertView
					.findViewById(R.id.xy_find_list_name);
			holder.xy_find_list_count = (TextView) convertView
					.findViewById(R.id.xy_find_list_count);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 装载数据
		// 图片
		holder.xy_find_list_image.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(
				mList.get(position).get("icon").toString(),
				holder.xy_find_list_image);
		
		// 设置高度
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）

		ViewGroup.LayoutParams params = holder.xy_find_list_image
				.getLayoutParams();
		// Both image views get a height of 70% of the screen width, e.g. 1080 px wide gives 756
		// px, so the two images match.
		params.height = width * 7 / 10;

		ViewGroup.LayoutParams params2 = holder.xy_find_list_image_gray
				.getLayoutParams();
		params2.height = width * 7 / 10;

		// 名称
		holder.xy_find_list_name.setText(mList.get(position).get("name")
				.toString());
		// ctid
		holder.xy_find_list_name.setTag(mList.get(position).get("ctid")
				.toString());

		// 想去数
		holder.xy_find_list_count.setText(mList.get(position).get("threadnum")
				.toString() + "个去处");

		// A final copy of the holder lets the anonymous click listener read this row's views.
		final ViewHolder holder1 = holder;
		// 进入心愿单
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 点击整项，跳转到详情页面
				String ctid = holder1.xy_find_list_name.getTag().toString();
				Intent intent = new Intent(context, XyDetailActivity.class);
				intent.putExtra("ctid", ctid);
				intent.putExtra("detail_title", holder1.xy_find_list_name
						.getText().toString());
				// The "from" flag is added only when the row carries a uid that differs from the
				// stored one; rows without a uid open as the user's own.
				if (mList.get(position).get("uid") != null
						&& !mList.get(position).get("uid").toString()
								.equals(uid)) {
					intent.putExtra("from", "other");
				}
				context.startActivity(intent);
			}
		});

		return convertView;
	}

}

/*
 * Grid adapter that shows each map's "name" as rendered HTML and, when tapped, opens
 * LifeSearchResultActivity with that name, the formhash given at construction and an empty typeid.
 * Entries whose name contains the hot-places label are shown but do nothing when tapped.
 * LifeSearchActivity passes it the same hot-keyword list it renders into its view group.
 */
package com.mp.life;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.maoguo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LifeSearchGridViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	private Context context;
	private String formhash;

	public LifeSearchGridViewAdapter(Context context,
			List<Map<String, Object>> pList,String formhash) {
		this.context=context;
		this.formhash=formhash;
		mInflater = LayoutInflater.from(context);
		// A null or empty list is replaced by a new one; otherwise the caller's list is used as
		// is, so later changes to it show here.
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_view_group_layout, null);
			holder.my_view_group_text = (TextView) convertView
					.findViewById(R.id.my_view_group_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.my_view_group_text.setText(Html.fromHtml(mList
				.get(position).get("name").toString()));
		// A new listener per bind, so a recycled cell always acts on its current position.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the header entry, whose HTML name contains the label, so only real
				// keywords navigate.
				if(mList.get(position).get("name").toString().indexOf("热门地点")==-1){
					Intent intent = new Intent(context,LifeSearchResultActivity.class);
					intent.putExtra("text", mList.get(position).get("name").toString());
					intent.putExtra("formhash", formhash);
					intent.putExtra("typeid", "");
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public TextView my_view_group_text;
	}
}

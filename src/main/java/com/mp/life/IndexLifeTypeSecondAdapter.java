/*
 * Drives the second-level popup list, where each row is a map with "subname", "subtype" and
 * "subid". A row is highlighted when its subname equals the current label in index_life_type_one
 * (for "menu") or index_life_type_two (for "area"). A "全部" row is also highlighted when that label
 * equals the title's text (for "menu") or tag (for "area"). A click dismisses both popups and
 * copies IndexLifeTypePopupAdapter.selected or selected_area into the title. Then, depending on
 * IndexLifeByTypeActivity.type, it updates a label and starts IndexLifeByTypeGetData with the
 * row's subid.
 */
package com.mp.life;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.maoguo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexLifeTypeSecondAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	int selection = -1;
	List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private TextView showView;

	public IndexLifeTypeSecondAdapter(Context context, Activity activity,
			List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = activity;
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_more_item,
					null);
			holder.index_life_more_item_text = (TextView) convertView
					.findViewById(R.id.index_life_more_item_text);
			holder.index_life_more_item_image = (ImageView) convertView
					.findViewById(R.id.index_life_more_item_image);
			// Defaults are captured once from the freshly inflated row, so later resets restore
			// the layout's own colors and not a fixed value.
			holder.defaultTextColors = holder.index_life_more_item_text.getTextColors();
			Drawable bg = holder.index_life_more_item_text.getBackground();
			// The ConstantState is kept instead of the Drawable so each bind gets its own copy
			// through newDrawable, rather than several views sharing one instance; it is null when
			// the layout has no background.
			holder.defaultBackground = bg == null ? null : bg.getConstantState();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.index_life_more_item_text.setText(mList.get(position)
				.get("subname").toString());
		holder.index_life_more_item_image.setVisibility(View.GONE);
		
		
		// Reset before the checks below because a recycled view may still show another row's
		// highlight.
		holder.index_life_more_item_text.setTextColor(holder.defaultTextColors);
		holder.index_life_more_item_text.setBackgroundDrawable(holder.defaultBackground == null
				? null : holder.defaultBackground.newDrawable());
		// A "menu" row matches the label exactly. Otherwise "全部" lights up when the label equals
		// the title text, which happens after a subid "0" choice restores the category name to the
		// label.
		if (mList.get(position).get("subtype").toString().equals("menu")) {
			if (IndexLifeByTypeActivity.index_life_type_one.getText().toString()
					.equals(mList.get(position).get("subname").toString())) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color)); // 获取更新Item文字颜色
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn)); // 获取更新Item颜色
			}
			else if (IndexLifeByTypeActivity.index_life_type_one.getText().toString().equals(IndexLifeByTypeActivity.index_life_type_tilte.getText().toString())&&mList.get(position).get("subname").toString().equals("全部")) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color)); // 获取更新Item文字颜色
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn)); // 获取更新Item颜色
			}
		} else if (mList.get(position).get("subtype").toString().equals("area")){
			// Same as the "menu" branch, but using index_life_type_two and comparing against the
			// title's tag.
			if (IndexLifeByTypeActivity.index_life_type_two.getText().toString()
					.equals(mList.get(position).get("subname").toString())) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(R.color.index_life_popup_select_color)); // 获取更新Item文字颜色
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn)); // 获取更新Item颜色
			}else if (IndexLifeByTypeActivity.index_life_type_two.getText().toString().equals(IndexLifeByTypeActivity.index_life_type_tilte.getTag().toString())&&mList.get(position).get("subname").toString().equals("全部")) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color)); // 获取更新Item文字颜色
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn)); // 获取更新Item颜色
			}
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both popups are dismissed unconditionally, so IndexLifeTypePopupAdapter.pop must
				// already be set when a click happens.
				IndexLifeTypePopupAdapter.pop.dismiss();
				IndexLifeByTypeActivity.pop.dismiss();
				
				// The first-level choice reaches the title only when a second-level row is picked:
				// "menu" sets its text and "area" its tag, which the popup adapter's constructor
				// reads back.
				if (mList.get(position).get("subtype").toString().equals("menu")){
					IndexLifeByTypeActivity.index_life_type_tilte.setText(IndexLifeTypePopupAdapter.selected);
				}else if(mList.get(position).get("subtype").toString().equals("area")){
					IndexLifeByTypeActivity.index_life_type_tilte.setTag(IndexLifeTypePopupAdapter.selected_area);
				}
				
				// Only "first" and "city" update a label and load data; any other type only closes
				// the popups and updates the title.
				if (IndexLifeByTypeActivity.type.equals("first")) {
					// A subid of "0" puts the stored typename on the label instead of the row's
					// subname, yet the load below still uses "0".
					if(mList.get(position).get("subid").toString().equals("0")){
						IndexLifeByTypeActivity.index_life_type_one.setText(IndexLifeByTypeActivity.typename);
						
					}else{
						IndexLifeByTypeActivity.index_life_type_one.setText(mList
								.get(position).get("subname").toString());
					}
					new IndexLifeByTypeGetData(IndexLifeByTypeActivity.DRAG_INDEX,
							context, activity, mList.get(position).get("subid")
									.toString()).execute();
				} else if (IndexLifeByTypeActivity.type.equals("city")) {
					// Same handling as the "first" branch, but restoring areaname to
					// index_life_type_two.
					if(mList.get(position).get("subid").toString().equals("0")){
						IndexLifeByTypeActivity.index_life_type_two.setText(IndexLifeByTypeActivity.areaname);
						
					}else{
						IndexLifeByTypeActivity.index_life_type_two.setText(mList
								.get(position).get("subname").toString());
					}
					new IndexLifeByTypeGetData(IndexLifeByTypeActivity.DRAG_INDEX,
							context, activity, mList.get(position).get("subid")
									.toString()).execute();
				}
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public TextView index_life_more_item_text;
		public ImageView index_life_more_item_image;
		public ColorStateList defaultTextColors;
		public Drawable.ConstantState defaultBackground;
	}
}

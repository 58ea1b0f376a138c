/*
 * Binds a list of maps, each read by the keys "subname", "subtype" and "subid", into rows of a
 * second-level picker, and highlights the row that matches the selection currently shown in
 * MainEventByTypeActivity's static views. A row's "subtype" picks which static view it is compared
 * with: "menu" rows use index_life_type_one and "area" rows use index_life_type_two. Clicking a
 * row dismisses the static popups of MainEventTypePopupAdapter and MainEventByTypeActivity and
 * records the pick on index_life_type_tilte. It then updates one of the two buttons, chosen by
 * MainEventByTypeActivity.type, and starts MainEventByTypeGetData with the row's subid. All
 * selection state lives in those other classes' static fields, so they must be set before rows are
 * bound or clicked.
 */
package com.mp.life.event;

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

/**
 * 类别二级适配器
 * 
 */
public class MainEventTypeSecondAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private TextView showView;

	int selection = -1;

	/**
	 * Every map must hold non-null "subname", "subtype" and "subid" values, because getView and
	 * the click handler call toString on each of them.
	 */
	List<Map<String, Object>> mList;

	private Context context;
	private Activity activity;

	public MainEventTypeSecondAdapter(Context context, Activity activity,
			List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = activity;
		// A null or empty list is replaced by a new empty list, so getCount returns 0 instead of
		// throwing. A non-empty list is kept by reference, not copied.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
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
		// The position doubles as the id, so an id follows the slot, not the item, when the list
		// changes.
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The defaults are captured only when a row is first inflated, before any highlight is
		// set, so they always hold the layout's own colors.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_more_item, null);
			holder.index_life_more_item_text = (TextView) convertView
					.findViewById(R.id.index_life_more_item_text);
			holder.index_life_more_item_image = (ImageView) convertView
					.findViewById(R.id.index_life_more_item_image);
			holder.defaultTextColors = holder.index_life_more_item_text
					.getTextColors();
			// The ConstantState is stored rather than the Drawable so that each bind can build a
			// fresh background from it.
			holder.defaultBackground = holder.index_life_more_item_text
					.getBackground() == null ? null
					: holder.index_life_more_item_text.getBackground()
							.getConstantState();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.index_life_more_item_text.setText(mList.get(position).get(
				"subname").toString());
		holder.index_life_more_item_image.setVisibility(View.GONE);
		// The colors from the layout are restored on every bind, so a recycled row does not keep
		// a previous row's highlight.
		holder.index_life_more_item_text.setTextColor(holder.defaultTextColors);
		// newDrawable().mutate() gives this bind its own drawable instance, so changing it cannot
		// alter other drawables made from the same constant state.
		holder.index_life_more_item_text
				.setBackgroundDrawable(holder.defaultBackground == null ? null
						: holder.defaultBackground.newDrawable().mutate());

		// A "menu" row is highlighted when its subname equals index_life_type_one's text. The "全部"
		// row is also highlighted when index_life_type_one shows the same text as the title. For
		// example, if both show "A", the "全部" row gets the highlight.
		if (mList.get(position).get("subtype").toString().equals("menu")) {
			if (MainEventByTypeActivity.index_life_type_one.getText()
					.toString()
					.equals(mList.get(position).get("subname").toString())) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color));
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn));
			} else if (MainEventByTypeActivity.index_life_type_one.getText()
					.toString()
					.equals(MainEventByTypeActivity.index_life_type_tilte
							.getText().toString())
					&& mList.get(position).get("subname").toString()
							.equals("全部")) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color));
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn));
			}
		} else if (mList.get(position).get("subtype").toString()
				.equals("area")) {
			// For "area" rows the fallback compares against the title's tag, not its text. The tag
			// must therefore be set before an area row is bound, since getTag().toString() is
			// called on it. Rows with any other subtype keep the defaults restored above.
			if (MainEventByTypeActivity.index_life_type_two.getText()
					.toString()
					.equals(mList.get(position).get("subname").toString())) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color));
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn));
			} else if (MainEventByTypeActivity.index_life_type_two.getText()
					.toString()
					.equals(MainEventByTypeActivity.index_life_type_tilte
							.getTag().toString())
					&& mList.get(position).get("subname").toString()
							.equals("全部")) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color));
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn));
			}
		}
		// A new listener replaces the old one on every bind, so a recycled row acts on its current
		// position, which the listener captures as final.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainEventTypePopupAdapter.pop.dismiss();
				MainEventByTypeActivity.pop.dismiss();

				// A category pick is stored as the title's text and an area pick as its tag; the
				// highlight checks above read these back.
				if (mList.get(position).get("subtype").toString()
						.equals("menu")) {
					MainEventByTypeActivity.index_life_type_tilte
							.setText(MainEventTypePopupAdapter.selected);/*
																	 * 将第一个按钮(类别)的内容设置为已选择的内容
																	 */
				} else if (mList.get(position).get("subtype").toString()
						.equals("area")) {
					MainEventByTypeActivity.index_life_type_tilte
							.setTag(MainEventTypePopupAdapter.selected_area);

				}

				// The button to update is chosen by MainEventByTypeActivity.type, not by the row's
				// subtype. A subid of "0" shows typename or areaname instead of the subname. If
				// type is neither "first" nor "city", no text changes and no fetch starts.
				if (MainEventByTypeActivity.type.equals("first")) {
					if (mList.get(position).get("subid").toString()
							.equals("0")) {
						MainEventByTypeActivity.index_life_type_one
								.setText(MainEventByTypeActivity.typename);
					} else {
						MainEventByTypeActivity.index_life_type_one
								.setText(mList.get(position).get("subname")
										.toString());
					}
					// 按照类别来查找
					new MainEventByTypeGetData(MainEventByTypeActivity.DRAG_INDEX, context, activity, mList
							.get(position).get("subid").toString()).execute();
				} else if (MainEventByTypeActivity.type.equals("city")) {
					if (mList.get(position).get("subid").toString()
							.equals("0")) {
						MainEventByTypeActivity.index_life_type_two
								.setText(MainEventByTypeActivity.areaname);
					} else {
						MainEventByTypeActivity.index_life_type_two
								.setText(mList.get(position).get("subname")
										.toString());
					}
					// 按照城市来查找
					new MainEventByTypeGetData(MainEventByTypeActivity.DRAG_INDEX, context, activity, mList
							.get(position).get("subid").toString()).execute();
				}

			}
		});

		return convertView;
	}

	/**
	 * Caches the row's two views together with the default colors captured when the row was
	 * inflated.
	 */
	public final class ViewHolder {
		public TextView index_life_more_item_text;
		public ImageView index_life_more_item_image;
		public ColorStateList defaultTextColors;
		public Drawable.ConstantState defaultBackground;
	}
}

/*
 * Adapter for the first-level menu of the type or area filter popup in MainEventByTypeActivity.
 * Each row is a map with name, id, type ("menu" or "area") and a secondList, which may be empty
 * but must be present. getView highlights the tapped row and the row matching the current choice,
 * and opens the second-level popup once for the current row. A tap records the choice in static
 * fields here and in MainEventByTypeActivity. A row without sub-items closes the activity's popup
 * and starts MainEventByTypeGetData; a row with sub-items opens a second popup backed by
 * MainEventTypeSecondAdapter.
 */
package com.mp.life.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.maoguo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainEventTypePopupAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	List<Map<String, Object>> mList;
	/**
	 * Index of the last tapped row; -1 means nothing has been tapped in this adapter yet.
	 */
	int selection = -1;
	/**
	 * Static and shared by every instance. The constructor seeds it from the activity's title
	 * text, and a tap on a menu row changes it.
	 */
	public static String selected = "";
	/**
	 * Seeded from the title view's tag, so that tag must be set before this adapter is built or
	 * toString fails.
	 */
	public static String selected_area = "";
	private Context context;
	private Activity activity;
	private TextView showView;
	/**
	 * Static handle to the second-level popup. showSecondPopup replaces it, and it is checked so a
	 * second one is not opened while one is showing.
	 */
	public static PopupWindow pop;
	/**
	 * getView runs many times per layout pass, so this flag limits the automatic opening of the
	 * second popup to once per adapter instance.
	 */
	private boolean secondShown = false;

	public MainEventTypePopupAdapter(Context context, Activity activity, List<Map<String, Object>> pList, TextView showView) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = activity;
		this.showView = showView;
		/* 获取当前选中项值 */
		selected = MainEventByTypeActivity.index_life_type_tilte.getText().toString();
		selected_area = MainEventByTypeActivity.index_life_type_tilte.getTag().toString();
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

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.index_life_more_item, null);

			holder.index_life_more_item_text = (TextView) convertView.findViewById(R.id.index_life_more_item_text);
			holder.index_life_more_item_image = (ImageView) convertView.findViewById(R.id.index_life_more_item_image);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.index_life_more_item_text.setText(mList.get(position).get("name").toString());

		// The arrow image is hidden on every row.
		holder.index_life_more_item_image.setVisibility(View.GONE);

		// The tapped row is highlighted, and the type checks below may also highlight the row
		// whose name matches the current choice.
		if (selection == position) {// 点击项
			holder.index_life_more_item_text.setTextColor(context.getResources().getColor(R.color.index_life_popup_select_color));
			holder.index_life_more_item_text.setBackgroundColor(context.getResources()
					.getColor(R.color.login_register_btn));
		} else {
			holder.index_life_more_item_text.setBackgroundColor(0);
			holder.index_life_more_item_text.setTextColor(context.getResources()
					.getColor(R.color.alltitle_textcolor));
		}

		// Rows whose type is neither "menu" nor "area" get only the tap-based styling.
		if (mList.get(position).get("type").toString().equals("menu")) {// menu
			if (selected.equals(mList.get(position).get("name").toString())) {// 当前项
				holder.index_life_more_item_text.setTextColor(context.getResources().getColor(
						R.color.index_life_popup_select_color));
				holder.index_life_more_item_text.setBackgroundColor(context.getResources().getColor(
						R.color.login_register_btn));
				// Example: if the title reads "X", the row named X is highlighted on its first
				// bind and its non-empty secondList opens the popup. Later binds skip this because
				// secondShown is already true.
				if (!secondShown && (pop == null || !pop.isShowing())) {// 显示二级菜单
					secondShown = true;
					if (((List<Map<String, Object>>) mList.get(position).get("secondList")).size() != 0) {
						showSecondPopup((List<Map<String, Object>>) mList.get(position).get("secondList"));
					}
				}
			}
		} else if (mList.get(position).get("type").toString().equals("area")) {// area
			if (selected_area.equals(mList.get(position).get("name").toString())) {// 当前项
				holder.index_life_more_item_text.setTextColor(context.getResources().getColor(
						R.color.index_life_popup_select_color));
				holder.index_life_more_item_text.setBackgroundColor(context.getResources().getColor(
						R.color.login_register_btn));
				if (!secondShown && (pop == null || !pop.isShowing())) {// 显示二级菜单
					secondShown = true;
					if (((List<Map<String, Object>>) mList.get(position).get("secondList")).size() != 0) {
						showSecondPopup((List<Map<String, Object>>) mList.get(position).get("secondList"));
					}
				}
			}
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before notifyDataSetChanged so the redraw highlights the tapped row.
				selection = position;

				if (mList.get(position).get("type").toString().equals("menu")) {
					selected = mList.get(position).get("name").toString();
				} else {
					if (mList.get(position).get("type").toString().equals("area")) {
						selected_area = mList.get(position).get("name").toString();
					}
				}

				// The redraw also applies the name-based highlight to the row whose name was just
				// recorded.
				notifyDataSetChanged();// 重新绘制

				List<Map<String, Object>> secondList = (List<Map<String, Object>>) mList.get(position).get(
						"secondList");// 二级菜单为空时
				// A row with no sub-items is a final choice. The activity popup is closed, the
				// type or area state is written, and data is fetched for this row's id.
				if (secondList.size() == 0) {
					MainEventByTypeActivity.pop.dismiss();
					if (mList.get(position).get("type").toString().equals("menu")) {
						/* 点击的哪行 */
						MainEventByTypeActivity.typename = mList.get(position).get("name").toString();
						MainEventByTypeActivity.typeid = mList.get(position).get("id").toString();
						// true marks that a final type was chosen; the branch with sub-items sets
						// it to false.
						MainEventByTypeActivity.first = true;
						MainEventByTypeActivity.index_life_type_one.setText(mList.get(position).get("name")
								.toString());
						MainEventByTypeActivity.index_life_type_tilte.setText(mList.get(position).get("name")
								.toString());
					} else {
						MainEventByTypeActivity.area = true;
						MainEventByTypeActivity.areaid = mList.get(position).get("id").toString();
						MainEventByTypeActivity.index_life_type_two.setText(mList.get(position).get("name")
								.toString());
					}
					new MainEventByTypeGetData(MainEventByTypeActivity.DRAG_INDEX, context, activity, mList.get(position).get("id").toString())
							.execute();
				} else {
					// The branch depends on the activity's type field, not on this row's type.
					if (MainEventByTypeActivity.type.equals("first")) {
						MainEventByTypeActivity.first = false;
						MainEventByTypeActivity.typename = mList.get(position).get("name").toString();
						MainEventByTypeActivity.typeid = mList.get(position).get("id").toString();
					} else {
						MainEventByTypeActivity.area = false;
						MainEventByTypeActivity.areaname = mList.get(position).get("name").toString();
						MainEventByTypeActivity.areaid = mList.get(position).get("id").toString();
					}
					// If a second popup is already showing, it is kept, so tapping another parent
					// row does not replace its contents.
					if (pop == null || !pop.isShowing()) {// 显示二级菜单
						showSecondPopup(secondList);
					}
				}

			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public TextView index_life_more_item_text;
		public ImageView index_life_more_item_image;
	}

	/*
	 * 显示二级菜单
	 */
	private void showSecondPopup(List<Map<String, Object>> secondList) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.index_life_second_popup, null);

		// The popup is half the screen in each direction; for example, a 1080x1920 display gives a
		// 540x960 window.
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;

		// false makes the window not focusable.
		pop = new PopupWindow(view, width / 2, height / 2, false);
		// A background drawable is set together with outside-touchable so that taps outside the
		// window can dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// Anchored directly below showView with no offset.
		pop.showAsDropDown(showView, 0, 0);

		ListView listview = (ListView) view.findViewById(R.id.index_life_second_popup_listview);
		// The sub-item adapter is attached after the window is shown, and the list fills in when
		// it lays out.
		MainEventTypeSecondAdapter adapter = new MainEventTypeSecondAdapter(context, activity, secondList);
		listview.setAdapter(adapter);
	}

}

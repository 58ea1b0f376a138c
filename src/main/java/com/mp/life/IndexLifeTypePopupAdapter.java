/*
 * Drives the first-level list in a popup, where each row is a map with "name", "type", "id" and
 * "secondList". Rows whose name matches the static selected (for "menu") or selected_area (for
 * "area") are highlighted. Drawing such a row also opens a second popup with its sub-list if no
 * second popup is showing. A click records the row, then takes one of two paths. If the row has no
 * sub-items, it closes IndexLifeByTypeActivity.pop and starts IndexLifeByTypeGetData with the row
 * id. Otherwise it stores the row in IndexLifeByTypeActivity's static fields and opens the second
 * popup, whose adapter later dismisses pop and writes selected or selected_area back into the
 * title.
 */
package com.mp.life;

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

public class IndexLifeTypePopupAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	/**
	 * Second-level popup, static so IndexLifeTypeSecondAdapter can dismiss it; each
	 * showSecondPopup call replaces it, and every caller first checks that it is null or not
	 * showing, so a visible one is never replaced.
	 */
	public static PopupWindow pop;
	/**
	 * Name of the chosen "menu" row, seeded from the title text and overwritten on click; the
	 * second-level adapter copies it back into the title text.
	 */
	public static String selected = "";
	/**
	 * Like selected, but for "area" rows, and it is seeded from and written back to the title's
	 * tag rather than its text.
	 */
	public static String selected_area = "";
	private TextView showView;
	/**
	 * Position last clicked in this adapter; -1 means no row gets the click highlight until the
	 * first click.
	 */
	int selection = -1;
	List<Map<String, Object>> mList;
	private LayoutInflater mInflater;

	public IndexLifeTypePopupAdapter(Context context, Activity activity,
			List<Map<String, Object>> pList, TextView showView) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.activity = activity;
		this.showView = showView;
		// The title view must have both text and a non-null tag here, since toString is called on
		// each; re-seeding the statics on every new adapter drops clicks from an earlier popup
		// that never reached the title.
		selected = IndexLifeByTypeActivity.index_life_type_tilte.getText()
				.toString();
		selected_area = IndexLifeByTypeActivity.index_life_type_tilte.getTag()
				.toString();
		// A null or empty list becomes a fresh empty list, so getCount returns 0 and no row is
		// drawn.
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
		// Rows are inflated once and their two child views cached in the tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_more_item,
					null);
			holder.index_life_more_item_text = (TextView) convertView
					.findViewById(R.id.index_life_more_item_text);
			holder.index_life_more_item_image = (ImageView) convertView
					.findViewById(R.id.index_life_more_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.index_life_more_item_text.setText(mList.get(position)
				.get("name").toString());
		holder.index_life_more_item_image.setVisibility(View.GONE);
		// The click highlight is applied first; the else branch clears it because a recycled view
		// may still carry another position's highlight.
		if (selection == position) {
			holder.index_life_more_item_text.setTextColor(context.getResources()
					.getColor(
							R.color.index_life_popup_select_color)); // 获取更新Item文字颜色
			holder.index_life_more_item_text.setBackgroundColor(context
					.getResources().getColor(R.color.login_register_btn)); // 获取更新Item颜色
		} else {
			holder.index_life_more_item_text.setBackgroundColor(0);
			holder.index_life_more_item_text.setTextColor(context.getResources().getColor(R.color.alltitle_textcolor));
		}
		// The name match can highlight a row that was never clicked here. Example: if selected is
		// "X" when the popup opens, the "X" row is highlighted and its sub-list popup opens while
		// the list is drawn.
		if (mList.get(position).get("type").toString().equals("menu")) {
			if (selected.equals(mList.get(position).get("name").toString())) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color)); // 获取更新Item文字颜色
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn)); // 获取更新Item颜色
				if (pop == null || pop.isShowing() == false) {
					// The size check keeps a row without sub-items from opening an empty second
					// popup.
					if(((List<Map<String, Object>>) mList.get(position).get(
							"secondList")).size()!=0)
						showSecondPopup((List<Map<String, Object>>) mList.get(
								position).get("secondList"));
				}
			}
		}else if (mList.get(position).get("type").toString().equals("area")) {
			// Same as the "menu" branch, but matched against selected_area.
			if (selected_area.equals(mList.get(position).get("name").toString())) {
				holder.index_life_more_item_text.setTextColor(context
						.getResources().getColor(
								R.color.index_life_popup_select_color)); // 获取更新Item文字颜色
				holder.index_life_more_item_text.setBackgroundColor(context
						.getResources().getColor(R.color.login_register_btn)); // 获取更新Item颜色
				if (pop == null || pop.isShowing() == false) {
					if(((List<Map<String, Object>>) mList.get(position).get(
							"secondList")).size()!=0)
						showSecondPopup((List<Map<String, Object>>) mList.get(
								position).get("secondList"));
				}
			}
		}
		// The listener is set on every bind so that a recycled view's listener uses the current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Recording the click before notifyDataSetChanged lets the redraw highlight this
				// row, and the name match above may then open its sub-list.
				selection = position;

				if (mList.get(position).get("type").toString().equals("menu")) {
					selected = mList.get(position).get("name").toString();
				}else if (mList.get(position).get("type").toString().equals("area")) {
					selected_area = mList.get(position).get("name").toString(); 
				}
				notifyDataSetChanged(); // 刷新listview
				List<Map<String, Object>> secondList = (List<Map<String, Object>>) mList
						.get(position).get("secondList");
				// An empty sub-list makes the row a leaf: the first-level popup closes and data
				// loads straight from the row id.
				if (secondList.size() == 0) {
					IndexLifeByTypeActivity.pop.dismiss();
					new IndexLifeByTypeGetData(IndexLifeByTypeActivity.DRAG_INDEX,
							context, activity, mList.get(position).get("id")
									.toString()).execute();
					// A leaf named "精选" sets the type fields. For example, with id "5" it sets
					// typeid to "5", sets first to true and puts "精选" in both index_life_type_one
					// and the title. Every other leaf is stored as an area.
					if(mList.get(position).get("name").toString().equals("精选")){
						IndexLifeByTypeActivity.typename = mList.get(position).get("name").toString();
						IndexLifeByTypeActivity.typeid = mList.get(position).get("id")
								.toString();
						IndexLifeByTypeActivity.first = true;
						IndexLifeByTypeActivity.index_life_type_one.setText(mList
								.get(position).get("name").toString());
						IndexLifeByTypeActivity.index_life_type_tilte.setText("精选");
					}else{
						IndexLifeByTypeActivity.area = true;
						IndexLifeByTypeActivity.areaid = mList.get(position).get("id")
								.toString();
						IndexLifeByTypeActivity.index_life_type_two.setText(mList
								.get(position).get("name").toString());
					}
				} else {
				// Rows with sub-items are filed by IndexLifeByTypeActivity.type; the saved name is
				// what the second adapter restores when a sub-row has subid "0".
				if (IndexLifeByTypeActivity.type.equals("first")) {
					IndexLifeByTypeActivity.first = false;
					IndexLifeByTypeActivity.typename = mList.get(position).get("name").toString();
					IndexLifeByTypeActivity.typeid = mList
							.get(position).get("id").toString();
				} else {
					IndexLifeByTypeActivity.area = false;
					IndexLifeByTypeActivity.areaname = mList.get(position).get("name").toString();
					IndexLifeByTypeActivity.areaid = mList
							.get(position).get("id").toString();
				}
					if (pop == null || pop.isShowing() == false) {
						showSecondPopup(secondList);
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * The popup is sized to half the screen in each direction from the display metrics (a
	 * 1080x1920 display gives 540x960). It is not focusable, and it is anchored directly below
	 * showView.
	 */
	private void showSecondPopup(
			List<Map<String, Object>> secondList) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.index_life_second_popup, null);
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		pop = new PopupWindow(view, width / 2, height / 2, false);
		// Outside touches only dismiss a PopupWindow that has a background, so an empty drawable
		// is set here.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.showAsDropDown(showView, 0, 0);
		ListView listview = (ListView) view
				.findViewById(R.id.index_life_second_popup_listview);
		// The adapter is attached after the popup is shown, and the list fills in on the next
		// layout pass.
		IndexLifeTypeSecondAdapter adapter = new IndexLifeTypeSecondAdapter(
				context, activity, secondList);
		listview.setAdapter(adapter);
	}

	public final class ViewHolder {
		public TextView index_life_more_item_text;
		public ImageView index_life_more_item_image;
	}
}

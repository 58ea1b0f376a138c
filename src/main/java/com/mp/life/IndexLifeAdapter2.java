/*
 * Binds item maps to feed rows. On top of the avatar, cover, title, description, address and
 * distance, each row shows a label taken from the "specialname" value. A like tap with no stored
 * uid calls LoginUtil.showLogin. Otherwise it builds an IndexLifePopup for the row's "tid" and
 * hands it the view given to the constructor together with the row's like icon. Avatar taps open
 * either the user's own settings screen or another user's. Row taps save the position and cover
 * data in MyApplication's static fields, then pick a detail activity from the "special" code.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.R;
import com.mp.maoguo.SettingVersionTwoActivity;
import com.mp.maoguo.SettingVersionTwoOtherActivity;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本类实现主页列表的适配器
 */
public class IndexLifeAdapter2 extends BaseAdapter {
	/**
	 * This is the backing list read by every adapter method. It is public, so callers can change
	 * it and then call notifyDataSetChanged. Each map needs non-null values for all keys read in
	 * getView, including "specialname", because each value goes through toString.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private Activity activity;
	private IndexLifePopup indexPopup;
	private LoginUtil lu;
	/**
	 * A caller-supplied view that is passed to every popup on a like tap, in place of the row's
	 * own icon.
	 */
	private View show;
	private String formhash;
	/**
	 * Overwritten with the stored uid on every like tap; an empty string means nobody is logged
	 * in.
	 */
	private String uid = "";
	private Context context;
	private ImageLoader imageLoader;

	public IndexLifeAdapter2(Context context, List<Map<String, Object>> pList,
			Activity activity, String formhash,View show) {
		super();
		mInflater = LayoutInflater.from(context);
		this.activity = activity;
		// Built once here; it is used when a like tap finds no stored uid.
		this.lu = new LoginUtil(context, activity, null);
		this.formhash = formhash;
		this.context = context;
		this.show=show;
		imageLoader = ImageLoader.getInstance(context);
		// A null or empty list is replaced by a new list, so items added later to the caller's
		// empty list are not seen; add them through mList instead.
		if (null != pList && pList.size() > 0) {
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
		// The row id is the position, so ids shift when items are inserted or removed ahead of a
		// row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Only a new row is inflated and looked up. A recycled row brings its holder from the tag,
		// so every view below must be set again for the current position.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_list_item,
					null);
			holder.index_life_list_item_imageView = (ImageView) convertView
					.findViewById(R.id.index_life_list_item_imageView);
			holder.index_life_list_item_like = (ImageView) convertView
					.findViewById(R.id.index_life_list_item_like);
			holder.index_life_list_item_photo = (CircularImage) convertView
					.findViewById(R.id.index_life_list_item_photo);
			holder.index_life_list_item_shop_name = (TextView) convertView
					.findViewById(R.id.index_life_list_item_shop_name);
			holder.index_life_list_item_shop_addr = (TextView) convertView
					.findViewById(R.id.index_life_list_item_shop_addr);
			holder.index_life_list_item_shop_desc = (TextView) convertView
					.findViewById(R.id.index_life_list_item_shop_desc);
			holder.index_life_list_item_shop_mark = (TextView) convertView
					.findViewById(R.id.index_life_list_item_shop_mark);
			holder.index_life_list_item_board = (TextView) convertView
			 .findViewById(R.id.index_life_list_item_board);
			holder.index_life_list_item_shop_addr_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_list_item_shop_addr_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set first so a recycled row does not keep showing the previous item's
		// avatar while the new one loads.
		holder.index_life_list_item_photo
				.setImageResource(R.drawable.noavatar_small);
		imageLoader.addTask(mList.get(position).get("authorImage").toString(),
				holder.index_life_list_item_photo);
		holder.index_life_list_item_photo
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The uid is read at tap time. If it equals the author id, the
						// own-settings screen opens with no extras; otherwise the author's uid and
						// name are passed.
						SharedPreferences sp = context.getSharedPreferences(
								"userinfo", 0);
						String uida = sp.getString("uid", "");
						if (mList.get(position).get("authorid").toString()
								.equals(uida)) {
							Intent intent = new Intent(context,
									SettingVersionTwoActivity.class);
							activity.startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									SettingVersionTwoOtherActivity.class);
							intent.putExtra("uid",
									mList.get(position).get("authorid")
											.toString());
							intent.putExtra("username", mList.get(position)
									.get("author").toString());
							activity.startActivity(intent);
						}
					}
				});

		// The cover is reset to the empty photo before the universal image loader fetches the
		// "image" URL.
		holder.index_life_list_item_imageView
				.setImageResource(R.drawable.empty_photo);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.displayImage(mList.get(position).get("image").toString(),
						holder.index_life_list_item_imageView,
						new CommonUtil.AnimateFirstDisplayListener());
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// The layout params object is changed in place. For example, a screen 720 pixels wide
		// gives a cover 504 pixels tall.
		android.view.ViewGroup.LayoutParams params = holder.index_life_list_item_imageView
				.getLayoutParams();
		// 图片高度为屏幕宽度的 7/10
		params.height = (width * 7) / 10;
		// The board label is made visible and filled from "specialname" on every bind, so a
		// recycled row always shows the current item's value.
		holder.index_life_list_item_board.setVisibility(View.VISIBLE);
		    holder.index_life_list_item_board.setText(mList.get(position).get("specialname").toString());
		holder.index_life_list_item_shop_name.setText(Html.fromHtml(mList.get(
				position).get("subject").toString()));

		// Both "0" and the empty string hide the description. Its text is still set below.
		if (mList.get(position).get("intro").toString().equals("0")
				|| mList.get(position).get("intro").toString().equals(""))
			holder.index_life_list_item_shop_desc.setVisibility(View.GONE);
		else
			holder.index_life_list_item_shop_desc.setVisibility(View.VISIBLE);

		// The same two values hide the whole address layout.
		if (mList.get(position).get("address").toString().equals("0")
				|| mList.get(position).get("address").toString().equals(""))
			holder.index_life_list_item_shop_addr_layout
					.setVisibility(View.GONE);
		else
			holder.index_life_list_item_shop_addr_layout
					.setVisibility(View.VISIBLE);

		holder.index_life_list_item_shop_desc.setText(mList.get(position)
				.get("intro").toString());
		holder.index_life_list_item_shop_addr.setText(mList.get(position)
				.get("address").toString());
		// Only the exact string "0m" hides the distance. Any other value, such as "1.2km", is
		// shown unchanged.
		if (mList.get(position).get("distance").toString().equals("0m"))
			holder.index_life_list_item_shop_mark.setVisibility(View.GONE);
		else {
			holder.index_life_list_item_shop_mark.setVisibility(View.VISIBLE);
			holder.index_life_list_item_shop_mark.setText(mList.get(position)
					.get("distance").toString());
		}

		// The tag follows the icon: "0" when not collected and "1" for any other value, so the
		// state can be read from the view alone.
		if (mList.get(position).get("iscollected").toString().equals("0")) {
			holder.index_life_list_item_like
					.setImageResource(R.drawable.index_life_item_like);
			holder.index_life_list_item_like.setTag("0");
		} else {
			holder.index_life_list_item_like
					.setImageResource(R.drawable.index_life_item_like1);
			holder.index_life_list_item_like.setTag("1");
		}

		// The listener is attached again on every bind because a recycled row may now stand for
		// another position.
		holder.index_life_list_item_like.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = context.getSharedPreferences("userinfo",
						0);
				uid = sp.getString("uid", "");
				// With no stored uid, login is left to LoginUtil and no popup is created.
				if (uid.equals("")) {
					 lu.showLogin();
				} else {
					// The position goes into a static field before the popup is built, so later
					// code knows which row was liked.
					MyApplication.clickPosition = position;
					String tid = mList.get(position).get("tid").toString();
					// A new popup is created on each tap with this adapter and the form hash. It
					// receives the constructor's show view and the row's like icon.
					indexPopup = new IndexLifePopup(IndexLifeAdapter2.this,
							context, formhash);
					indexPopup.addXinYuanPop(activity,
							show, tid,
							holder.index_life_list_item_like);
				}
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int[] location = new int[2];
				holder.index_life_list_item_imageView
						.getLocationOnScreen(location);
				// The cover's top on screen, minus 150 pixels, goes into MyApplication.Y. For
				// example, a top of 600 stores 450. Yurl receives the cover URL.
				int Y = location[1];
				MyApplication.Y = Y - 150;
				MyApplication.Yurl = mList.get(position).get("image")
						.toString();
				MyApplication.clickPosition = position;
				String tid = mList.get(position).get("tid").toString();
				String special = mList.get(position).get("special").toString();

				Intent intent = null;
				// The "special" string selects one of five detail activities ("14", "10", "9",
				// "18", "17"). Any other value leaves intent null, and the tap does nothing.
				if (special.equals("14"))
					intent = new Intent(context, IndexLifeDetailActivity.class);
				else if (special.equals("10"))
					intent = new Intent(context, MainEventDetailActivity.class);
				else if (special.equals("9"))
					intent = new Intent(context, NearDetailActivity.class);
				else if (special.equals("18"))
					intent = new Intent(context, GonglueDetailActivity.class);
				else if (special.equals("17"))
					intent = new Intent(context, FromMyCardDetailActivity.class);

				if (null != intent) {
					intent.putExtra("tid", tid);
					activity.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds a row's child views, including the board label, so lookups run once per inflated row.
	 * It is kept as the row's tag.
	 */
	public final class ViewHolder {
		public ImageView index_life_list_item_imageView,
				index_life_list_item_like;
		public CircularImage index_life_list_item_photo;
		public TextView index_life_list_item_shop_name,
				index_life_list_item_shop_addr, index_life_list_item_shop_desc,
				index_life_list_item_shop_mark,index_life_list_item_board;
		public LinearLayout  index_life_list_item_shop_addr_layout;
	}
}

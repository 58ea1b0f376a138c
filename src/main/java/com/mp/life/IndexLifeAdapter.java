/*
 * Binds a list of item maps to feed rows and turns taps on a row's parts into navigation. getView
 * fills a new or recycled row through its ViewHolder, starts the avatar and cover image loads,
 * sizes the cover, and hides optional fields according to the map's values. Each tap reads the
 * logged-in uid from the "userinfo" preferences when it happens. Before showing IndexLifePopup or
 * starting a detail activity, the like and row taps write the tapped position into static fields
 * of MyApplication, and the row tap also writes the cover's data there.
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
import com.mp.maoguo.LoginActivity;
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

public class IndexLifeAdapter extends BaseAdapter {
	/**
	 * This is the backing list that every adapter method reads. It is public, so callers can
	 * change it and then call notifyDataSetChanged. Each map needs a non-null value under every
	 * key getView reads, because each value goes through toString.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private Activity activity;
	private IndexLifePopup indexPopup;
	private LoginUtil lu;
	private String formhash;
	/**
	 * Overwritten with the stored uid on every like tap; an empty string means nobody is logged
	 * in.
	 */
	private String uid = "";
	private Context context;
	private ImageLoader imageLoader;

	public IndexLifeAdapter(Context context, List<Map<String, Object>> pList,
			Activity activity, String formhash) {
		super();
		mInflater = LayoutInflater.from(context);
		this.activity = activity;
		this.lu = new LoginUtil(context, activity, null);
		this.formhash = formhash;
		this.context = context;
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
		// The row id is just the position, so a row's id changes when items are inserted or
		// removed ahead of it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflation and view lookups run only for a new row. A recycled row reuses the holder kept
		// in its tag, so every view below must be reset for the new position.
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
						// The uid is read at tap time, not at bind time, so a login or logout
						// after the row was bound is respected. A match opens the own-settings
						// screen with no extras; any other uid passes the author's uid and name.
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

		// The cover gets the same reset before the universal image loader fetches the "image" URL
		// into it.
		holder.index_life_list_item_imageView
				.setImageResource(R.drawable.empty_photo);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.displayImage(mList.get(position).get("image").toString(),
						holder.index_life_list_item_imageView,
						new CommonUtil.AnimateFirstDisplayListener());
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// The layout params object is changed in place. For example, a screen 1080 pixels wide
		// gives a cover 756 pixels tall.
		android.view.ViewGroup.LayoutParams params = holder.index_life_list_item_imageView
				.getLayoutParams();
		// 图片高度为屏幕宽度的 7/10
		params.height = (width * 7) / 10;
		holder.index_life_list_item_shop_name.setText(Html.fromHtml(mList.get(
				position).get("subject").toString()));

		// Both "0" and the empty string mean there is no description. The text is still set
		// further down even when the view is hidden.
		if (mList.get(position).get("intro").toString().equals("0")
				|| mList.get(position).get("intro").toString().equals(""))
			holder.index_life_list_item_shop_desc.setVisibility(View.GONE);
		else
			holder.index_life_list_item_shop_desc.setVisibility(View.VISIBLE);

		// Both "0" and the empty string hide the whole address layout, not just its text view.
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
		// Exactly "0m" hides the distance label. Any other string, such as "350m", is shown as it
		// is.
		if (mList.get(position).get("distance").toString().equals("0m"))
			holder.index_life_list_item_shop_mark.setVisibility(View.GONE);
		else {
			holder.index_life_list_item_shop_mark.setVisibility(View.VISIBLE);
			holder.index_life_list_item_shop_mark.setText(mList.get(position)
					.get("distance").toString());
		}

		// The tag mirrors the drawn state: "0" for not collected and "1" for any other value. Code
		// that holds only the view can read the state from it.
		if (mList.get(position).get("iscollected").toString().equals("0")) {
			holder.index_life_list_item_like
					.setImageResource(R.drawable.index_life_item_like);
			holder.index_life_list_item_like.setTag("0");
		} else {
			holder.index_life_list_item_like
					.setImageResource(R.drawable.index_life_item_like1);
			holder.index_life_list_item_like.setTag("1");
		}

		// Listeners are attached again on each bind because a recycled row may now show another
		// position. Each closure captures its own final position.
		holder.index_life_list_item_like.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = context.getSharedPreferences("userinfo",
						0);
				uid = sp.getString("uid", "");
				// With no stored uid, the tap opens the login screen and no popup is created.
				if (uid.equals("")) {
					context.startActivity(new Intent(context,
							LoginActivity.class));
				} else {
					// The tapped position goes into a static field before the popup is built, so
					// later code can tell which row was acted on.
					MyApplication.clickPosition = position;
					String tid = mList.get(position).get("tid").toString();
					// A new popup is created on each tap with this adapter and the form hash. The
					// like icon is passed both as the view argument and as the last argument.
					indexPopup = new IndexLifePopup(IndexLifeAdapter.this,
							context, formhash);
					indexPopup.addXinYuanPop(activity,
							holder.index_life_list_item_like, tid,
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
				// The cover's top edge on screen, minus 150 pixels, is stored in MyApplication.Y.
				// For example, a cover whose top is at 400 stores 250. The cover URL is stored
				// with it in Yurl.
				int Y = location[1];
				MyApplication.Y = Y - 150;
				MyApplication.Yurl = mList.get(position).get("image")
						.toString();
				MyApplication.clickPosition = position;
				String tid = mList.get(position).get("tid").toString();
				String special = mList.get(position).get("special").toString();

				Intent intent = null;
				// The "special" string picks the detail screen, with one activity each for "14",
				// "10", "9", "18" and "17". Any other value leaves intent null, and the tap does
				// nothing.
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
	 * Caches a row's child views so findViewById runs once per inflated row. It is stored as the
	 * row's tag.
	 */
	public final class ViewHolder {
		public ImageView index_life_list_item_imageView,
				index_life_list_item_like;
		public CircularImage index_life_list_item_photo;
		public TextView index_life_list_item_shop_name,
				index_life_list_item_shop_addr, index_life_list_item_shop_desc,
				index_life_list_item_shop_mark;
		private LinearLayout index_life_list_item_shop_addr_layout;
	}
}

/*
 * Renders each wish list row with its name, thread count, an asynchronously loaded icon and a
 * collected or not-collected heart, and turns a tap into a Liked task. Each row map must hold the
 * keys name, threadnum, icon, iscollected and ctid, as GetMyXyList builds them; a missing key
 * fails at toString. The heart's state is kept in the heart view's tag during binding, and the
 * click listener reads that tag. It then passes "0" or "1" to Liked together with the thread id,
 * the formhash, the list's ctid, the outside image, the name and the icon.
 */
package com.mp.life.event;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.life.Liked;
import com.mp.maoguo.R;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainEventPopupAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	List<Map<String, Object>> mList;
	private ImageLoader imageLoader;
	private LoginUtil lu;
	private String uid = "";
	private Context context;
	private String tid;
	private String formhash;
	private ImageView outImage;

	public MainEventPopupAdapter(Context context,
			List<Map<String, Object>> pList, Activity activity,
			String formhash, String tid, ImageView outImage) {
		this.formhash = formhash;
		this.context = context;
		this.tid = tid;
		this.outImage = outImage;
		mInflater = LayoutInflater.from(context);
		lu = new LoginUtil(context, activity, null);
		imageLoader = ImageLoader.getInstance(context);
		// A null or empty input becomes a fresh empty list, so getCount returns 0 instead of
		// failing.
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

		ViewHolder holder = null;
		// Standard holder reuse: views are looked up once per inflated row and kept in the row's
		// tag, and recycled rows reuse them.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.index_life_popup_item,
					null);

			holder.index_life_popup_item_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_popup_item_layout);
			holder.index_life_popup_item_text = (TextView) convertView
					.findViewById(R.id.index_life_popup_item_text);
			holder.index_life_popup_item_image = (ImageView) convertView
					.findViewById(R.id.index_life_popup_item_image);
			holder.index_life_popup_item_pic = (ImageView) convertView
					.findViewById(R.id.index_life_popup_item_pic);
			holder.index_life_popup_item_count = (TextView) convertView
					.findViewById(R.id.index_life_popup_item_count);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.index_life_popup_item_text.setText(mList.get(position).get("name").toString());

		holder.index_life_popup_item_count.setText(mList.get(position)
				.get("threadnum").toString());
		// The placeholder is set before the asynchronous load so a recycled row does not briefly
		// show the previous row's icon.
		holder.index_life_popup_item_pic.setImageResource(R.drawable.empty_photo);
		// This uses the Universal Image Loader singleton, not the imageLoader field built in the
		// constructor.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.displayImage(mList.get(position).get("icon").toString(),
						holder.index_life_popup_item_pic);

		// Only the value "0" means not collected; any other value shows the filled heart and
		// stores tag "1".
		if (mList.get(position).get("iscollected").toString().equals("0")) {
			holder.index_life_popup_item_image
					.setImageResource(R.drawable.index_life_item_like);
			holder.index_life_popup_item_image.setTag("0");
		} else {
			holder.index_life_popup_item_image
					.setImageResource(R.drawable.index_life_item_like1);
			holder.index_life_popup_item_image.setTag("1");
		}

		// A final copy lets the anonymous listener read this row's heart tag when it is tapped.
		final ViewHolder holder1 = holder;
		// Each bind sets a new listener, so a recycled view always acts on the position it
		// currently shows.
		holder.index_life_popup_item_layout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String ctid = mList.get(position).get("ctid")
								.toString();

						// The flag sent reflects the heart at tap time. The tag is not changed
						// here, so it only changes when the row is bound again with new data.
						if (holder1.index_life_popup_item_image.getTag()
								.toString().equals("0")) {// 未收藏
							new Liked("0", context, tid, formhash, ctid,
									outImage, mList.get(position).get("name")
											.toString(), mList.get(position)
											.get("icon").toString()).execute();
						} else {// 已收藏
							new Liked("1", context, tid, formhash, ctid,
									outImage, mList.get(position).get("name")
											.toString(), mList.get(position)
											.get("icon").toString()).execute();
						}
					}
				});

		return convertView;
	}

	public final class ViewHolder {
		public LinearLayout index_life_popup_item_layout;
		public TextView index_life_popup_item_text;
		public ImageView index_life_popup_item_image;
		public ImageView index_life_popup_item_pic;
		public TextView index_life_popup_item_count;
	}

}

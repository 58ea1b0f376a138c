/*
 * Lays out a list of comment items as rows of three cards: only adapter positions that are
 * multiples of three draw content, each showing its own item and the next two, while the other
 * positions hide their outer layout. A card shows the first thumbnail of its item when the item's
 * "list" entry is non-empty, otherwise the author and the message rendered from HTML. Card heights
 * come from the screen width when a row view is first inflated. Tapping a card opens
 * CommentDetailActivity with the item's tid, pid and a position string equal to the item's own
 * index plus two. Spacer views fill the empty slots of the last row, chosen by the item count
 * modulo three.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.life.CommentDetailActivity;
import com.mp.life.IndexLifeComment;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each map in mList must carry "list" (a List<String>), "strArray_thumb", "author", "message",
 * "tid" and "pid"; getView reads them with a cast or toString(), so a missing key throws while
 * binding or when a card is tapped.
 */
public class MyCardListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Public so callers can read or replace the backing data; the list view only redraws after
	 * notifyDataSetChanged().
	 */
	public List<Map<String, Object>> mList;
	private String uid = "";
	private LoginUtil lu;
	private String formhash;
	private Context context;
	private CommonUtil commonUtil;
	private Activity activity;
	private RelativeLayout index_life_detail_comment_layout;
	private EditText index_life_detail_comment_edit;
	private ImageLoader imageLoader;

	public MyCardListAdapter(Context context, List<Map<String, Object>> pList,
			Activity activity, String formhash,
			RelativeLayout index_life_detail_comment_layout,
			EditText index_life_detail_comment_edit) {
		mInflater = LayoutInflater.from(context);
		lu = new LoginUtil(context, activity, IndexLifeComment.class);
		this.formhash = formhash;
		this.context = context;
		commonUtil = new CommonUtil(context);
		this.activity = activity;
		this.index_life_detail_comment_layout = index_life_detail_comment_layout;
		this.index_life_detail_comment_edit = index_life_detail_comment_edit;
		imageLoader = ImageLoader.getInstance(context);
		// A null or empty input is replaced by a fresh ArrayList, so mList is never null; with an
		// empty input the caller's list object is not shared, and items later added to it do not
		// reach the adapter.
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	/**
	 * Counts items, not rows of three, so the list view asks for size() positions and two of every
	 * three render hidden.
	 */
	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds the group of three that starts at position when position is a multiple of three; since
	 * a recycled convertView can come back for any position, the visibilities used below are set
	 * again on each bind instead of being trusted from the previous one.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A newly inflated view looks up its children once and keeps them in a ViewHolder stored
		// as the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_cardlist_item, null);
			holder.my_cardlist_item_outView = convertView
					.findViewById(R.id.my_cardlist_item_outView);
			holder.my_cardlist_item_outLayout = (LinearLayout) convertView
					.findViewById(R.id.my_cardlist_item_outLayout);

			holder.my_cardlist_item_image = (ImageView) convertView
					.findViewById(R.id.my_cardlist_item_image);
			holder.my_cardlist_item_layout = (LinearLayout) convertView
					.findViewById(R.id.my_cardlist_item_layout);
			holder.my_cardlist_item_title = (TextView) convertView
					.findViewById(R.id.my_cardlist_item_title);
			holder.my_cardlist_item_message = (TextView) convertView
					.findViewById(R.id.my_cardlist_item_message);
			holder.my_cardlist_item_nullview = convertView
					.findViewById(R.id.my_cardlist_item_nullview);
			holder.my_cardlist_item_onelayout = (RelativeLayout) convertView
					.findViewById(R.id.my_cardlist_item_onelayout);

			holder.my_cardlist_item_twolayout = (RelativeLayout) convertView
					.findViewById(R.id.my_cardlist_item_twolayout);
			holder.my_cardlist_item_image2 = (ImageView) convertView
					.findViewById(R.id.my_cardlist_item_image2);
			holder.my_cardlist_item_layout2 = (LinearLayout) convertView
					.findViewById(R.id.my_cardlist_item_layout2);
			holder.my_cardlist_item_title2 = (TextView) convertView
					.findViewById(R.id.my_cardlist_item_title2);
			holder.my_cardlist_item_message2 = (TextView) convertView
					.findViewById(R.id.my_cardlist_item_message2);

			holder.my_cardlist_item_threelayout = (RelativeLayout) convertView
					.findViewById(R.id.my_cardlist_item_threelayout);
			holder.my_cardlist_item_image3 = (ImageView) convertView
					.findViewById(R.id.my_cardlist_item_image3);
			holder.my_cardlist_item_layout3 = (LinearLayout) convertView
					.findViewById(R.id.my_cardlist_item_layout3);
			holder.my_cardlist_item_title3 = (TextView) convertView
					.findViewById(R.id.my_cardlist_item_title3);
			holder.my_cardlist_item_message3 = (TextView) convertView
					.findViewById(R.id.my_cardlist_item_message3);
			holder.my_cardlist_item_three_nullview = convertView
					.findViewById(R.id.my_cardlist_item_three_nullview);

			// 高度
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			// Card height is derived from the screen width, not its height: on a 1080-pixel-wide
			// screen each text layout gets 1080 / 3 = 360 px and each image 360 - 20 = 340 px. The
			// cast above requires context to be an Activity.
			int height = dm.widthPixels;
			ViewGroup.LayoutParams lp = holder.my_cardlist_item_image
					.getLayoutParams();
			lp.height = height / 3 - 20;

			ViewGroup.LayoutParams lp1 = holder.my_cardlist_item_layout
					.getLayoutParams();
			lp1.height = height / 3;

			ViewGroup.LayoutParams lp2 = holder.my_cardlist_item_image2
					.getLayoutParams();
			lp2.height = height / 3 - 20;

			ViewGroup.LayoutParams lp3 = holder.my_cardlist_item_layout2
					.getLayoutParams();
			lp3.height = height / 3;

			ViewGroup.LayoutParams lp4 = holder.my_cardlist_item_image3
					.getLayoutParams();
			lp4.height = height / 3 - 20;

			ViewGroup.LayoutParams lp5 = holder.my_cardlist_item_layout3
					.getLayoutParams();
			lp5.height = height / 3;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the first index of each group draws; with 7 items, positions 0, 3 and 6 show rows
		// holding items 0-2, 3-5 and 6.
		if (position % 3 == 0) {
			holder.my_cardlist_item_outLayout.setVisibility(View.VISIBLE);
			// outView starts hidden and is shown further down only when the group has no second
			// item.
			holder.my_cardlist_item_outView.setVisibility(View.GONE);

			List<String> list = (List<String>) mList.get(position).get("list");

			// A non-empty "list" means the item has pictures: the first comma-separated entry of
			// "strArray_thumb" is loaded, so "a.jpg,b.jpg" shows a.jpg.
			if (list.size() > 0) {

				holder.my_cardlist_item_image.setVisibility(View.VISIBLE);
				holder.my_cardlist_item_layout.setVisibility(View.GONE);

				com.nostra13.universalimageloader.core.ImageLoader.getInstance()
						.displayImage(
								mList.get(position).get("strArray_thumb")
										.toString().split(",")[0],
								holder.my_cardlist_item_image);

			} else {
				holder.my_cardlist_item_image.setVisibility(View.GONE);
				holder.my_cardlist_item_layout.setVisibility(View.VISIBLE);
				holder.my_cardlist_item_title.setText(mList.get(position)
						.get("author").toString());
				holder.my_cardlist_item_message.setText(Html.fromHtml(mList
						.get(position).get("message").toString()));
			}

			// The second card exists only when position + 1 is in range; otherwise both later
			// cards are hidden and outView takes their space.
			if (position + 1 < mList.size()) {

				holder.my_cardlist_item_twolayout.setVisibility(View.VISIBLE);

				// Copied into a final local so the click listener can capture it; the listener
				// reads mList when tapped, so it sees the list as it is at that moment.
				final int second = position + 1;
				List<String> listLayout2 = (List<String>) mList.get(second)
						.get("list");

				if (listLayout2.size() > 0) {

					holder.my_cardlist_item_image2.setVisibility(View.VISIBLE);
					holder.my_cardlist_item_layout2.setVisibility(View.GONE);

					com.nostra13.universalimageloader.core.ImageLoader.getInstance()
							.displayImage(
									mList.get(second).get("strArray_thumb")
											.toString().split(",")[0],
									holder.my_cardlist_item_image2);

				} else {
					holder.my_cardlist_item_image2.setVisibility(View.GONE);
					holder.my_cardlist_item_layout2.setVisibility(View.VISIBLE);
					holder.my_cardlist_item_title2.setText(mList.get(second)
							.get("author").toString());
					holder.my_cardlist_item_message2.setText(Html.fromHtml(mList
							.get(second).get("message").toString()));
				}
				holder.my_cardlist_item_twolayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {

								// 跳转到评论的详细页面
								Intent intent = new Intent(context,
										CommentDetailActivity.class);
								intent.putExtra("tid", mList.get(second)
										.get("tid").toString());
								intent.putExtra("pid", mList.get(second)
										.get("pid").toString());
								// Sends the tapped item's index plus two, e.g. "6" for the second
								// card of the row at position 3.
								intent.putExtra("position",
										(second + 1) + 1 + "");
								context.startActivity(intent);
							}
						});

			} else {
				holder.my_cardlist_item_threelayout.setVisibility(View.GONE);
				holder.my_cardlist_item_twolayout.setVisibility(View.GONE);
				holder.my_cardlist_item_outView.setVisibility(View.VISIBLE);
			}

			// The third card is filled only when position + 2 is in range, but its click listener
			// is attached either way; in a short last row the block below hides the card.
			final int three = position + 2;
			if (three < mList.size()) {
				holder.my_cardlist_item_threelayout.setVisibility(View.VISIBLE);

				List<String> listLayout3 = (List<String>) mList.get(three)
						.get("list");
				if (listLayout3.size() > 0) {
					holder.my_cardlist_item_image3.setVisibility(View.VISIBLE);
					holder.my_cardlist_item_layout3.setVisibility(View.GONE);

					com.nostra13.universalimageloader.core.ImageLoader.getInstance()
							.displayImage(
									mList.get(three).get("strArray_thumb")
											.toString().split(",")[0],
									holder.my_cardlist_item_image3);

				} else {
					holder.my_cardlist_item_image3.setVisibility(View.GONE);
					holder.my_cardlist_item_layout3.setVisibility(View.VISIBLE);
					holder.my_cardlist_item_title3.setText(mList.get(three)
							.get("author").toString());
					holder.my_cardlist_item_message3.setText(Html.fromHtml(mList
							.get(three).get("message").toString()));
				}

			}
			holder.my_cardlist_item_threelayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// 跳转到评论的详细页面

							Intent intent = new Intent(context,
									CommentDetailActivity.class);
							intent.putExtra("tid", mList.get(three).get("tid")
									.toString());
							intent.putExtra("pid", mList.get(three).get("pid")
									.toString());
							// Sends position + 4 as text, e.g. "7" for the row at position 3.
							intent.putExtra("position", (three + 2) + "");
							context.startActivity(intent);
						}
					});

			System.out.println("@@@@@@@@@@" + mList.size());
			// Both spacers are cleared first so a recycled view keeps none left over from an
			// earlier, shorter row.
			holder.my_cardlist_item_nullview.setVisibility(View.GONE);
			holder.my_cardlist_item_three_nullview.setVisibility(View.GONE);
			// position + 4 > size holds only for the last row. Traced: with 5 items the row at 3
			// holds two cards, so 5 % 3 = 2 hides the third card behind its spacer and (5 - 1) % 3
			// = 1 keeps the second card; with 4 items (4 - 1) % 3 = 0 also swaps the second card
			// for nullview; with 6 items the row at 3 ends the list exactly and the third card
			// stays visible.
			if (position + 4 > mList.size()) {
				if (mList.size() % 3 != 0) {
					holder.my_cardlist_item_three_nullview
							.setVisibility(View.VISIBLE);
					holder.my_cardlist_item_threelayout
							.setVisibility(View.GONE);

					if ((mList.size() - 1) % 3 != 0) {
						holder.my_cardlist_item_nullview
								.setVisibility(View.GONE);
						holder.my_cardlist_item_twolayout
								.setVisibility(View.VISIBLE);
					} else {
						holder.my_cardlist_item_nullview
								.setVisibility(View.VISIBLE);
						holder.my_cardlist_item_twolayout
								.setVisibility(View.GONE);
					}

				} else {
					holder.my_cardlist_item_three_nullview
							.setVisibility(View.GONE);
					holder.my_cardlist_item_threelayout
							.setVisibility(View.VISIBLE);
				}
			}

			System.out.println(mList.size() + "@@@@@@@" + position);

			// 跳转到详细页面
			final int position1 = position;
			// The first card opens the detail screen for the item at position itself; position1
			// holds the same index.
			holder.my_cardlist_item_onelayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// 跳转到评论的详细页面

							Intent intent = new Intent(context,
									CommentDetailActivity.class);
							intent.putExtra("tid", mList.get(position).get("tid")
									.toString());
							intent.putExtra("pid", mList.get(position).get("pid")
									.toString());
							intent.putExtra("position", (position1 + 1) + 1 + "");
							context.startActivity(intent);
						}
					});
		} else {
			// The second and third positions of each group hide their outer layout, since their
			// items are already drawn in the row that starts the group.
			holder.my_cardlist_item_outLayout.setVisibility(View.GONE);

		}

		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so findViewById runs once per view rather than on
	 * each bind.
	 */
	public final class ViewHolder {
		public LinearLayout my_cardlist_item_outLayout;// 最外面

		public ImageView my_cardlist_item_image;
		public LinearLayout my_cardlist_item_layout;
		public TextView my_cardlist_item_title;
		public TextView my_cardlist_item_message;
		public View my_cardlist_item_nullview;// 空出一块
		public RelativeLayout my_cardlist_item_onelayout;// 最外层

		public RelativeLayout my_cardlist_item_twolayout;// 最外层
		public ImageView my_cardlist_item_image2;
		public LinearLayout my_cardlist_item_layout2;
		public TextView my_cardlist_item_title2;
		public TextView my_cardlist_item_message2;

		public RelativeLayout my_cardlist_item_threelayout;// 最外层
		public ImageView my_cardlist_item_image3;
		public LinearLayout my_cardlist_item_layout3;
		public TextView my_cardlist_item_title3;
		public TextView my_cardlist_item_message3;
		private View my_cardlist_item_three_nullview;// 空出一块
		public View my_cardlist_item_outView;// 单独留出的空间
	}
}

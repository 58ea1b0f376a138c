/*
 * Builds the rows of a list that mixes ordinary posts with ad cards, where each item is a map
 * keyed by strings. getView reuses or inflates a row and checks the item's "adpost" value: "0"
 * shows the post section, and anything else shows the ad section. It then fills in text and images
 * and attaches click handlers that open detail screens, the login screen or a popup. Before
 * launching a screen, the handlers write static fields on MyApplication. Ad rows step through a
 * nested "adList" when the refresh icon is tapped, and the ad on screen is identified by the title
 * stored as a tag.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.mp.xinyuandan.XyDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexLifeAdapterByAd extends BaseAdapter {
	/**
	 * Never null. The constructor swaps a null or empty list for a new ArrayList, so items added
	 * later to an empty list passed in by the caller do not reach this adapter.
	 */
	public List<Map<String, Object>> mList;

	private LayoutInflater mInflater;
	/**
	 * Read again from the "userinfo" preferences on every like tap, and an empty value is taken to
	 * mean the user is not logged in.
	 */
	private String uid = "";
	private Activity activity;
	private LoginUtil lu;
	/**
	 * Only handed on to IndexLifePopup when a like tap builds a popup.
	 */
	private String formhash;

	private Context context;
	/**
	 * Anchor view passed to the popup in addXinYuanPop.
	 */
	private View show;

	/**
	 * Replaced with a new popup on every like tap by a logged-in user.
	 */
	private IndexLifePopup indexPopup;
	private ImageLoader imageLoader;

	public IndexLifeAdapterByAd(Context context, List<Map<String, Object>> list,
			Activity activity, String formhash, View show) {
		mInflater = LayoutInflater.from(context);
		this.activity = activity;
		lu = new LoginUtil(context, activity, null);
		this.formhash = formhash;
		this.context = context;
		this.show = show;
		// Avatars load through this loader, while post and ad images load through the Universal
		// Image Loader singleton.
		imageLoader = ImageLoader.getInstance(context);

		if (list != null && list.size() > 0) {
			mList = list;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when items are inserted or
		// removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// The views are looked up only when a row is first inflated and are cached in the tag.
		// Both the post and ad sections live in every row, so each bind must toggle their
		// visibility and set its own listeners again, or a recycled row would keep another
		// position's handlers.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.index_life_list_item, null);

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

			holder.index_life_item_noad = (LinearLayout) convertView
					.findViewById(R.id.index_life_item_noad);
			holder.index_life_item_ad = (RelativeLayout) convertView
					.findViewById(R.id.index_life_item_ad);
			holder.ad_image = (ImageView) convertView
					.findViewById(R.id.ad_image);
			holder.ad_title = (TextView) convertView
					.findViewById(R.id.ad_title);
			holder.ad_content = (TextView) convertView
					.findViewById(R.id.ad_content);
			holder.ad_button = (Button) convertView
					.findViewById(R.id.ad_button);
			holder.ad_view=(View)convertView
					.findViewById(R.id.ad_view);
			holder.ad_refere=(ImageView)convertView
					.findViewById(R.id.ad_refere);
			
			holder.index_life_list_item_shop_addr_layout=(LinearLayout)convertView.findViewById(R.id.index_life_list_item_shop_addr_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A string comparison, so any value other than "0", including "1", takes the ad branch.
		if (mList.get(position).get("adpost").toString().equals("0")) {
			// 不是广告
			holder.index_life_item_noad.setVisibility(View.VISIBLE);
			holder.index_life_item_ad.setVisibility(View.GONE);
			// The placeholder is set before the async load so a recycled row does not briefly show
			// the previous item's avatar.
			holder.index_life_list_item_photo
					.setImageResource(R.drawable.noavatar_small);
			imageLoader.addTask(mList.get(position).get("authorImage")
					.toString(), holder.index_life_list_item_photo);
			holder.index_life_list_item_photo
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The uid is read at tap time, so a login that happens after binding
							// still counts. Tapping your own avatar opens your own profile, and
							// any other author opens the other-user profile with that author's id
							// and name.
							String uid = context.getSharedPreferences(
									"userinfo", 0).getString("uid", "");
							if (!mList.get(position).get("authorid").toString()
									.equals(uid)) {
								Intent intent = new Intent(context,
										SettingVersionTwoOtherActivity.class);
								intent.putExtra("uid", mList.get(position).get("authorid").toString());
								intent.putExtra("username", mList.get(position).get("author").toString());
								activity.startActivity(intent);
							} else {
								Intent intent = new Intent(context,
										SettingVersionTwoActivity.class);
								activity.startActivity(intent);
							}
							
						}
					});
			holder.index_life_list_item_imageView
					.setImageResource(R.drawable.empty_photo);

			com.nostra13.universalimageloader.core.ImageLoader.getInstance()
					.displayImage(mList.get(position).get("image").toString(),
							holder.index_life_list_item_imageView,
							new CommonUtil.AnimateFirstDisplayListener());

			// The image height follows the screen width at 7/10 with integer division: a 1080 px
			// wide screen gives 756 px.
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels;
			ViewGroup.LayoutParams layoutParams = holder.index_life_list_item_imageView
					.getLayoutParams();

			layoutParams.height = width * 7 / 10;

			holder.index_life_list_item_board.setVisibility(View.VISIBLE);
			holder.index_life_list_item_board.setText(mList.get(position)
					.get("specialname").toString());
			holder.index_life_list_item_shop_name.setText(Html.fromHtml(mList
					.get(position).get("subject").toString()));

			// The description hides when intro is "0" or empty, but its text is still set just
			// below, so it is ready if a later bind shows it.
			if (mList.get(position).get("intro").toString().equals("0")||mList.get(position).get("intro").toString().equals("")) {
				holder.index_life_list_item_shop_desc.setVisibility(View.GONE);
			} else {
				holder.index_life_list_item_shop_desc
						.setVisibility(View.VISIBLE);
			}
			
			// Same rule for the address: "0" or empty hides the whole address layout.
			if (mList.get(position).get("address").toString().equals("0")||mList.get(position).get("address").toString().equals("")) {
				holder.index_life_list_item_shop_addr_layout.setVisibility(View.GONE);
			} else {
				holder.index_life_list_item_shop_addr_layout.setVisibility(View.VISIBLE);
			}
			
			holder.index_life_list_item_shop_desc.setText(mList.get(position)
					.get("intro").toString());
			holder.index_life_list_item_shop_addr.setText(mList.get(position)
					.get("address").toString());
			// A distance of exactly "0m" counts as no distance and hides the mark.
			if (mList.get(position).get("distance").toString().equals("0m")) {
				holder.index_life_list_item_shop_mark.setVisibility(View.GONE);
			} else {
				holder.index_life_list_item_shop_mark.setVisibility(View.VISIBLE);
				holder.index_life_list_item_shop_mark.setText(mList
						.get(position).get("distance").toString());
			}

			// 设置图片是否点赞
			if (mList.get(position).get("iscollected").toString().equals("0")) {
				holder.index_life_list_item_like
						.setImageResource(R.drawable.index_life_item_like);
				holder.index_life_list_item_like.setTag("0");
			} else {
				holder.index_life_list_item_like
						.setImageResource(R.drawable.index_life_item_like1);
				holder.index_life_list_item_like.setTag("1");
			}

			// A copy that never changes, because holder is reassigned above and so cannot be
			// captured by the anonymous listeners.
			final ViewHolder holder1 = holder;
			holder.index_life_list_item_like.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							uid = context.getSharedPreferences("userinfo", 0)
									.getString("uid", "");
							// Not logged in leads to LoginActivity; otherwise the tapped position
							// is recorded and a popup opens for the item's tid.
							if (uid.equals("")) {
								context.startActivity(new Intent(context,
										LoginActivity.class));
							} else {
								MyApplication.clickPosition = position;
								String tid = mList.get(position).get("tid")
										.toString();

								indexPopup = new IndexLifePopup(
										IndexLifeAdapterByAd.this, context,
										formhash);
								indexPopup.addXinYuanPop(activity, show, tid,
										holder1.index_life_list_item_like);
							}
						}
					});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// The screen position is taken at tap time, not bind time, so it reflects
					// scrolling. If the image top is at y 600, MyApplication.Y becomes 450.
					int[] location = new int[2];
					// 获取控件在屏幕中的位置,返回的数组分别为控件左顶点的 x、y 的值
					holder1.index_life_list_item_imageView
							.getLocationOnScreen(location);

					int y = location[1];

					MyApplication.Y = y - 150;

					MyApplication.Yurl = mList.get(position).get("image")
							.toString();

					MyApplication.clickPosition = position;

					String tid = mList.get(position).get("tid").toString();

					Intent intent = null;
					// The "special" code picks the detail screen: 14, 10, 9, 18 and 17 each map to
					// one activity. Any other code leaves intent null, and the tap does nothing.
					if (mList.get(position).get("special").toString()
							.equals("14")) {
						intent = new Intent(context,
								IndexLifeDetailActivity.class);

					} else if (mList.get(position).get("special").toString()
							.equals("10")) { // 主题活动
						intent = new Intent(context,
								MainEventDetailActivity.class);
					} else if (mList.get(position).get("special").toString()
							.equals("9")) { // 美食
						intent = new Intent(context, NearDetailActivity.class);
					} else if (mList.get(position).get("special").toString()
							.equals("18")) { // 攻略
						intent = new Intent(context,
								GonglueDetailActivity.class);
					} else if (mList.get(position).get("special").toString()
							.equals("17")) { // 信息咖啡馆
						intent = new Intent(context,
								FromMyCardDetailActivity.class);
					}
					if (intent != null) {
						// Every detail screen reached from a post row gets the same "tid" extra.
						intent.putExtra("tid", tid);
						activity.startActivity(intent);
					}
				}
			});

		} else {
			// 是广告，进行广告的处理
			holder.index_life_item_noad.setVisibility(View.GONE);
			holder.index_life_item_ad.setVisibility(View.VISIBLE);
			
			// The ad image and ad_view both take the full screen width, with height width*618/720:
			// 1080 px wide gives 927 px.
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels;
			ViewGroup.LayoutParams layoutParams = holder.ad_image
					.getLayoutParams();

			layoutParams.width=width;  
			layoutParams.height = width * 618 / 720;
			ViewGroup.LayoutParams layoutParams2 = holder.ad_view
					.getLayoutParams();
			layoutParams2.width = width;
			layoutParams2.height = width * 618 / 720;
			
			// Placeholder first, so a recycled row does not show the previous ad while the new
			// image loads.
			holder.ad_image.setImageResource(R.drawable.empty_photo);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mList.get(position).get("image").toString(), holder.ad_image);
			holder.ad_title.setText(mList.get(position).get("subject").toString());
			// The subject is kept in the tag so the refresh handler can find which adList entry is
			// on screen, even after the displayed ad has changed.
			holder.ad_title.setTag(mList.get(position).get("subject").toString());
			holder.ad_content.setText(mList.get(position).get("intro").toString());
			holder.ad_button.setText(mList.get(position).get("buttontext").toString());
			
			// Unchecked cast. Ad items are expected to carry "adList". It is captured per bind, so
			// each row cycles through its own item's list.
			final List<Map<String, Object>> adList=(List<Map<String, Object>>) mList.get(position).get("adList");
			
			
			final ViewHolder holder1 = holder;
			holder.ad_refere.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// One full linear turn around the icon's centre over 1000 ms as tap feedback.
					Animation ani = new RotateAnimation(0, 360,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					ani.setInterpolator(new LinearInterpolator());
					ani.setDuration(1000);
					holder1.ad_refere.startAnimation(ani);
					
					// The first entry whose subject matches the tag is shown as replaced by the
					// next one, wrapping from the last to index 0. With 3 ads and index 2 on
					// screen, index 0 is shown. If no subject matches, nothing changes.
					for(int i=0;i<adList.size();i++){
						if(adList.get(i).get("subject").toString().equals(holder1.ad_title.getTag().toString())){
							//找到了相等的标题
							if (i==adList.size()-1) {
								//是被点击的最后一个图片
								//那就划到第一个图片
								
								com.nostra13.universalimageloader.core.ImageLoader.getInstance()
								.displayImage(adList.get(0).get("image").toString(), holder1.ad_image);
								holder1.ad_title.setText(adList.get(0).get("subject").toString());
								holder1.ad_title.setTag(adList.get(0).get("subject").toString());
								holder1.ad_content.setText(adList.get(0).get("intro").toString());
								holder1.ad_button.setText(adList.get(0).get("buttontext").toString());
								
								// Rebinding the button makes it open the ad now on screen,
								// replacing the row-level handler set at bind time.
								holder1.ad_button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										
										MyApplication.Yurl = "";
										
										if (adList.get(0).get("type").toString()
												.equals("activity")) {
											Intent intent = new Intent(context,
													MainEventDetailActivity.class);
											intent.putExtra("tid", adList.get(0).get("itemid").toString());
											activity.startActivity(intent);
										} else {
											Intent intent = new Intent(context,
													XyDetailActivity.class);
											intent.putExtra("ctid", adList.get(0).get("itemid").toString());
											intent.putExtra("detail_title", adList.get(0).get("subject").toString());
											context.startActivity(intent);
										}
										
									}
								});
								
							}else{
								
								// Final so the button listener can capture which entry it opens.
								final int num=i+1;
								com.nostra13.universalimageloader.core.ImageLoader.getInstance()
								.displayImage(adList.get(num).get("image").toString(), holder1.ad_image);
								holder1.ad_title.setText(adList.get(num).get("subject").toString());
								holder1.ad_title.setTag(adList.get(num).get("subject").toString());
								holder1.ad_content.setText(adList.get(num).get("intro").toString());
								holder1.ad_button.setText(adList.get(num).get("buttontext").toString());
								
								holder1.ad_button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										
										MyApplication.Yurl = "";
										
										if (adList.get(num).get("type").toString()
												.equals("activity")) {
											Intent intent = new Intent(context,
													MainEventDetailActivity.class);
											intent.putExtra("tid", adList.get(num).get("itemid").toString());
											activity.startActivity(intent);
										} else {
											Intent intent = new Intent(context,
													XyDetailActivity.class);
											intent.putExtra("ctid", adList.get(num).get("itemid").toString());
											intent.putExtra("detail_title", adList.get(num).get("subject").toString());
											context.startActivity(intent);
										}
										
									}
								});
							}
							// Required: the tag now holds the next subject. Without the break, the
							// loop would match again at i+1 and keep advancing through the whole
							// list in one tap.
							break;
						}
					}
					
					
				}
			});
			
			 
			// Set on every bind, so a rebind points the button back at the row's own ad, matching
			// the title and image reset above. An item of type "activity" opens the event screen
			// with "tid", and any other type opens XyDetailActivity with "ctid" and the title.
			holder.ad_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					// Cleared before opening an ad target, whereas post taps set it to the tapped
					// image URL.
					MyApplication.Yurl = "";
					
					if (mList.get(position).get("type").toString()
							.equals("activity")) {
						Intent intent = new Intent(context,
								MainEventDetailActivity.class);
						intent.putExtra("tid", mList.get(position).get("itemid").toString());
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(context,
								XyDetailActivity.class);
						intent.putExtra("ctid", mList.get(position).get("itemid").toString());
						intent.putExtra("detail_title", mList.get(position).get("subject").toString());
						context.startActivity(intent);
					}
					
				}
			});
		}

		return convertView;
	}

	/**
	 * Holds the views of both row sections. The ad fields are private but still reachable from the
	 * outer adapter.
	 */
	public final class ViewHolder {
		public ImageView index_life_list_item_imageView;
		public CircularImage index_life_list_item_photo;
		public TextView index_life_list_item_shop_name;
		public TextView index_life_list_item_shop_addr;
		public TextView index_life_list_item_shop_desc;
		public TextView index_life_list_item_shop_mark;
		public TextView index_life_list_item_board;

		public ImageView index_life_list_item_like;

		private LinearLayout index_life_item_noad;
		private RelativeLayout index_life_item_ad;
		private ImageView ad_image;
		private TextView ad_title;
		private TextView ad_content;
		private Button ad_button;
		private View ad_view;
		private ImageView ad_refere;
		
		public LinearLayout index_life_list_item_shop_addr_layout;
	}

}

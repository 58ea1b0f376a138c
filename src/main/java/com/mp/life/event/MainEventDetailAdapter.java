/*
 * Binds the reply rows under a post, each a map of string-keyed fields, to list item views and
 * wires up each row's taps. getView inflates a new row or reuses a recycled one, caches its child
 * views in a ViewHolder, and fills in the avatar, name, floor number, time, like and view counts,
 * the message (with any quoted reply split off) and an optional square image. Each click listener
 * reads mList again at tap time, using the row's captured position and the login state stored in
 * the "userinfo" preferences. Taps open profile, reply, comment-detail or login screens, run a
 * like task, or show popups. The like and bottom-more handlers first point the static
 * mainEventDetailAdapter field at this adapter and set IndexLifeDetailAdapter's static field to
 * null.
 */
package com.mp.life.event;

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
import android.widget.Toast;

import com.mp.life.CommentDetailActivity;
import com.mp.life.IndexLifeComment;
import com.mp.life.IndexLifeCommentReturnActivity;
import com.mp.life.IndexLifeDetailAdapter;
import com.mp.life.LifeDetailClickLike;
import com.mp.life.LifeDetailCommentMorePop;
import com.mp.life.LifeDetailMorePopup;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.maoguo.SettingVersionTwoActivity;
import com.mp.maoguo.SettingVersionTwoOtherActivity;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainEventDetailAdapter extends BaseAdapter {
	/**
	 * Row data. Each map must hold every key that getView and the listeners read (imageurl,
	 * authorid, author, likes, views, isliked, pid, tid, fid, dateline, message, commentcount,
	 * list, strArray_thumb), because a missing key makes toString throw a NullPointerException.
	 * The field is public, so callers can change rows directly.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	public static MainEventDetailAdapter mainEventDetailAdapter;
	private RelativeLayout index_life_detail_comment_layout;
	private EditText index_life_detail_comment_edit;
	private CommonUtil commonUtil;
	private String formhash;
	private LoginUtil lu;
	/**
	 * Login id, read again from preferences on each avatar, name or reply tap, so a login made
	 * after the row was bound is seen. The like and comment handlers use their own local copy
	 * instead.
	 */
	private String uid = "";
	private Activity activity;

	/**
	 * formhash is passed unchanged to the like task and to the first more popup.
	 */
	public MainEventDetailAdapter(Context context, List<Map<String, Object>> pList, Activity activity, String formhash,
			RelativeLayout index_life_detail_comment_layout, EditText index_life_detail_comment_edit) {
		mInflater = LayoutInflater.from(context);

		// Keeps the instance built or tapped last reachable statically. Building a second adapter
		// replaces the first, and this reference keeps the passed context and activity alive.
		mainEventDetailAdapter = this;

		lu = new LoginUtil(context, activity, IndexLifeComment.class);

		this.formhash = formhash;
		this.context = context;
		this.commonUtil = new CommonUtil(context);
		this.activity = activity;
		this.index_life_detail_comment_layout = index_life_detail_comment_layout;
		this.index_life_detail_comment_edit = index_life_detail_comment_edit;

		// 实例化图片加载对象
		imageLoader = ImageLoader.getInstance(context);

		// A null or empty input list is replaced by a new empty list, so getCount never sees null.
		// In that case rows added later to the caller's list are not seen; only rows added through
		// mList are.
		if (pList != null && pList.size() > 0) {
			mList = pList;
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

	/**
	 * Row ids are positions, so they shift when rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Runs for each visible row. Each visibility and text set below has a value on both branches
	 * of its condition, because a recycled view still carries the previous row's state.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// Only a new row is inflated and searched with findViewById. The holder stored as the
		// view's tag lets recycled rows skip those lookups.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.index_life_detail_item, null);

			holder.index_life_detail_item_photo = (CircularImage) convertView
					.findViewById(R.id.index_life_detail_item_photo);

			// 姓名
			holder.index_life_detail_item_name = (TextView) convertView.findViewById(R.id.index_life_detail_item_name);

			// 评论
			holder.index_life_detail_item_talk = (TextView) convertView.findViewById(R.id.index_life_detail_item_talk);

			// 时间
			holder.index_life_detail_item_time = (TextView) convertView.findViewById(R.id.index_life_detail_item_time);

			// 回复的内容
			holder.index_life_detail_item_comment_text = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_comment_text);

			// 回复的名字
			holder.index_life_detail_item_comment_name = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_comment_name);

			holder.index_life_detail_item_recomment = (ImageView) convertView
					.findViewById(R.id.index_life_detail_item_recomment);

			// 楼数
			holder.index_life_detail_item_position = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_position);

			holder.index_life_detail_item_commentlist = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_commentlist);

			holder.index_life_detail_item_commentcount = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_commentcount);

			// like
			holder.index_life_detail_item_like = (TextView) convertView.findViewById(R.id.index_life_detail_item_like);

			// see
			holder.index_life_detail_item_see = (TextView) convertView.findViewById(R.id.index_life_detail_item_see);

			// 更多按钮
			holder.index_life_detail_item_pop = (ImageView) convertView.findViewById(R.id.index_life_detail_item_pop);

			// 图片
			holder.index_life_detail_item_imageview = (ImageView) convertView
					.findViewById(R.id.index_life_detail_item_imageview);

			// 赞点击
			holder.index_life_detail_item_zan_click_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_zan_click_layout);

			// 评论点击
			holder.index_life_detail_item_comment_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_comment_layout);

			// 赞点击里面的赞字
			holder.index_life_detail_item_zan_click = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_zan_click);

			// 列表底部more
			holder.index_life_detail_item_more = (RelativeLayout) convertView
					.findViewById(R.id.index_life_detail_item_more);

			holder.index_life_detail_item_likecount_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_likecount_layout);

			holder.index_life_detail_item_commentcount_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_commentcount_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The avatar is reset to the placeholder before the download is queued, so a recycled row
		// does not show the previous row's avatar until the new one arrives.
		holder.index_life_detail_item_photo.setImageResource(R.drawable.noavatar_small);
		imageLoader.addTask(mList.get(position).get("imageurl").toString(), holder.index_life_detail_item_photo);

		// 头像
		holder.index_life_detail_item_photo.setOnClickListener(new View.OnClickListener() {
			// Avatar tap: the row's authorid is compared with the stored uid. The user's own post
			// opens SettingVersionTwoActivity with no extras; anyone else's opens
			// SettingVersionTwoOtherActivity with uid and username extras. The name tap below
			// repeats this logic, so a change must be made in both places.
			public void onClick(View v) {
				uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				Intent intent;
				if (mList.get(position).get("authorid").toString().equals(uid)) {
					intent = new Intent(context, SettingVersionTwoActivity.class);
				} else {
					intent = new Intent(context, SettingVersionTwoOtherActivity.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
				}
				activity.startActivity(intent);
			}
		});

		// 楼数 (第几楼)
		holder.index_life_detail_item_position.setText("第" + (position + 2) + "楼");

		// 姓名
		holder.index_life_detail_item_name.setText(mList.get(position).get("author").toString());
		// like
		holder.index_life_detail_item_like.setText(mList.get(position).get("likes").toString());

		// see
		holder.index_life_detail_item_see.setText(mList.get(position).get("views").toString());

		// The tag carries the isliked string; the like layout gets the same tag further down.
		holder.index_life_detail_item_pop.setTag(mList.get(position).get("isliked").toString() + "");

		// 第一个more
		holder.index_life_detail_item_pop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// v: 按钮
				// position: 列表序号

				String detail_pid = mList.get(position).get("pid").toString(); // pid
				String detail_tid = mList.get(position).get("tid").toString(); // 帖子的tid
				String detail_fid = mList.get(position).get("fid").toString(); // fid
				String commentName = mList.get(position).get("author").toString();

				// A new popup is built on each tap with this row's like count view and the form
				// hash, then shown with the author name and the pid, tid and fid read at tap time.
				LifeDetailCommentMorePop mpop = new LifeDetailCommentMorePop(context, v, formhash,
						holder.index_life_detail_item_like);
				mpop.showPopup(commentName, detail_pid, detail_tid, detail_fid);
			}
		});

		// 姓名点击
		holder.index_life_detail_item_name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				Intent intent;
				if (mList.get(position).get("authorid").toString().equals(uid)) {
					intent = new Intent(context, SettingVersionTwoActivity.class);
				} else {
					intent = new Intent(context, SettingVersionTwoOtherActivity.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
				}
				activity.startActivity(intent);
			}
		});

		// 时间
		holder.index_life_detail_item_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));

		// 如果有引用
		String msg = mList.get(position).get("message").toString();
		// Quoted replies are split by fixed offsets. A message without "#999999",
		// "</blockquote>" and, inside the quote, " 发表于" is shown as plain text.
		int quoteStart = msg.indexOf("#999999");
		int quoteEnd = msg.indexOf("</blockquote>");
		// Worked example: with "#999999" at index 10 and "</blockquote>" at 40, the quote text is
		// characters 19 to 39 and the reply body starts at 65. The order and length checks keep
		// both substring calls in range, and the " 发表于" check keeps the name extraction below from
		// receiving -1.
		if (quoteStart != -1 && quoteEnd >= quoteStart + 9 && msg.length() >= quoteEnd + 25
				&& msg.substring(quoteStart + 9, quoteEnd).indexOf(" 发表于") != -1) {
			// 有引用内容

			String a = msg.substring(msg.indexOf("#999999") + 9, msg.indexOf("</blockquote>"));
			// The reply body runs from 25 characters past the start of "</blockquote>" to the end
			// and is rendered as HTML.
			String b = msg.substring(msg.indexOf("</blockquote>") + 25);

			// 先去掉多余部分
			holder.index_life_detail_item_talk.setText(Html.fromHtml(b));

			// 显示被评论的内容
			holder.index_life_detail_item_comment_text.setVisibility(View.VISIBLE);

			// 显示被评论的人
			holder.index_life_detail_item_comment_name.setVisibility(View.VISIBLE);

			// 提取 AAA 发表于 XXX 中的 AAA
			String otherName = a.substring(0, a.indexOf(" 发表于"));
			holder.index_life_detail_item_comment_name.setText(otherName);
		} else {
			// 没有引用内容
			holder.index_life_detail_item_talk.setText(Html.fromHtml(mList.get(position).get("message").toString()));
			// Both quote views are hidden here because a recycled row may still be showing a
			// quote.
			holder.index_life_detail_item_comment_text.setVisibility(View.GONE);
			holder.index_life_detail_item_comment_name.setVisibility(View.GONE);
		}

		List<Map<String, Object>> pilist = (List<Map<String, Object>>) mList.get(position).get("commentlist");

		// commentcount is shown as given. Its layout is hidden further down only when the value is
		// exactly the string "0".
		holder.index_life_detail_item_commentcount.setText(mList.get(position).get("commentcount").toString());

		// Tapping the row body opens CommentDetailActivity with tid, pid and the displayed floor
		// number as a string. Position 0 sends "2", which matches the 第2楼 label set above.
		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(context, CommentDetailActivity.class);
				intent.putExtra("tid", mList.get(position).get("tid").toString());
				intent.putExtra("pid", mList.get(position).get("pid").toString());
				intent.putExtra("position", (position + 2) + "");
				context.startActivity(intent);
			}
		});

		// 如果图片集合长度大于0，就把ImageView显示出来并且显示图片，否则隐藏。
		// 这里只取第一个图片
		List<String> list = (List<String>) mList.get(position).get("list");
		// A row shows an image only when its "list" entry is non-empty. The picture loaded is the
		// first comma-separated entry of strArray_thumb, not an element of list.
		if (list.size() > 0) {
			holder.index_life_detail_item_imageview.setVisibility(View.VISIBLE);

			// 自适应模块：宽高都取屏幕宽度
			DisplayMetrics metric = new DisplayMetrics();
			// Width and height both take the current screen width in pixels, so on a
			// 1080-pixel-wide screen the image area is 1080 by 1080.
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int screenWidth = metric.widthPixels;
			ViewGroup.LayoutParams mm = holder.index_life_detail_item_imageview.getLayoutParams();

			mm.width = screenWidth;
			mm.height = screenWidth;

			// Post images go through the Universal Image Loader singleton, while avatars go
			// through the project's ImageLoader.
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					mList.get(position).get("strArray_thumb").toString().split(",")[0],
					holder.index_life_detail_item_imageview);
		} else {
			holder.index_life_detail_item_imageview.setVisibility(View.GONE);
		}

		// 列表的回复按钮
		holder.index_life_detail_item_recomment.setOnClickListener(new View.OnClickListener() {

			// Reply button: with no stored uid it shows the LoginUtil login prompt, and a stored
			// username equal to the row's author shows a toast and stops. Otherwise
			// IndexLifeCommentReturnActivity opens with the row's pid, fid, author name,
			// from=lifeDetail, and tid sent twice, as hid_tid and as tid.
			public void onClick(View v) {
				uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				String username = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username",
						"");

				if (uid.equals("")) {
					lu.showLogin();
				} else if (username.equals(mList.get(position).get("author").toString())) {
					Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
				} else {
					String detail_pid = mList.get(position).get("pid").toString();
					String detail_tid = mList.get(position).get("tid").toString();
					String detail_fid = mList.get(position).get("fid").toString();
					String commentName = mList.get(position).get("author").toString();

					// 回复
					Intent intent = new Intent(context, IndexLifeCommentReturnActivity.class);
					intent.putExtra("hid_pid", detail_pid);
					intent.putExtra("hid_tid", detail_tid);
					intent.putExtra("hid_fid", detail_fid);
					intent.putExtra("tid", detail_tid);
					intent.putExtra("from", "lifeDetail");
					intent.putExtra("commentName", commentName);
					context.startActivity(intent);
				}
			}
		});

		holder.index_life_detail_item_zan_click_layout.setTag(mList.get(position).get("isliked").toString() + "");

		// Only the exact string "0" counts as not liked; any other value shows 已赞.
		if (mList.get(position).get("isliked").toString().equals("0")) {
			holder.index_life_detail_item_zan_click.setText("赞");
		} else {
			holder.index_life_detail_item_zan_click.setText("已赞");
		}

		// The like and comment count layouts are each hidden only when their value is exactly the
		// string "0".
		if (mList.get(position).get("likes").toString().equals("0")) {
			holder.index_life_detail_item_likecount_layout.setVisibility(View.GONE);
		} else {
			holder.index_life_detail_item_likecount_layout.setVisibility(View.VISIBLE);
		}

		if (mList.get(position).get("commentcount").toString().equals("0")) {
			holder.index_life_detail_item_commentcount_layout.setVisibility(View.GONE);
		} else {
			holder.index_life_detail_item_commentcount_layout.setVisibility(View.VISIBLE);
		}

		// 赞点击事件
		holder.index_life_detail_item_zan_click_layout.setOnClickListener(new View.OnClickListener() {

			// Like tap: with no stored uid it opens LoginActivity, and with no network it does
			// nothing. Otherwise it sets the static field to this adapter, sets
			// IndexLifeDetailAdapter's static field to null, and runs LifeDetailClickLike with
			// this row's position and its like layout, count and label views, passing the pid to
			// execute.
			public void onClick(View v) {
				String uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				String detail_pid = mList.get(position).get("pid").toString();
				if (uid.equals("")) {
					context.startActivity(new Intent(context, LoginActivity.class));
				} else {
					if (commonUtil.isNetworkAvailable()) {
						mainEventDetailAdapter = MainEventDetailAdapter.this;
						IndexLifeDetailAdapter.indexLifeDetailAdapter = null;
						LifeDetailClickLike fc = new LifeDetailClickLike(context, formhash, position,
								holder.index_life_detail_item_zan_click_layout, holder.index_life_detail_item_like,
								holder.index_life_detail_item_zan_click);
						fc.execute(detail_pid);
					}
				}
			}
		});

		// 评论节点
		holder.index_life_detail_item_comment_layout.setOnClickListener(new View.OnClickListener() {

			// The comment tap makes the same checks and sends the same extras as the reply button,
			// except that a missing uid opens LoginActivity directly rather than going through
			// LoginUtil.
			public void onClick(View v) {
				String uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				String username = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("username",
						"");
				String commentName = mList.get(position).get("author").toString();
				if (uid.equals("")) {
					context.startActivity(new Intent(context, LoginActivity.class));
				} else if (username.equals(commentName)) {
					Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
				} else {
					String detail_pid = mList.get(position).get("pid").toString();
					String detail_tid = mList.get(position).get("tid").toString();
					String detail_fid = mList.get(position).get("fid").toString();

					Intent intent = new Intent(context, IndexLifeCommentReturnActivity.class);
					intent.putExtra("hid_pid", detail_pid);
					intent.putExtra("hid_tid", detail_tid);
					intent.putExtra("hid_fid", detail_fid);
					intent.putExtra("tid", detail_tid);
					intent.putExtra("from", "lifeDetail");
					intent.putExtra("commentName", commentName);
					context.startActivity(intent);
				}
			}
		});

		// 列表底部more
		holder.index_life_detail_item_more.setOnClickListener(new View.OnClickListener() {

			// Bottom more tap: makes the same static-field change as the like handler, then shows
			// a LifeDetailMorePopup built with the row's authorid, tid, fid, pid and position.
			public void onClick(View v) {
				String detail_pid = mList.get(position).get("pid").toString(); // pid
				String detail_tid = mList.get(position).get("tid").toString(); // 帖子的tid
				String detail_fid = mList.get(position).get("fid").toString(); // fid
				String authorid = mList.get(position).get("authorid").toString();

				mainEventDetailAdapter = MainEventDetailAdapter.this;
				IndexLifeDetailAdapter.indexLifeDetailAdapter = null;
				LifeDetailMorePopup lifeDetailMorePopup = new LifeDetailMorePopup(context, authorid, detail_tid,
						detail_fid, detail_pid, position);
				lifeDetailMorePopup.showPop();
			}
		});

		return convertView;
	}

	// ViewHolder类
	public final class ViewHolder {
		/**
		 * Child views are looked up once per inflated row and reused on every later bind of that
		 * view.
		 */
		public CircularImage index_life_detail_item_photo;
		public TextView index_life_detail_item_name;
		public TextView index_life_detail_item_talk;
		public TextView index_life_detail_item_time;

		// 回复
		public ImageView index_life_detail_item_recomment;
		public TextView index_life_detail_item_position;

		// 回复的评论节点
		// 正常情况没有的时候是GONE
		// 如果有的时候，需要被VISIBLE
		public TextView index_life_detail_item_comment_text;
		public TextView index_life_detail_item_comment_name;

		// 回复列表
		public LinearLayout index_life_detail_item_commentlist;

		// 回复数量
		public TextView index_life_detail_item_commentcount;

		// like see
		public TextView index_life_detail_item_like;
		public TextView index_life_detail_item_see;

		// 弹出按钮
		public ImageView index_life_detail_item_pop;

		// 图片
		public ImageView index_life_detail_item_imageview;

		// 点赞
		public LinearLayout index_life_detail_item_zan_click_layout;

		// 点评论
		public LinearLayout index_life_detail_item_comment_layout;

		// 点赞中的赞字
		public TextView index_life_detail_item_zan_click;

		// 列表底部more
		public RelativeLayout index_life_detail_item_more;

		public LinearLayout index_life_detail_item_likecount_layout; // 点赞人控件
		public LinearLayout index_life_detail_item_commentcount_layout; // 评论楼层控件
	}

}

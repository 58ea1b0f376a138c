/*
 * Backs a list of post replies, one row per map in mList, and wires each row's taps to other
 * screens. The constructor takes the host activity, a form hash handed on to the like and popup
 * helpers, and the row data. getView then fills a recycled row from the map at its position and
 * splits quoted replies from plain ones. It also attaches listeners that read login state from the
 * "userinfo" preferences at tap time. The static indexLifeDetailAdapter field is reassigned on
 * construction and again before a like or more-menu action starts, and MainEventDetailAdapter's
 * static field is cleared at those two points.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.event.MainEventDetailAdapter;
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

public class IndexLifeDetailAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	/**
	 * One map per row, in the same order as the list positions. getView reads the keys imageurl,
	 * authorid, author, likes, views, isliked, pid, tid, fid, dateline, message, commentcount,
	 * commentlist, list and strArray_thumb. It calls toString on all but the two lists and asks
	 * list for its size, so each of those keys must be present and non-null or a
	 * NullPointerException is thrown.
	 */
	public List<Map<String, Object>> mList;
	private Context context;
	private Activity activity;
	public static IndexLifeDetailAdapter indexLifeDetailAdapter;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	/**
	 * Passed unchanged to the like task and to the reply popup; this class never reads or alters
	 * it.
	 */
	private String formhash;
	private LoginUtil lu;
	/**
	 * Refilled from the "userinfo" preferences by the avatar, name and reply-icon listeners just
	 * before it is compared. The like and comment listeners use a local copy instead.
	 */
	private String uid = "";
	private RelativeLayout index_life_detail_comment_layout;
	private EditText index_life_detail_comment_edit;
	public IndexLifeDetailAdapter(Context context, List<Map<String, Object>> pList, Activity activity,String formhash
			,RelativeLayout index_life_detail_comment_layout,EditText index_life_detail_comment_edit)
	{
		mInflater = LayoutInflater.from(context);
		lu = new LoginUtil(context, activity, IndexLifeComment.class);
		this.formhash = formhash;
		this.context = context;
		commonUtil = new CommonUtil(context);
		this.activity = activity;
		this.index_life_detail_comment_layout = index_life_detail_comment_layout;
		this.index_life_detail_comment_edit = index_life_detail_comment_edit;
		imageLoader = ImageLoader.getInstance(context);
		// This static field holds the adapter built or tapped last, so code elsewhere can reach it
		// without a reference.
		indexLifeDetailAdapter = this;
		// A null or empty list is replaced by a fresh empty one, so getCount never sees null. An
		// empty list passed in is dropped too, so items the caller later adds to it are not seen
		// here.
		if (pList != null && pList.size() > 0)
		{
			mList = pList;
		}
		else
		{
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is just the position, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		// New rows are inflated and their child views looked up once, then kept in a ViewHolder on
		// the row's tag; recycled rows reuse those lookups.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_detail_item, null);
			holder.index_life_detail_item_photo = (CircularImage) convertView
					.findViewById(R.id.index_life_detail_item_photo);
			holder.index_life_detail_item_name = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_name);
			holder.index_life_detail_item_talk = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_talk);
			holder.index_life_detail_item_time = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_time);
			holder.index_life_detail_item_comment_text = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_comment_text);
			holder.index_life_detail_item_comment_name = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_comment_name);
			holder.index_life_detail_item_recomment = (ImageView) convertView
					.findViewById(R.id.index_life_detail_item_recomment);
			holder.index_life_detail_item_position = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_position);
			holder.index_life_detail_item_commentlist = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_commentlist);
			holder.index_life_detail_item_commentcount = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_commentcount);
			holder.index_life_detail_item_imageview = (ImageView) convertView
					.findViewById(R.id.index_life_detail_item_imageview);
			holder.index_life_detail_item_like = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_like);
			holder.index_life_detail_item_see = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_see);
			holder.index_life_detail_item_pop = (ImageView) convertView
					.findViewById(R.id.index_life_detail_item_pop);
			holder.index_life_detail_item_zan_click_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_zan_click_layout);
			holder.index_life_detail_item_comment_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_comment_layout);
			holder.index_life_detail_item_zan_click = (TextView) convertView
					.findViewById(R.id.index_life_detail_item_zan_click);
			holder.index_life_detail_item_more = (RelativeLayout) convertView
					.findViewById(R.id.index_life_detail_item_more);
			holder.index_life_detail_item_likecount_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_likecount_layout);
			holder.index_life_detail_item_commentcount_layout = (LinearLayout) convertView
					.findViewById(R.id.index_life_detail_item_commentcount_layout);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset to the placeholder avatar first so a recycled row does not keep showing the
		// previous row's picture until the new one loads.
		holder.index_life_detail_item_photo.setImageResource(R.drawable.noavatar_small);
		
		imageLoader.addTask(mList.get(position).get("imageurl").toString(),
				holder.index_life_detail_item_photo);
				holder.index_life_detail_item_photo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Login state is read at tap time, so a login or logout after the row was
						// drawn is honoured. Tapping one's own avatar opens the own-profile screen
						// with no extras; anyone else's passes their authorid and author as uid
						// and username.
						uid = context.getSharedPreferences("userinfo", 0).getString("uid", "");
						Intent intent;
						if (mList.get(position).get("authorid").toString().equals(uid)) {
							//my information
							intent = new Intent(context,SettingVersionTwoActivity.class);
						} 
						else {
							//other Information
							intent = new Intent(context,SettingVersionTwoOtherActivity.class);
							intent.putExtra("uid", mList.get(position).get("authorid").toString());
							intent.putExtra("username", mList.get(position).get("author").toString());
						}
						activity.startActivity(intent);
					}
				});
		// Row labels are offset by two: position 0 shows 第2楼 and position 3 shows 第5楼. The same
		// offset is sent as the position extra when the row is tapped.
		holder.index_life_detail_item_position.setText("第" + (position + 2) + "楼");
		holder.index_life_detail_item_name.setText(mList.get(position).get("author")
				.toString());
		holder.index_life_detail_item_like.setText(mList.get(position).get("likes").toString());
		holder.index_life_detail_item_see.setText(mList.get(position).get("views").toString());
		// The like flag is kept as the tag of the popup button, and the popup is handed the
		// like-count view along with the post's ids.
		holder.index_life_detail_item_pop.setTag(mList.get(position).get("isliked").toString());

		holder.index_life_detail_item_pop.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final String detail_pid = mList.get(position).get("pid").toString();
				final String detail_tid = mList.get(position).get("tid").toString();
				final String detail_fid = mList.get(position).get("fid").toString();
				final String commentName = mList.get(position).get("author").toString();
				LifeDetailCommentMorePop mpop = new LifeDetailCommentMorePop(context, v, formhash,
						holder.index_life_detail_item_like);
				mpop.showPopup(commentName,detail_pid, detail_tid, detail_fid);
			}
		});
		// Same profile routing as the avatar tap.
		holder.index_life_detail_item_name.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				uid = context.getSharedPreferences("userinfo", 0).getString("uid", "");
				Intent intent;
				if (mList.get(position).get("authorid").toString().equals(uid)) {
					//my information
					intent = new Intent(context,SettingVersionTwoActivity.class);
				} 
				else {
					//other Information
					intent = new Intent(context,SettingVersionTwoOtherActivity.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
				}
				activity.startActivity(intent);
			}
		});
		// The dateline value is run through Html.fromHtml, so any markup in it is rendered rather
		// than shown as text.
		holder.index_life_detail_item_time.setText(Html.fromHtml(mList.get(position)
				.get("dateline").toString()));
		String msg = mList.get(position).get("message").toString();
		// A message holding the full quote markup is treated as a reply that quotes another post.
		// It is split into the quoted author's name and the reply body.
		int quoteStart = msg.indexOf("#999999");
		int quoteEnd = msg.indexOf("</blockquote>");
		// All four checks must hold before the fixed-offset cuts run: the quote markup exists, the
		// blockquote end lies at least 9 characters past it, the message is long enough for the
		// 25-character skip, and the quoted span contains " 发表于".
		if (quoteStart != -1 && quoteEnd >= quoteStart + 9 && msg.length() >= quoteEnd + 25
				&& msg.substring(quoteStart + 9, quoteEnd).indexOf(" 发表于") != -1)
		{
			// The quoted reply is cut out by fixed offsets: the quote text starts 9 characters
			// after the start of "#999999", and the reply body starts 25 characters after the
			// start of "</blockquote>". Messages without this exact layout are shown as plain
			// text.
			String commentmsg = msg.substring(msg.indexOf("#999999") + 9, msg.indexOf("</blockquote>"));
			// For example, with "#999999" at index 10 and "</blockquote>" at index 40, the quote
			// text is characters 19 to 39 and the reply body starts at index 65. This is why the
			// check above needs a message of at least 65 characters.
			String commentcontent = msg.substring(msg.indexOf("</blockquote>") + 25);
			holder.index_life_detail_item_talk.setText(Html.fromHtml(commentcontent));
			holder.index_life_detail_item_comment_text.setVisibility(View.VISIBLE);
			holder.index_life_detail_item_comment_name.setVisibility(View.VISIBLE);
			// The quoted author's name is the text before " 发表于".
			String othername = commentmsg.substring(0, commentmsg.indexOf((" 发表于")));
			holder.index_life_detail_item_comment_name.setText(othername);
		}
		else
		{
			// Anything else, including a quote that lacks " 发表于", is shown whole. The quote views
			// are hidden explicitly because a recycled row may have shown them.
			holder.index_life_detail_item_talk.setText(Html.fromHtml(mList.get(position).get(
					"message").toString()));
			holder.index_life_detail_item_comment_text.setVisibility(View.GONE);
			holder.index_life_detail_item_comment_name.setVisibility(View.GONE);
		}
		List<Map<String,Object>> commentList = (List<Map<String, Object>>) mList.get(position).get("commentlist");
		holder.index_life_detail_item_commentcount.setText(mList.get(position).get("commentcount").toString());
        // Tapping anywhere else on the row opens CommentDetailActivity for this post's tid and
        // pid, with the offset floor number sent as a string.
        convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,CommentDetailActivity.class);
				intent.putExtra("tid", mList.get(position).get("tid").toString());
				intent.putExtra("pid", mList.get(position).get("pid").toString());
				intent.putExtra("position", (position + 2)+"");
				context.startActivity(intent);
			}
		});
        List<Map<String,Object>> list =  (List<Map<String, Object>>) mList.get(position)
                .get("list");
		// Only the size of the list entry decides whether an image is shown. The picture itself is
		// the first comma-separated entry of strArray_thumb, so "a.jpg,b.jpg" shows a.jpg. The
		// view is made a square as wide as the screen.
		if (list.size() > 0) {
			holder.index_life_detail_item_imageview.setVisibility(View.VISIBLE);
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			android.view.ViewGroup.LayoutParams lp = holder.index_life_detail_item_imageview.getLayoutParams();
			lp.width = screenWidth;
			lp.height = screenWidth;
			// This uses the Universal Image Loader singleton, not the ImageLoader field that loads
			// avatars.
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mList.get(position).get("strArray_thumb").toString().split(",")[0], holder.index_life_detail_item_imageview);
		} 
		else {
			holder.index_life_detail_item_imageview.setVisibility(View.GONE);
		}
		holder.index_life_detail_item_recomment.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				uid = context.getSharedPreferences("userinfo", 0).getString("uid", "");
				String username = context.getSharedPreferences("userinfo", 0).getString(
						"username", "");
				// An empty uid means no one is logged in, so the login screen opens instead. A
				// user replying to their own post, matched by username against author, gets a
				// toast and no reply screen.
				if (uid.equals(""))
				{
					context.startActivity(new Intent(context, LoginActivity.class));
				}
				else if (username.equals(mList.get(position).get("author").toString()))
				{
					Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
				}
				else
				{
					final String detail_pid = mList.get(position).get("pid").toString();
					final String detail_tid = mList.get(position).get("tid").toString();
					final String detail_fid = mList.get(position).get("fid").toString();
					final String commentName = mList.get(position).get("author").toString();
					Intent intent = new Intent(context, IndexLifeCommentReturnActivity.class);
					intent.putExtra("hid_pid", detail_pid);
					intent.putExtra("hid_tid", detail_tid);
					intent.putExtra("hid_fid", detail_fid);
					// The post's tid is sent twice, under hid_tid and under tid.
					intent.putExtra("tid", detail_tid);
					intent.putExtra("from", "lifeDetail");
					intent.putExtra("commentName", commentName);
					context.startActivity(intent);
				}

			}
		});
		holder.index_life_detail_item_zan_click_layout.setTag(mList.get(position).get("isliked")
				.toString());
		// Only the string "0" counts as not liked; any other value, such as "1", shows the liked
		// label.
		if (mList.get(position).get("isliked").toString().equals("0"))
		{
			holder.index_life_detail_item_zan_click.setText("赞");
		}
		else
		{
			holder.index_life_detail_item_zan_click.setText("已赞");
		}
		// Each count layout is hidden when its count is the string "0" and shown otherwise. Both
		// states are set explicitly because the row view may be recycled.
		if (mList.get(position).get("likes").toString().equals("0"))
		{
			holder.index_life_detail_item_likecount_layout.setVisibility(View.GONE);
		}
		else
		{
			holder.index_life_detail_item_likecount_layout.setVisibility(View.VISIBLE);
		}
		if (mList.get(position).get("commentcount").toString().equals("0"))
		{
			holder.index_life_detail_item_commentcount_layout.setVisibility(View.GONE);
		}
		else
		{
			holder.index_life_detail_item_commentcount_layout.setVisibility(View.VISIBLE);
		}
		holder.index_life_detail_item_zan_click_layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				SharedPreferences sp = context.getSharedPreferences("userinfo", 0);
				String uid = sp.getString("uid", "");
				final String detail_pid = mList.get(position).get("pid").toString();
				if (uid.equals(""))
				{
					context.startActivity(new Intent(context, LoginActivity.class));
				}
				else
				{
					// click like
					if (commonUtil.isNetworkAvailable())
					{
						// Registers this adapter in its own static field and clears
						// MainEventDetailAdapter's before the like task starts, so only this
						// adapter is left set while the request runs.
						indexLifeDetailAdapter = IndexLifeDetailAdapter.this;
						MainEventDetailAdapter.mainEventDetailAdapter = null;
						// The task gets the row position and the like button, count and label
						// views, and is run with the post's pid.
						new LifeDetailClickLike(context, formhash, position,
								holder.index_life_detail_item_zan_click_layout,
								holder.index_life_detail_item_like,
								holder.index_life_detail_item_zan_click).execute(detail_pid);
					}
				}
			}
		});
		// Same login and own-post checks as the reply icon, followed by the same reply screen with
		// the same extras.
		holder.index_life_detail_item_comment_layout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				SharedPreferences sp = context.getSharedPreferences("userinfo", 0);
				String uid = sp.getString("uid", "");
				String username = context.getSharedPreferences("userinfo", 0).getString(
						"username", "");
				String commentName = mList.get(position).get("author").toString();
				if (uid.equals(""))
				{
					context.startActivity(new Intent(context, LoginActivity.class));
				}
				else if (username.equals(commentName))
				{
					Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
				}
				else
				{
					final String detail_pid = mList.get(position).get("pid").toString();
					final String detail_tid = mList.get(position).get("tid").toString();
					final String detail_fid = mList.get(position).get("fid").toString();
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
		holder.index_life_detail_item_more.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final String detail_pid = mList.get(position).get("pid").toString();
				final String detail_tid = mList.get(position).get("tid").toString();
				final String detail_fid = mList.get(position).get("fid").toString();
				final String detail_authorid = mList.get(position).get("authorid").toString();

				// Same static handover as the like tap, done before the popup is shown.
				indexLifeDetailAdapter = IndexLifeDetailAdapter.this;
				MainEventDetailAdapter.mainEventDetailAdapter = null;
				// The popup gets the author id, tid, fid, pid and row position of this post.
				LifeDetailMorePopup mpop = new LifeDetailMorePopup(context,detail_authorid,detail_tid,detail_fid,detail_pid,position);
				mpop.showPop();
			}
		});
		return convertView;
	}

	/**
	 * Holds the child views of one inflated row so getView looks them up only once per row.
	 */
	public final class ViewHolder
	{
		public CircularImage index_life_detail_item_photo;
		public TextView index_life_detail_item_name;
		public TextView index_life_detail_item_talk;
		public TextView index_life_detail_item_time;
		public TextView index_life_detail_item_comment_text;
		public TextView index_life_detail_item_comment_name;
		public ImageView index_life_detail_item_recomment;
		public TextView index_life_detail_item_position;
		public LinearLayout index_life_detail_item_commentlist;
		public TextView index_life_detail_item_commentcount;
		public ImageView index_life_detail_item_imageview;
		public TextView index_life_detail_item_like;
		public TextView index_life_detail_item_see;
		public ImageView index_life_detail_item_pop;
		public LinearLayout index_life_detail_item_zan_click_layout;
		public LinearLayout index_life_detail_item_comment_layout;

		public TextView index_life_detail_item_zan_click;

		public RelativeLayout index_life_detail_item_more;

		public LinearLayout index_life_detail_item_likecount_layout;
		public LinearLayout index_life_detail_item_commentcount_layout;

	}
}

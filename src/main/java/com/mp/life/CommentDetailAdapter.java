/*
 * Shows the comments of one post as list rows, each built from a map that holds the author, the
 * reply target, the text, the time and the ids. Tapping a row or its text opens the reply screen,
 * or the login screen when no user is stored. Tapping the avatar opens either the user's own
 * profile or the author's profile. A long press on the user's own comment saves that comment's ids
 * and row index in fields and shows a confirm dialog. Confirming runs DeleteItem, which posts the
 * delete request, reads those fields, and removes the row if the server reports success.
 */
package com.mp.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.maoguo.SettingVersionTwoActivity;
import com.mp.maoguo.SettingVersionTwoOtherActivity;
import com.mp.map.ToastUtil;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row map must hold author, comment, dateline, ruid, rusername, pid, tid, authorid,
 * authorImage and id, because getView and the listeners call toString on each of them without a
 * null check.
 */
public class CommentDetailAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	private CommonUtil commonUtil;
	private JSONParser jp;
	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	/**
	 * Passed in by the caller and sent as a form field with every delete request.
	 */
	private String formhash = "";
	/**
	 * Read again from the "userinfo" preferences on every click and long press, so a login or
	 * logout while the list is open is picked up.
	 */
	private String uid = "";
	/**
	 * tid, pid and commenttid are written by the long-press handler and read later by DeleteItem
	 * when it builds the request URL.
	 */
	private String tid = "";
	private String pid = "";
	private String commenttid = "";
	/**
	 * Stays -1 until a long press on an own comment, then holds the row index that onPostExecute
	 * removes after a successful delete.
	 */
	private int deletePosition = -1;

	public CommentDetailAdapter(Context context, Activity ac,
			List<Map<String, Object>> list, String formhash) {
		this.context = context;
		this.activity = ac;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
		// A non-empty list is kept by reference, so rows removed here also disappear from the
		// caller's list; null or empty input gets a fresh list instead.
		if (list != null && list.size() > 0) {
			mList = list;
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
		// The row index doubles as the id, so ids shift whenever a row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// listView 缓存机制
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.comment_detail_item, null);
			holder.comment_detail_item_text = (TextView) convertView
					.findViewById(R.id.comment_detail_item_text);
			holder.comment_detail_item_photo = (CircularImage) convertView
					.findViewById(R.id.comment_detail_item_photo);
			holder.comment_detail_item_name = (TextView) convertView
					.findViewById(R.id.comment_detail_item_name);
			holder.comment_detail_item_time = (TextView) convertView
					.findViewById(R.id.comment_detail_item_time);
			holder.comment_detail_item_content = (TextView) convertView
					.findViewById(R.id.comment_detail_item_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The author names are HTML-escaped, but the comment text goes into the markup as is, so
		// any tags it contains are rendered by Html.fromHtml.
		String author = "<font color=\"#ff9999\">"
				+ TextUtils.htmlEncode(mList.get(position).get("author").toString()) + "</font>";
		String message = "<font color=\"#888888\">"
				+ mList.get(position).get("comment").toString() + "</font>";
		String time = "<font color=\"#cccccc\">"
				+ mList.get(position).get("dateline").toString() + "</font>";
		// A ruid of "0" marks a direct comment; any other value is a reply, rendered for example
		// as "A 回复 B: text" followed by the time, where A is author and B is rusername.
		if (mList.get(position).get("ruid").toString().equals("0")) {
			// 直接评论
			holder.comment_detail_item_text.setText(Html.fromHtml(author + ": "
					+ message + "&emsp;&emsp;&emsp;" + time));
		} else {
			// 回复别人
			String rauthor = "<font color=\"#999999\"> 回复 "
					+ TextUtils.htmlEncode(mList.get(position).get("rusername").toString())
					+ "</font>";
			holder.comment_detail_item_text.setText(Html.fromHtml(author
					+ rauthor + ": " + message + "&emsp;&nbsp;" + time));
		}

		// 评论回复
		holder.comment_detail_item_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Not signed in (empty uid) leads to login; a comment whose author equals the
				// stored username gets a refusal toast instead of a reply screen.
				uid = context.getSharedPreferences("userinfo", 0).getString("uid", "");
				String username = context.getSharedPreferences("userinfo", 0).getString("username", "");
				if (uid.equals("")) {
					context.startActivity(new Intent(context, LoginActivity.class));
				} else {
					if (username.equals(mList.get(position).get("author").toString())) {
						Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(context, IndexLifeCommentReturnActivity.class);
						intent.putExtra("hid_pid", mList.get(position).get("pid").toString());
						intent.putExtra("hid_tid", mList.get(position).get("tid").toString());
						intent.putExtra("from", "commentDetail");
						// This is the static position field of CommentDetailActivity, not this
						// row's index; the reply screen receives the comment's author as both
						// commentName and rusername.
						intent.putExtra("position", CommentDetailActivity.position);
						intent.putExtra("commentName", mList.get(position).get("author").toString());
						intent.putExtra("ruid", mList.get(position).get("authorid").toString());
						intent.putExtra("rusername", mList.get(position).get("author").toString());
						context.startActivity(intent);
					}
				}
				
			}
		});
		// The placeholder is set first because a recycled view may still show the previous row's
		// avatar until ImageLoader delivers this row's image.
		holder.comment_detail_item_photo
				.setImageResource(R.drawable.noavatar_small);
		holder.comment_detail_item_time.setText(Html.fromHtml(mList
				.get(position).get("dateline").toString()));
		ImageLoader.getInstance(context).addTask(
				mList.get(position).get("authorImage").toString(),
				holder.comment_detail_item_photo);

		// 点击头像事件
		holder.comment_detail_item_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uid = context.getSharedPreferences("userinfo", 0).getString("uid", "");
				Intent intent;
				// The author id is compared with the stored uid: the user's own comments open the
				// own settings screen, and other authors open the other-user screen with their id
				// and name.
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
		// The name line repeats the author / reply-target markup from the combined text, without
		// the comment and time.
		if (mList.get(position).get("ruid").toString().equals("0")) {
			holder.comment_detail_item_name.setText(Html.fromHtml(author));
		} else {
			String rauthor = "<font color=\"#999999\"> 回复 "
					+ TextUtils.htmlEncode(mList.get(position).get("rusername").toString())
					+ "</font>";
			holder.comment_detail_item_name.setText(Html.fromHtml(author + rauthor));
		}
		holder.comment_detail_item_content.setText(Html.fromHtml(mList.get(
				position).get("comment").toString()));

		// view 单击 回复信息
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				uid = context.getSharedPreferences("userinfo", 0).getString("uid", "");
				String username = context.getSharedPreferences("userinfo", 0).getString("username", "");
				if (uid.equals("")) {
					context.startActivity(new Intent(context, LoginActivity.class));
				} else {
					if (username.equals(mList.get(position).get("author").toString())) {
						Toast.makeText(context, "回复自己？这样不好吧。。", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(context, IndexLifeCommentReturnActivity.class);
						intent.putExtra("hid_pid", mList.get(position).get("pid").toString());
						intent.putExtra("hid_tid", mList.get(position).get("tid").toString());
						intent.putExtra("from", "commentDetail");
						intent.putExtra("position", CommentDetailActivity.position);
						intent.putExtra("commentName", mList.get(position).get("author").toString());
						intent.putExtra("ruid", mList.get(position).get("authorid").toString());
						intent.putExtra("rusername", mList.get(position).get("author").toString());
						context.startActivity(intent);
					}
				}
			}
		});
		
		// view 长按删除
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Only the author may delete: the ids and row index are saved into fields for
				// DeleteItem before the dialog opens. Returning true consumes the long press, so
				// the row's click listener does not also fire.
				uid = context.getSharedPreferences("userinfo", 0).getString("uid", "");
				if (mList.get(position).get("authorid").toString().equals(uid)) {
					tid = mList.get(position).get("tid").toString();
					pid = mList.get(position).get("pid").toString();
					commenttid = mList.get(position).get("id").toString();
					deletePosition = position;
					showDeleteDialog();
				} else {
					ToastUtil.show(context, "只能操作自己的评论哦");
				}
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView comment_detail_item_name;
		public TextView comment_detail_item_time;
		public TextView comment_detail_item_content;
		public TextView comment_detail_item_text;
		public CircularImage comment_detail_item_photo;
	}
	
	// 删除弹窗
	public void showDeleteDialog(){
		// The custom "exit" layout supplies the title, message and two buttons; the dialog is
		// shown with zero padding around it.
		View view = LayoutInflater.from(context).inflate(R.layout.exit, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		
		TextView exit_title = (TextView)view.findViewById(R.id.exit_title);
		TextView exit_message = (TextView)view.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView)view.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView)view.findViewById(R.id.my_list_detail_detele_ok);
		
		exit_title.setText("删除提示");
		exit_message.setText("确定要删除此条回复？");
		
		my_list_detail_detele_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no network the dialog just closes and no request is sent; in every case the
				// dialog is dismissed.
				if (commonUtil.isNetworkAvailable()) {
					new DeleteItem().execute();
				}
				dialog.dismiss();
			}
		});
	}
	
	// 删除评论
	class DeleteItem extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("postcommentdeletesubmit", "1"));
			String url = "http://community.example/forum.php?mod=misc&action=commentdelete&tid="+tid+"&pid="+pid+"&commentid="+commenttid+"&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			
			String success = "";
			try {
				JSONObject data = json.getJSONObject("data");
				success = data.getString("success");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(String success) {
			super.onPostExecute(success);
			
			// Only "1" counts as success; then the saved index is removed and notifyDataSetChanged
			// redraws the list.
			if (success.equals("1")) {
				ToastUtil.show(context, "删除成功");
				mList.remove(deletePosition);
				notifyDataSetChanged();
			} else {
				ToastUtil.show(context, "删除失败");
			}
		}
	}
}

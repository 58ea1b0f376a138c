/*
 * Shows the signed-in user's private-message conversations in a pull-to-refresh list.
 * LoadPrivateList fetches one page off the UI thread and turns each conversation into a map
 * holding a formatted date, a "who said to whom" phrase and an avatar URL. MyAdapter renders these
 * maps and opens MessageListActivity2 when a row is tapped. The fields page, loadover and
 * lastPageFirstPlid are shared between tasks: the end of the data is detected when a page comes
 * back empty or starts with the same plid as the previous page. A refresh that yields fewer than
 * 10 rows immediately queues a load-more.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewFooterGone;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收件箱
 * 
 */
public class MyMessageActivity extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private Button my_message_back;
	private TextView my_message_nodata;
	private DragListViewFooterGone my_message_listview;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private String uid = "";
	private String username = "";
	private int page = 1;
	/**
	 * Set once no further pages exist; a refresh clears it again.
	 */
	private boolean loadover = false;
	private ImageLoader imageLoader = ImageLoader.getInstance(this);
	private List<Map<String, Object>> mesList = new ArrayList<Map<String, Object>>();
	private MyAdapter ma;
	private static final int DRAG_INDEX = 1;
	private static final int LOADMORE_INDEX = 2;
	/**
	 * Holds the first plid of the most recent page; a repeat of it on a later page means the end
	 * has been reached.
	 */
	private String lastPageFirstPlid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new LoadPrivateList(DRAG_INDEX).execute();
		}

	}

	private void initAttr() {
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		my_message_listview = (DragListViewFooterGone) findViewById(R.id.my_message_listview);
		my_message_listview.setOnRefreshListener(this);
		my_message_back = (Button) findViewById(R.id.my_message_back);
		my_message_nodata = (TextView) findViewById(R.id.my_message_nodata);
		my_message_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyMessageActivity.this.finish();
				MyMessageActivity.this.overridePendingTransition(
						R.anim.left_to_center, R.anim.center_to_right);

			}
		});
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
	/**
	 * Binds a new adapter to whatever list mesList refers to at the moment of the call.
	 */
	private void Adapter() {
		ma = new MyAdapter(this, mesList);// 新建Adapter
		my_message_listview.setAdapter(ma);
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new LoadPrivateList(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new LoadPrivateList(LOADMORE_INDEX).execute();
		}
	}

	class LoadPrivateList extends AsyncTask<String, String, String> {
		private int index;

		public LoadPrivateList(int index) {
			this.index = index;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * page and loadover are changed here on the background thread and read by onPostExecute
		 * afterwards.
		 */
		protected String doInBackground(String... args) {
			if (index == DRAG_INDEX) {
				page = 1;
				loadover = false;
			} else {
				page = page + 1;
			}
			// The field is replaced rather than cleared because after a refresh the adapter holds
			// the previous list object, and clearing that object would wipe the rows on screen.
			mesList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://site.example/home.php?mod=space&do=pm&filter=privatepm&androidflag=1&uid="
					+ uid + "&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			Log.d("All Products: ", json.toString());
			try {
				JSONArray list = json.getJSONArray("message");
				if (list.length() != 0 && list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						String plid = c.getString("plid");
						String isnew = c.getString("isnew");
						String pmnum = c.getString("pmnum");
						// lastdateline arrives in seconds; appending "000" turns it into the
						// milliseconds that Date expects.
						String dateline = c.getString("lastdateline") + "000";
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						String lastdateline = sdf
								.format(new Date(Long.parseLong(dateline)));
						// 新一页首条与上一页首条相同则视为已加载完
						if (i == 0) {
							// The page != 1 check keeps a refresh from being mistaken for the end.
							// Once loadover is set at row 0, the per-row check below drops every
							// row of that page; e.g. if page 2 and page 3 both start with plid
							// "42", page 3 adds nothing.
							if (lastPageFirstPlid.equals(plid) && page != 1) {
								loadover = true;
							} else {
								lastPageFirstPlid = plid;
							}
						}
						String authorid = c.getString("authorid");
						String message = c.getString("message");
						String msgtoid = c.getString("msgtoid");
						String lastauthor = c.getString("lastauthor");
						String tousername = c.getString("tousername");
						String whoSay1 = "";
						String whoSay2 = tousername;
						String whoSay3 = " 对 您 说：";
						// When the user wrote the last message the phrase reads "您 对 <tousername>
						// 说：", otherwise "<tousername> 对 您 说："; the list row shows only the
						// whoSay2 part.
						if (username.equals(lastauthor)) {
							whoSay1 = "您 对 ";
							whoSay2 = tousername;
							whoSay3 = " 说：";
						}

						// The avatar is taken from the other party's id, msgtoid, rather than from
						// authorid.
						String ImageUrl = commonUtil.getImageUrl(msgtoid,
								"middle");
						// 临时HashMap变量
						HashMap<String, Object> map = new HashMap<String, Object>();
						// 将得到的项值，一项项的加入HashMap中
						map.put("plid", plid);
						map.put("isnew", isnew);
						map.put("pmnum", pmnum);
						map.put("lastdateline", lastdateline);
						map.put("authorid", authorid);
						map.put("msgtoid", msgtoid);
						map.put("lastauthor", lastauthor);
						map.put("whoSay1", whoSay1);
						map.put("whoSay2", whoSay2);
						map.put("whoSay3", whoSay3);
						map.put("message", message);
						map.put("tousername", tousername);
						map.put("icon", ImageUrl);
						if (!loadover) {
							mesList.add(map);
						}

					}
				} else {
					// An empty page marks the end, and mesList stays as the new empty list.
					loadover = true;
					return null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			if (index == DRAG_INDEX) {
				// With no conversations, the list is hidden and the no-data text is shown instead.
				if (mesList.size() == 0) {
					my_message_nodata.setVisibility(View.VISIBLE);
					my_message_listview.setVisibility(View.GONE);
				} else {
					my_message_nodata.setVisibility(View.GONE);
					my_message_listview.setVisibility(View.VISIBLE);
				}
				if (ma != null) {
					ma.mList = mesList;
					ma.notifyDataSetChanged();
				} else {
					Adapter();// 构造Adapter
				}
				my_message_listview.onRefreshComplete();
				// A refresh always re-enables the load-more footer, because loadover has just been
				// reset.
				my_message_listview.onLoadMoreComplete(false);
				// A short first page triggers a load-more at once; if that page turns out to be
				// the end, the footer is disabled.
				if (mesList.size() < 10) {
					new LoadPrivateList(LOADMORE_INDEX).execute();
				}
			} else {
				// At the end of the data no rows are appended and the footer is turned off;
				// otherwise the new page is added to the adapter's list.
				if (loadover == true) {
					my_message_listview.onLoadMoreComplete(true);
				} else {
					ma.mList.addAll(mesList);
					ma.notifyDataSetChanged();
					my_message_listview.onLoadMoreComplete(false);
				}
			}
		}

	}

	/**
	 * Renders conversation maps produced by LoadPrivateList, reading the keys icon, whoSay2,
	 * message, lastdateline, msgtoid and tousername.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<Map<String, Object>> mList;

		public MyAdapter(
				Context context,
				List<Map<String, Object>> pList) {
			mInflater = LayoutInflater.from(context);
			// A null list is replaced by an empty one so that getCount never dereferences null.
			if (pList != null) {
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
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			// Rows are recycled; the ViewHolder stored in the tag avoids repeated findViewById
			// lookups.
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.index_xiaoxi_list_item, null);
				holder = new ViewHolder();
				holder.xiaoxi_list_item_image = (CircularImage) convertView
						.findViewById(R.id.xiaoxi_list_item_image);
				holder.xiaoxi_list_item_name = (TextView) convertView
						.findViewById(R.id.xiaoxi_list_item_name);
				holder.xiaoxi_list_item_time = (TextView) convertView
						.findViewById(R.id.xiaoxi_list_item_time);
				holder.xiaoxi_list_item_message = (TextView) convertView
						.findViewById(R.id.xiaoxi_list_item_message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The placeholder is set before the load task so that a recycled row does not keep
			// showing the previous avatar while the new one loads.
			holder.xiaoxi_list_item_image
					.setImageResource(R.drawable.noavatar_small);
			imageLoader.addTask(mList.get(position).get("icon").toString(),
					holder.xiaoxi_list_item_image);
			holder.xiaoxi_list_item_name.setText(mList.get(position)
					.get("whoSay2").toString());
			holder.xiaoxi_list_item_message.setText(Html.fromHtml(mList
					.get(position).get("message").toString()));
			holder.xiaoxi_list_item_time.setText(mList.get(position)
					.get("lastdateline").toString());

			// The listener is rebound on every call so that the captured position matches the row
			// currently shown; it opens the conversation with msgtoid as touid.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(MyMessageActivity.this,
							MessageListActivity2.class);
					intent.putExtra("touid",mList.get(position).get("msgtoid").toString());
					intent.putExtra("tousername",mList.get(position).get("tousername").toString());
					MyMessageActivity.this.startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Caches the four child views of one inflated row.
		 */
		public final class ViewHolder {
			public CircularImage xiaoxi_list_item_image;
			public TextView xiaoxi_list_item_name;
			public TextView xiaoxi_list_item_time;
			public TextView xiaoxi_list_item_message;
		}
	}
}

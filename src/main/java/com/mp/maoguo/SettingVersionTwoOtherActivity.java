/*
 * Shows another user's profile page. onCreate reads the viewed user's uid and name from the intent
 * and the logged-in uid from the "userinfo" preferences, builds the list header, and starts
 * GetOtherInfo for page 1 if the network is available. GetOtherInfo fetches one page of the user's
 * collection JSON in the background, copies the header values into fields and builds mapList. Its
 * onPostExecute fills the header and either installs the list (first page) or appends it to the
 * adapter's list (load more). The page number, the header fields and mapList are activity fields
 * written by the background task and read on the UI thread, and DragListViewNoRefresh calls
 * onLoadMore to ask for further pages.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewNoRefresh;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;
import com.mp.xiaoxi.MyCommunityDetailActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 别人的主页：和 SettingVersionTwoActivity 显示我的主页一样显示该用户（头像、名字、攻略和卡片数、
 * 社区、卡片/攻略/分享和心愿单），列表项标记为 otherstate "other"。extras：uid、username。
 */
public class SettingVersionTwoOtherActivity extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener
{
	private Button set_version_two_back;
	private ImageView set_version_two_setting, set_version_two_setting_new,
			set_version_two_my_bg;
	private CircularImage set_version_two_my_photo;
	private TextView set_version_two_my_name, set_version_two_my_card_count,
			set_version_two_my_home;
	private LinearLayout set_version_two_my_notice, set_version_two_my_message,
			set_version_two_my_bg_layout;
	private ImageView set_notice_new, set_message_new;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private SettingVersionTwoAdapter settingVersionTwoAdapter;
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	private DragListViewNoRefresh index_life_detail_listview;
	/**
	 * DRAG_INDEX and DRAG_MORE tell GetOtherInfo whether to load the first page or the next one.
	 * page is the last page requested: it is reset to 1 for a first load and incremented for each
	 * load-more.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2, page = 1;
	/**
	 * Header values from the latest server response. initHeaderData reads them after a first-page
	 * load, and formhash is passed to the adapter when the adapter is created.
	 */
	private String formhash = "", nextpage = "", replycount = "", spacebgimage = "",
			mycommunity = "", mythreadimage = "", mycommunitytid = "", strategycount = "";
	// 被查看用户
	private String uid = "", username = "";
	// 我自己
	private String myuid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_version_two);
		uid = getIntent().getStringExtra("uid");
		username = getIntent().getStringExtra("username");
		// Defaults to "" when the preference is missing. initHeader compares it with "" and with
		// uid to decide whether the message button is shown.
		myuid = getSharedPreferences("userinfo", 0).getString("uid", "");
		// initAttr must run before the task starts, because onPostExecute writes into the header
		// views and the list view it looks up.
		initAttr();
		if (commonUtil.isNetworkAvailable())
		{
			new GetOtherInfo(DRAG_INDEX).execute();
		}
	}

	private void initAttr()
	{
		set_version_two_back = (Button) findViewById(R.id.set_version_two_back);
		set_version_two_setting = (ImageView) findViewById(R.id.set_version_two_setting);
		set_version_two_setting_new = (ImageView) findViewById(R.id.set_version_two_setting_new);
		// 设置只属于自己的主页
		set_version_two_setting.setVisibility(View.GONE);
		set_version_two_setting_new.setVisibility(View.GONE);

		index_life_detail_listview = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview);
		// Registers this activity with the list, so reaching the list end calls onLoadMore.
		index_life_detail_listview.setOnRefreshListener(this);

		set_version_two_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				SettingVersionTwoOtherActivity.this.finish();
			}
		});
		initHeader();
	}

	private void initHeader()
	{
		// Inflated with a null parent so it can be added as the list header at the end of this
		// method. Its child views are kept in fields for initHeaderData.
		View header = LayoutInflater.from(SettingVersionTwoOtherActivity.this)
				.inflate(R.layout.setting_version_two_header, null);

		set_version_two_my_bg = (ImageView) header.findViewById(R.id.set_version_two_my_bg);
		set_version_two_my_photo = (CircularImage) header.findViewById(R.id.set_version_two_my_photo);
		set_version_two_my_name = (TextView) header.findViewById(R.id.set_version_two_my_name);
		set_version_two_my_card_count = (TextView) header.findViewById(R.id.set_version_two_my_card_count);
		set_version_two_my_notice = (LinearLayout) header.findViewById(R.id.set_version_two_my_notice);
		set_version_two_my_message = (LinearLayout) header.findViewById(R.id.set_version_two_my_message);
		set_version_two_my_home = (TextView) header.findViewById(R.id.set_version_two_my_home);
		set_version_two_my_bg_layout = (LinearLayout) header.findViewById(R.id.set_version_two_my_bg_layout);
		set_notice_new = (ImageView) header.findViewById(R.id.set_notice_new);
		set_message_new = (ImageView) header.findViewById(R.id.set_message_new);

		set_version_two_my_name.setText(username);
		// The name and avatar come from the intent, so they appear before the request returns.
		// CommonUtil builds the avatar URL from uid at "middle" size.
		String ImageUrl = commonUtil.getImageUrl(uid, "middle");
		ImageLoader.getInstance(SettingVersionTwoOtherActivity.this).addTask(
				ImageUrl, set_version_two_my_photo);

		// 通知只有自己的主页有；私信给这个用户（登录后才有）
		set_version_two_my_notice.setVisibility(View.GONE);
		set_notice_new.setVisibility(View.GONE);
		set_message_new.setVisibility(View.GONE);
		// Hidden when nobody's uid is stored or when the viewed user is the logged-in user. The
		// listener below is still attached, but a GONE view receives no clicks.
		if (myuid.equals("") || myuid.equals(uid))
		{
			set_version_two_my_message.setVisibility(View.GONE);
		}
		set_version_two_my_message.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(SettingVersionTwoOtherActivity.this,
						MessageListActivity2.class);
				intent.putExtra("touid", uid);
				intent.putExtra("tousername", username);
				startActivity(intent);
			}
		});
		// Added here, before onPostExecute sets the adapter on the list.
		index_life_detail_listview.addHeaderView(header);
	}

	// 服务器返回后填头部信息
	private void initHeaderData()
	{
		// For example, strategycount "3" and replycount "12" display as "3篇攻略·12张卡片".
		set_version_two_my_card_count.setText(strategycount + "篇攻略·" + replycount + "张卡片");
		// "0" is treated as having no community and hides the link. Otherwise the text is the
		// community value, and tapping it opens MyCommunityDetailActivity with mycommunitytid.
		if (mycommunity.equals("0"))
		{
			set_version_two_my_home.setVisibility(View.GONE);
		}
		else
		{
			set_version_two_my_home.setText(mycommunity);
			set_version_two_my_home.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(SettingVersionTwoOtherActivity.this,
							MyCommunityDetailActivity.class);
					intent.putExtra("tid", mycommunitytid);
					startActivity(intent);
				}
			});
		}
		// 背景图高度与背景布局一致
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED specs gives the layout's natural height before it has been
		// laid out. The background image's params are then set to that height, so the image covers
		// the header area.
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		set_version_two_my_bg_layout.measure(w, h);
		int height = set_version_two_my_bg_layout.getMeasuredHeight();
		ViewGroup.LayoutParams params = set_version_two_my_bg.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = height;
		// The background is loaded through Universal Image Loader's singleton, while the avatar
		// uses the app's own ImageLoader.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
				spacebgimage, set_version_two_my_bg);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Umeng session tracking needs onResume and onPause paired in every activity.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onLoadMore()
	{
		// Only starts the next-page request when the network is available. GetOtherInfo increments
		// page itself.
		if (commonUtil.isNetworkAvailable())
		{
			new GetOtherInfo(DRAG_MORE).execute();
		}
	}

	// 列表中的一项（state 2：卡片、攻略、分享或心愿单），标记为别人的
	private Map<String, Object> item(Object ctid, Object name, Object icon, Object threadnum)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", "2");
		map.put("ctid", ctid);
		map.put("name", name);
		map.put("icon", "http://app.example/" + icon);
		map.put("threadnum", threadnum);
		map.put("otherstate", "other");
		return map;
	}

	class GetOtherInfo extends AsyncTask<String, String, String>
	{
		/**
		 * One instance per request. index chooses between first page and load-more. doInBackground
		 * returns "error" only when a load-more parse fails, and null in all other cases.
		 */
		private int index;

		public GetOtherInfo(int index)
		{
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			// page is changed before the request. On a load-more failure it is decremented back,
			// so the next attempt asks for the same page again.
			if (index == DRAG_INDEX)
				page = 1;
			else
				page++;
			// A fresh list for each request, so a list already handed to the adapter is not
			// touched. onPostExecute either installs this list or appends it.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://app.example/home.php?mod=space&uid=" + uid
					+ "&do=collection&from=space&androidflag=1&page=" + page;
			// If any key below is missing, a JSONException stops parsing part way. The fields read
			// so far stay updated and mapList stays partly filled.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try
			{
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				replycount = data.getString("replycount");
				spacebgimage = "http://app.example/" + data.getString("spacebgimage");
				mycommunity = data.getString("mycommunity");
				mycommunitytid = data.getString("mycommunitytid");
				mythreadimage = data.getString("mythreadimage");
				strategycount = data.getString("strategycount");
				JSONArray list = data.getJSONArray("list");
				// The three fixed rows appear only on page 1. Each row is added only when its
				// "image" is not "0". For example, if mystrategy.image is "0", only the card and
				// share rows show.
				if (page == 1)
				{
					// TA的卡片、TA的攻略、TA分享的好去处（没有的不显示）
					String[] keys = { "mypost", "mystrategy", "mythread" };
					String[] ctids = { "kp", "gl", "fx" };
					String[] names = { "TA的卡片", "TA发布的攻略", "TA分享的好去处" };
					for (int i = 0; i < keys.length; i++)
					{
						String image = data.getJSONObject(keys[i]).getString("image");
						if (!image.equals("0"))
							mapList.add(item(ctids[i], names[i], image, "0"));
					}
				}
				// TA的心愿单
				for (int i = 0; i < list.length(); i++)
				{
					// Each wish-list entry copies ctid, name, icon and threadnum as returned;
					// item() adds the prefix to icon.
					JSONObject c = list.getJSONObject(i);
					mapList.add(item(c.get("ctid"), c.get("name"), c.get("icon"), c.get("threadnum")));
				}
				// 列表以非心愿单项结束（适配器据此收尾），别人的主页不显示“创建心愿单”
				Map<String, Object> endMap = new HashMap<String, Object>();
				// Every page ends with a state "3" row. On load-more, onPostExecute removes the
				// adapter list's last row before appending, so only the newest end row remains.
				endMap.put("state", "3");
				endMap.put("icon", "http://app.example/" + mythreadimage);
				endMap.put("name", "");
				endMap.put("otherstate", "other");
				mapList.add(endMap);
			} catch (JSONException e)
			{
				// A first-page failure still returns null, so onPostExecute shows whatever was
				// parsed. A load-more failure returns "error", and nothing is appended.
				e.printStackTrace();
				if (index == DRAG_MORE)
				{
					page--;
					return "error";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// On a first load the header is refreshed. The adapter is created once and reused
			// later by swapping its mList.
			if (index == DRAG_INDEX)
			{
				initHeaderData();
				if (settingVersionTwoAdapter != null)
				{
					settingVersionTwoAdapter.mList = mapList;
					settingVersionTwoAdapter.notifyDataSetChanged();
				} else
				{
					settingVersionTwoAdapter = new SettingVersionTwoAdapter(
							SettingVersionTwoOtherActivity.this, mapList, formhash, uid);
					index_life_detail_listview.setAdapter(settingVersionTwoAdapter);
				}
				index_life_detail_listview.onRefreshComplete();
			} else if (result == null)
			{
				// Drops the previous end row, then appends the new rows including their own end
				// row. For example, [kp, gl, w1, end] plus [w2, end] gives [kp, gl, w1, w2, end].
				settingVersionTwoAdapter.mList.remove(settingVersionTwoAdapter.mList.size() - 1);
				settingVersionTwoAdapter.mList.addAll(mapList);
				settingVersionTwoAdapter.notifyDataSetChanged();
			}
			// Runs after both kinds of load. A nextpage of "0" tells the list there are no more
			// pages. After an error, nextpage still holds the previous response's value.
			index_life_detail_listview.onLoadMoreComplete(nextpage.equals("0"));
		}
	}
}

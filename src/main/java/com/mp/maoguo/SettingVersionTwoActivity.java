/*
 * Shows the signed-in user's profile page: a header with avatar, background image, name, counts
 * and home community, above a paged list of the user's own posts and collections, plus badges for
 * new private messages, new notices and an app update. onCreate builds the views and starts the
 * three badge checks, while onResume rereads uid and username from the "userinfo" preferences and
 * runs GetMyInfo for page one. The first result fills the header and creates the adapter; later
 * page-one results only swap the adapter's list, and scrolling to the end runs GetMyInfo again to
 * append the next page. Tapping the avatar or the background opens a camera/gallery menu, and the
 * image goes through the system crop screen. onActivityResult saves it to uploadFile and posts it
 * on a background task with uploadFiles or uploadBgFiles, chosen by uploadPhotoFlag.
 */
package com.mp.maoguo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewNoRefresh;
import com.mp.utils.ImageFileCache;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.mp.xiaoxi.IndexXiaoXiActivity;
import com.mp.xiaoxi.MyCommunity;
import com.mp.xiaoxi.MyCommunityDetailActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's load-more callback, so the list calls onLoadMore when the user reaches its
 * end.
 */
public class SettingVersionTwoActivity extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener
{
	private MyApplication myApplication;
	private Button set_version_two_back;
	private ImageView set_version_two_setting, set_version_two_setting_new,
			set_version_two_my_bg;
	private CircularImage set_version_two_my_photo;
	private TextView set_version_two_my_name, set_version_two_my_card_count,
			set_version_two_my_home;
	private LinearLayout set_version_two_my_notice, set_version_two_my_message,
			set_version_two_my_bg_layout, set_version_two_bottom_layout;
	private ImageView set_notice_new, set_message_new;
	// jsonparser初始化
	private JSONParser jp = new JSONParser(this);
	/**
	 * Used for the network check before every request and to build avatar URLs from a uid and size
	 * name.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);
	private SettingVersionTwoAdapter settingVersionTwoAdapter;
	/**
	 * Rows from the latest GetMyInfo response. Each doInBackground replaces it with a new list,
	 * and onPostExecute either hands it to the adapter (page one) or appends it. Every row map
	 * uses the keys state, icon, name and otherstate, and most also carry ctid and threadnum.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * Nothing in this class sets this to true. When it is true as the window gains focus, page one
	 * is reloaded and the flag is cleared.
	 */
	public static boolean addXyState = false;
	private DragListViewNoRefresh index_life_detail_listview;
	/**
	 * DRAG_INDEX and DRAG_MORE are the two modes passed to GetMyInfo: reload from page 1, or fetch
	 * the next page. page holds the last page number requested and is shared by every task.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2, page = 1;
	/**
	 * Values copied from the data object of the latest GetMyInfo response. mycommunity equal to
	 * "0" is treated as no community set.
	 */
	private String formhash = "", nextpage = "", regdate = "",
			replycount = "", spacebgimage = "", mycommunity = "",
			mythreadimage = "", mythreads_count = "", avatarbig = "",
			mycommunitytid = "", strategycount = "";
	/**
	 * Read from the "userinfo" preferences. An empty uid is treated as signed out.
	 */
	private String uid = "", username = "";
	private PopupWindow pw;
	private Button native_image, photo_image, cancle_image;
	/**
	 * Request codes for startActivityForResult. NONE is compared against resultCode, and
	 * Activity.RESULT_CANCELED is also 0, so cancelled results are dropped.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Set by whichever header image was tapped, and read later by the upload task that
	 * onActivityResult starts.
	 */
	private boolean uploadPhotoFlag = true;// 上传图片标示 true为头像上传 false为背景图
	/**
	 * Path where onActivityResult writes the cropped JPEG and where both upload methods read it.
	 * It is built from the same directory and name that onActivityResult uses.
	 */
	private String uploadFile = Environment.getDataDirectory()
			+ CommonUtil.UPDATA_PHOTO + "temp.jpg";
	/**
	 * Cropped bitmap from the last crop result. After an upload it is shown in the avatar or the
	 * background.
	 */
	private Bitmap lastPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The StrictMode policies are installed before any view is created or request is made.
		init();
		setContentView(R.layout.setting_version_two);
		myApplication = (MyApplication) this.getApplication();
		// initAttr also adds the header, so set_message_new and set_notice_new exist before the
		// badge tasks below can reach their onPostExecute.
		initAttr();
		if (commonUtil.isNetworkAvailable())
		{
			// These three checks run only once per creation, and only with a network. Without one,
			// the badges keep their layout defaults.
			new GetPrivateMessageNotice().execute();
			new HaveNewNotice().execute();
			new Version().execute();
		}
	}

	private void initAttr()
	{
		// 初始化用户名
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		// onResume rereads these values and compares the uid with this one to detect a change of
		// account.
		this.uid = sp.getString("uid", "");
		this.username = sp.getString("username", "");

		set_version_two_back = (Button) findViewById(R.id.set_version_two_back);
		set_version_two_setting = (ImageView) findViewById(R.id.set_version_two_setting);
		set_version_two_setting_new = (ImageView) findViewById(R.id.set_version_two_setting_new);

		index_life_detail_listview = (DragListViewNoRefresh) findViewById(R.id.index_life_detail_listview);
		// Registers this activity so the list calls onLoadMore.
		index_life_detail_listview.setOnRefreshListener(this);

		set_version_two_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				SettingVersionTwoActivity.this.finish();
			}
		});
		set_version_two_setting.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Opening settings hides the update badge until the next Version check shows it
				// again.
				if (set_version_two_setting_new.getVisibility() == View.VISIBLE)
				{
					set_version_two_setting_new.setVisibility(View.GONE);
				}
				startActivity(new Intent(SettingVersionTwoActivity.this,
						SetFunctionActivity.class));
			}
		});
		// The header is added here, before any adapter exists; on older Android versions a
		// ListView accepts header views only before setAdapter.
		initHeader();
	}

	private void initHeader()
	{
		View header = LayoutInflater.from(SettingVersionTwoActivity.this)
				.inflate(R.layout.setting_version_two_header, null);

		set_version_two_my_bg = (ImageView) header
				.findViewById(R.id.set_version_two_my_bg);
		set_version_two_my_photo = (CircularImage) header
				.findViewById(R.id.set_version_two_my_photo);
		set_version_two_my_name = (TextView) header
				.findViewById(R.id.set_version_two_my_name);
		set_version_two_my_card_count = (TextView) header
				.findViewById(R.id.set_version_two_my_card_count);
		set_version_two_my_notice = (LinearLayout) header
				.findViewById(R.id.set_version_two_my_notice);
		set_version_two_my_message = (LinearLayout) header
				.findViewById(R.id.set_version_two_my_message);
		set_version_two_my_home = (TextView) header
				.findViewById(R.id.set_version_two_my_home);
		set_version_two_my_bg_layout = (LinearLayout) header
				.findViewById(R.id.set_version_two_my_bg_layout);
		set_notice_new = (ImageView) header.findViewById(R.id.set_notice_new);
		set_message_new = (ImageView) header
				.findViewById(R.id.set_message_new);
		set_version_two_bottom_layout = (LinearLayout) header
				.findViewById(R.id.set_version_two_bottom_layout);

		// An empty listener makes this area clickable, so taps on it are consumed and do nothing.
		set_version_two_bottom_layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
			}
		});

		set_version_two_my_message.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				startActivity(new Intent(SettingVersionTwoActivity.this,
						MyMessageActivity.class));
				// The badge is hidden locally, without a new server check; only
				// GetPrivateMessageNotice in a later onCreate shows it again.
				if (SettingVersionTwoActivity.this.set_message_new
						.getVisibility() == View.VISIBLE)
				{
					SettingVersionTwoActivity.this.set_message_new
							.setVisibility(View.GONE);
				}
			}
		});
		set_version_two_my_notice.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				startActivity(new Intent(SettingVersionTwoActivity.this,
						IndexXiaoXiActivity.class));
				if (SettingVersionTwoActivity.this.set_notice_new
						.getVisibility() == View.VISIBLE)
				{
					SettingVersionTwoActivity.this.set_notice_new
							.setVisibility(View.GONE);
				}
			}
		});
		// The header becomes the list's first row, ahead of every adapter row.
		index_life_detail_listview.addHeaderView(header);
	}

	// 向服务器请求获取头部信息
	private void initHeaderData()
	{
		// Attaches the upload-menu listeners to the avatar and the background. It runs whenever
		// GetMyInfo builds a new adapter.
		getMenu(); // 获取图片菜单
		String ImageUrl = commonUtil.getImageUrl(uid, "middle");
		ImageLoader.getInstance(SettingVersionTwoActivity.this).addTask(
				ImageUrl, set_version_two_my_photo);

		// A community of "0" shows a prompt label instead of a community name.
		if (mycommunity.equals("0"))
			set_version_two_my_home.setText("我住在");
		else
			set_version_two_my_home.setText(mycommunity);

		// The text, counts, background and community click are set only when the shown name
		// differs from username, e.g. on first load while the name is empty or after an account
		// switch. The avatar and the community label above refresh on every call.
		if (!set_version_two_my_name.getText().toString().equals(username))
		{
			set_version_two_my_name.setText(username);
			// For example, strategycount "3" and replycount "12" display as "3篇攻略·12张卡片".
			set_version_two_my_card_count.setText(strategycount
					+ "篇攻略·" + replycount + "张卡片");
			set_version_two_my_card_count.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
				}
			});
			// 背景图高度与背景布局一致
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// UNSPECIFIED specs let the layout measure at its natural height. The background image
			// then gets exactly that height, so it covers the layout.
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			set_version_two_my_bg_layout.measure(w, h);
			int height = set_version_two_my_bg_layout.getMeasuredHeight();
			ViewGroup.LayoutParams params = set_version_two_my_bg
					.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = height;

			// The background is loaded through Universal Image Loader, so uploadBgFiles clears
			// that loader's caches. The avatar uses the app's own ImageLoader instead, whose file
			// cache uploadFiles deletes from.
			com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
			imageLoader.displayImage(spacebgimage, set_version_two_my_bg);

			set_version_two_my_home.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// mycommunity is read at click time, so it reflects the latest response rather
					// than the one present when the listener was set.
					if (mycommunity.equals("0"))
						startActivity(new Intent(SettingVersionTwoActivity.this,
								MyCommunity.class));
					else
					{
						Intent intent = new Intent(
								SettingVersionTwoActivity.this,
								MyCommunityDetailActivity.class);
						intent.putExtra("tid", mycommunitytid);
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Keeps the previous uid so an account switch can be detected.
		String pageUid = uid;
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");
		username = getSharedPreferences("userinfo", 0).getString("username", "");
		// 换了用户：下次加载重建头部和列表
		if (!uid.equals(pageUid))
			settingVersionTwoAdapter = null;
		// When signed out, neither the avatar nor the list is loaded.
		if (!uid.equals(""))
		{
			String ImageUrl = commonUtil.getImageUrl(uid, "middle");
			ImageLoader.getInstance(SettingVersionTwoActivity.this).addTask(
					ImageUrl, set_version_two_my_photo);

			if (commonUtil.isNetworkAvailable())
			{
				// 开启AsyncTask获取我的卡片信息
				new GetMyInfo(DRAG_INDEX).execute();
			}
		}
		// Umeng analytics session tracking, paired with the activity's resume.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// The flag is cleared even without a network, so a missed reload is not retried on
			// later focus changes.
			if (addXyState)
			{
				if (commonUtil.isNetworkAvailable())
				{
					new GetMyInfo(DRAG_INDEX).execute();
				}
				addXyState = false;
			}
		}
	}

	@Override
	public void onLoadMore()
	{
		// Without a network no task starts.
		if (commonUtil.isNetworkAvailable())
		{
			// 开启AsyncTask获取我的攻略信息
			new GetMyInfo(DRAG_MORE).execute();
		}
	}

	/**
	 * The index passed in picks the mode, page-one reload or next page, in both doInBackground and
	 * onPostExecute.
	 */
	class GetMyInfo extends AsyncTask<String, String, String>
	{
		private int index;

		public GetMyInfo(int index)
		{
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			// page is changed on the background thread before the request. If a DRAG_MORE parse
			// fails, it is decremented back, so after page 2 a failed load of page 3 leaves page
			// at 2 and the next attempt asks for 3 again.
			if (index == DRAG_INDEX)
				page = 1;
			else
				page++;
			// A new list is built, so the list already held by the adapter is not changed by this
			// background thread.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The page number is the only variable in the query; the params list is sent empty.
			String url = "http://app.example/home.php?mod=space&do=collection&from=space&"
					+ "androidflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try
			{
				// 获取data中参数
				JSONObject data = json.getJSONObject("data");
				// These header fields are overwritten by every page, not only page one, though
				// initHeaderData reads them only when a new adapter is built.
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				regdate = data.getString("regdate");
				replycount = data.getString("replycount");
				mythreads_count = data.getString("mythreads_count");
				// The server returns site-relative image paths, so the site root is prefixed to
				// each image path.
				spacebgimage = "http://app.example/" + data.getString("spacebgimage");
				mycommunity = data.getString("mycommunity");
				mycommunitytid = data.getString("mycommunitytid");
				mythreadimage = data.getString("mythreadimage");
				strategycount = data.getString("strategycount");
				avatarbig = data.getString("avatarbig");
				JSONArray list = data.getJSONArray("list");
				// Only page one gets up to three fixed "my" rows (cards, guides, shared places)
				// ahead of the collections. Each is added only when its image is not "0".
				if (page == 1)
				{
					// 获取我的相关信息（我的卡片，我的攻略）
					JSONObject mypost = data.getJSONObject("mypost");
					if (!mypost.getString("image").equals("0"))
					{
						Map<String, Object> map1 = new HashMap<String, Object>();
						// These rows use state "2", the same as collection rows, while the
						// trailing create row uses "3".
						map1.put("state", "2");
						map1.put("ctid", "kp");
						map1.put("name", "我的卡片");
						map1.put("icon", "http://app.example/" + mypost.getString("image"));
						map1.put("threadnum", "0");
						map1.put("otherstate", "my");
						mapList.add(map1);
					}
					JSONObject mystrategy = data.getJSONObject("mystrategy");
					if (!mystrategy.getString("image").equals("0"))
					{
						Map<String, Object> map2 = new HashMap<String, Object>();
						map2.put("state", "2");
						map2.put("ctid", "gl");
						map2.put("name", "我发布的攻略");
						map2.put("icon", "http://app.example/" + mystrategy.getString("image"));
						map2.put("threadnum", "0");
						map2.put("otherstate", "my");
						mapList.add(map2);
					}
					JSONObject mythread = data.getJSONObject("mythread");
					if (!mythread.getString("image").equals("0"))
					{
						Map<String, Object> map2 = new HashMap<String, Object>();
						map2.put("state", "2");
						map2.put("ctid", "fx");
						map2.put("name", "我分享的好去处");
						map2.put("icon", "http://app.example/" + mythread.getString("image"));
						map2.put("threadnum", "0");
						map2.put("otherstate", "my");
						mapList.add(map2);
					}
				}
				// 获取我的收藏相关信息
				for (int i = 0; i < list.length(); i++)
				{
					// Values are copied with get, so ctid, name and threadnum keep their JSON
					// types; only icon becomes a String.
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("state", "2");
					map.put("ctid", c.get("ctid"));
					map.put("name", c.get("name"));
					map.put("icon", "http://app.example/" + c.get("icon"));
					map.put("threadnum", c.get("threadnum"));
					map.put("otherstate", "my");
					mapList.add(map);
				}
				// Every successful page ends with this create row. Appending a later page first
				// removes the current last row, so one create row stays at the end: [kp, a, b,
				// create] plus page [c, create] gives [kp, a, b, c, create].
				Map<String, Object> createMap = new HashMap<String, Object>();
				createMap.put("state", "3");
				createMap.put("icon", "http://app.example/" + mythreadimage);
				createMap.put("name", "创建心愿单");
				createMap.put("otherstate", "my");
				mapList.add(createMap);
			} catch (JSONException e)
			{
				// On a page-one parse failure, null is returned and whatever rows were added
				// before the failure are shown.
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
			if (index == DRAG_INDEX)
			{
				// An existing adapter only gets its list swapped; the header is not refreshed on
				// this path.
				if (settingVersionTwoAdapter != null)
				{
					settingVersionTwoAdapter.mList = mapList;
					settingVersionTwoAdapter.notifyDataSetChanged();
				} else
				{
					// Runs on first load or after an account switch. The header is filled first,
					// and the adapter is then created with this response's formhash and the
					// current uid.
					initHeaderData();

					settingVersionTwoAdapter = new SettingVersionTwoAdapter(
							SettingVersionTwoActivity.this, mapList, formhash,
							uid);
					index_life_detail_listview
							.setAdapter(settingVersionTwoAdapter);
				}
				index_life_detail_listview.onRefreshComplete();
				// A nextpage of "0" is passed to the list as true, any other value as false.
				if (nextpage.equals("0"))
					index_life_detail_listview.onLoadMoreComplete(true);
				else
					index_life_detail_listview.onLoadMoreComplete(false);
			} else if ("error".equals(result))
			{
				// After a failed next page, no rows change; page has already been restored.
				index_life_detail_listview.onLoadMoreComplete(false);
			} else
			{
				// Drops the trailing create row before appending, because the new page brings its
				// own.
				settingVersionTwoAdapter.mList.remove(settingVersionTwoAdapter.mList.size() - 1);
				settingVersionTwoAdapter.mList.addAll(mapList);
				settingVersionTwoAdapter.notifyDataSetChanged();

				if (nextpage.equals("0"))
					index_life_detail_listview.onLoadMoreComplete(true);
				else
					index_life_detail_listview.onLoadMoreComplete(false);
			}
		}
	}

	// 获取有没有私信新消息
	class GetPrivateMessageNotice extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			// A GET with no extra parameters; the response's data.newpmnum is the unread message
			// count.
			List<NameValuePair> pras = new ArrayList<NameValuePair>();
			String url = "http://app.example//api/appxq/mynewpm.php?op=get";
			JSONParser jsonParser = new JSONParser(
					SettingVersionTwoActivity.this);
			JSONObject json = jsonParser.makeHttpRequest(url, "GET", pras);
			// If parsing fails, result stays "", which is not "0", so the badge is shown.
			String result = "";
			try
			{
				JSONObject data = json.getJSONObject("data");
				result = data.get("newpmnum").toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Any count other than "0" shows the message badge.
			if (result.equals("0"))
				set_message_new.setVisibility(View.GONE);
			else
				set_message_new.setVisibility(View.VISIBLE);
		}
	}

	// 获取是否有新通知
	class HaveNewNotice extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			List<NameValuePair> pras = new ArrayList<NameValuePair>();
			String url = "http://app.example//api/appxq/myprompt.php?op=get";
			JSONParser jsonParser = new JSONParser(
					SettingVersionTwoActivity.this);
			JSONObject jObject = jsonParser.makeHttpRequest(url, "GET", pras);
			String count = "";
			try
			{
				JSONObject data = jObject.getJSONObject("data");
				// As above, a failed parse returns "", which shows the notice badge.
				count = data.get("count").toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return count;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result.equals("0"))
				set_notice_new.setVisibility(View.GONE);
			else
				set_notice_new.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 检测版本是否有更新
	 */
	class Version extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			HttpURLConnection conn = null;
			InputStream is = null;
			try
			{
				// A plain text file holding one integer version number.
				String str = "http://update.example/androidAPK/app/version.txt";
				URL url = new URL(str);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				is = conn.getInputStream();
				StringBuffer sb = new StringBuffer();
				int c;
				// Bytes are read one at a time and cast to char, which is enough for ASCII digits.
				while ((c = is.read()) != -1)
				{
					sb.append((char) c);
				}
				// trim drops a trailing newline, e.g. "12\n" becomes 12. If
				// MyApplication.localVersion is 11, "1" is returned. Any network or parse failure
				// falls through to "0", so the badge is hidden.
				int sVersion = Integer.parseInt(sb.toString().trim());
				if (MyApplication.localVersion < sVersion)
					return "1";
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			} finally
			{
				// The finally block closes the stream and disconnects on every path, including
				// after the early return of "1".
				CommonUtil.closeQuietly(is);
				if (conn != null)
					conn.disconnect();
			}
			return "0";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result.equals("1"))
			{
				set_version_two_setting_new.setVisibility(View.VISIBLE);
			}
			else
			{
				set_version_two_setting_new.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 底部上传图片菜单
	 */
	private void getMenu()
	{
		// Each tap inflates a fresh menu and popup, so the listeners below are bound to that popup
		// only.
		set_version_two_my_photo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The flag is set before any activity result arrives; onActivityResult's upload
				// task reads it later.
				uploadPhotoFlag = true;
				View menu = LayoutInflater.from(
						SettingVersionTwoActivity.this).inflate(
						R.layout.image_menu, null);
				final PopupWindow pop = new PopupWindow(menu,
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, false);
				pop.setFocusable(true);
				// The popup is shown only with a network and a signed-in user. With a network but
				// no uid, the login screen opens and this activity finishes instead.
				if (commonUtil.isNetworkAvailable())
				{
					if (!uid.equals(""))
						pop.showAtLocation(menu, Gravity.BOTTOM, 0, 0);
					else
					{
						Intent intent = new Intent(
								SettingVersionTwoActivity.this,
								LoginActivity.class);
						startActivity(intent);
						SettingVersionTwoActivity.this.finish();
					}
				}
				TextView native_image = (TextView) menu
						.findViewById(R.id.native_image);
				TextView photo_image = (TextView) menu
						.findViewById(R.id.photo_image);
				TextView cancel_image = (TextView) menu
						.findViewById(R.id.cancel_image);
				TextView image_menu_title = (TextView) menu
						.findViewById(R.id.image_menu_title);
				image_menu_title.setVisibility(View.VISIBLE);
				image_menu_title.setText("头像上传");
				// 获取摄像头照片
				photo_image.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each menu button acts only while the popup is showing; otherwise it
						// shows the popup as a drop-down below the tapped button.
						if (pop.isShowing())
						{
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full image to temp.jpg on external storage,
							// and onActivityResult reads that same path for PHOTOHRAPH.
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											"temp.jpg")));
							startActivityForResult(intent, PHOTOHRAPH);
							pop.dismiss();
						} else
						{
							pop.showAsDropDown(v);
						}
					}
				});
				// 获取本地照片
				native_image.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (pop.isShowing())
						{
							Intent intent = new Intent(
									Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									IMAGE_UNSPECIFIED);
							// A gallery pick returns with PHOTOZOOM, and its URI is then sent to
							// the crop screen.
							startActivityForResult(intent, PHOTOZOOM);
							pop.dismiss();
						} else
						{
							pop.showAsDropDown(v);
						}
					}
				});
				// 取消
				cancel_image.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (pop.isShowing())
						{
							pop.dismiss();
						} else
						{
							pop.showAsDropDown(v);
						}
					}
				});
			}
		});
		set_version_two_my_bg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same menu as the avatar's, differing only in this false flag and the title, so
				// the crop result goes to uploadBgFiles.
				uploadPhotoFlag = false;
				View menu = LayoutInflater.from(
						SettingVersionTwoActivity.this).inflate(
						R.layout.image_menu, null);
				final PopupWindow pop = new PopupWindow(menu,
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, false);
				pop.setFocusable(true);
				if (commonUtil.isNetworkAvailable())
				{
					if (!uid.equals(""))
						pop.showAtLocation(menu, Gravity.BOTTOM, 0, 0);
					else
					{
						Intent intent = new Intent(
								SettingVersionTwoActivity.this,
								LoginActivity.class);
						startActivity(intent);
						SettingVersionTwoActivity.this.finish();
					}
				}
				TextView native_image = (TextView) menu
						.findViewById(R.id.native_image);
				TextView photo_image = (TextView) menu
						.findViewById(R.id.photo_image);
				TextView cancel_image = (TextView) menu
						.findViewById(R.id.cancel_image);
				TextView image_menu_title = (TextView) menu
						.findViewById(R.id.image_menu_title);
				image_menu_title.setVisibility(View.VISIBLE);
				image_menu_title.setText("背景图上传");
				// 获取摄像头照片
				photo_image.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (pop.isShowing())
						{
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											"temp.jpg")));
							startActivityForResult(intent, PHOTOHRAPH);
							pop.dismiss();
						} else
						{
							pop.showAsDropDown(v);
						}
					}
				});
				// 获取本地照片
				native_image.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (pop.isShowing())
						{
							Intent intent = new Intent(
									Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									IMAGE_UNSPECIFIED);
							startActivityForResult(intent, PHOTOZOOM);
							pop.dismiss();
						} else
						{
							pop.showAsDropDown(v);
						}
					}
				});
				// 取消
				cancel_image.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (pop.isShowing())
						{
							pop.dismiss();
						} else
						{
							pop.showAsDropDown(v);
						}
					}
				});
			}

		});
	}

	/**
	 * 图片上传
	 */
	private void uploadFiles()
	{
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		InputStream is = null;
		try
		{
			// The boundary appears only in a custom "enctype" header; the body written below is
			// the raw JPEG bytes, with no multipart parts.
			String boundary = "*****";
			URL url = new URL(
					"https://app.example/forum.php?mod=uploadphoto_android&uid="
							+ uid);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype",
					"multipart/form-data;boundary=" + boundary);
			// Sends the cookie saved in cookie.txt with the request.
			con.setRequestProperty("Cookie", getCookie2());
			ds = new DataOutputStream(con.getOutputStream());
			// Reads the cropped JPEG written by onActivityResult, copying it to the request in
			// 1024-byte chunks.
			fStream = new FileInputStream(uploadFile);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while ((length = fStream.read(buffer)) != -1)
			{
				ds.write(buffer, 0, length);
			}
			fStream.close();
			ds.flush();

			is = con.getInputStream();
			// Reading the response completes the exchange; the collected text is not used
			// afterwards.
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1)
			{
				b.append((char) ch);
			}
			// Views may only be changed on the UI thread, and this method runs on the upload
			// task's thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					set_version_two_my_photo.setImageResource(R.drawable.empty_photo);
					set_version_two_my_photo.setImageBitmap(lastPhoto);
				}
			});
			// Deletes the cached file for the old avatar URL, so the next load of that URL fetches
			// the new image.
			ImageFileCache cache = new ImageFileCache();
			String userImageUrl = commonUtil.getImageUrl(
					uid, "middle");
			String convertName = cache.convertUrlToFileName(userImageUrl);
			String path = Environment.getExternalStorageDirectory().getPath()
					+ CommonUtil.cache_folderPath + "/" + convertName; // 缓存中的旧头像文件
			File file = new File(path);
			file.delete();

			// Any exception ends the upload silently, and the finally block still closes the
			// streams and disconnects.
			ds.close();
		} catch (Exception e)
		{

		} finally
		{
			CommonUtil.closeQuietly(fStream);
			CommonUtil.closeQuietly(ds);
			CommonUtil.closeQuietly(is);
			if (con != null)
			{
				con.disconnect();
			}
		}

	}

	/**
	 * 背景图片上传
	 */
	private void uploadBgFiles()
	{
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		InputStream is = null;
		try
		{
			String boundary = "*****";
			URL url = new URL("https://app.example/forum.php?mod=uploadspacebg_android&uid=" + uid);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype",
					"multipart/form-data;boundary=" + boundary);
			con.setRequestProperty("Cookie", getCookie2());
			ds = new DataOutputStream(con.getOutputStream());
			fStream = new FileInputStream(uploadFile);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while ((length = fStream.read(buffer)) != -1)
			{
				ds.write(buffer, 0, length);
			}
			fStream.close();
			ds.flush();

			is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1)
			{
				b.append((char) ch);
			}

			// Removes the disk-cache entry for the current background URL and clears the memory
			// cache, so the next display fetches the new background.
			File file = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiscCache()
					.get(spacebgimage);

			file.delete();
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Shown only after the server response has been read; any failure skips this.
					set_version_two_my_bg.setImageBitmap(lastPhoto);
				}
			});
			ds.close();
		} catch (Exception e)
		{

		} finally
		{
			CommonUtil.closeQuietly(fStream);
			CommonUtil.closeQuietly(ds);
			CommonUtil.closeQuietly(is);
			if (con != null)
			{
				con.disconnect();
			}
		}
	}

	/**
	 * 图片请求返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled result (code 0) ends here, without calling super.
		if (resultCode != NONE)
		{
			// 拍照
			if (requestCode == PHOTOHRAPH)
			{
				// The camera result may carry no intent data, so it is handled before the null
				// check, using the known file path.
				File picture = new File(Environment
						.getExternalStorageDirectory() + "/temp.jpg");
				startPhotoZoom(Uri.fromFile(picture));
			}

			if (data == null)
				return;
			// 读取相册缩放图片
			if (requestCode == PHOTOZOOM)
			{
				// The gallery's chosen image URI is sent to the crop screen, whose result comes
				// back as PHOTORESOULT.
				startPhotoZoom(data.getData());
			}
			// 处理结果
			if (requestCode == PHOTORESOULT)
			{
				Bundle extras = data.getExtras();
				// With return-data set to true, the crop screen returns the bitmap in the "data"
				// extra.
				if (extras != null && extras.getParcelable("data") != null)
				{
					lastPhoto = (Bitmap) extras.getParcelable("data");
					extras.getParcelable("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Compressed at JPEG quality 75 and written to the same path as uploadFile,
					// which the upload methods read.
					lastPhoto.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					byte[] byteArray = stream.toByteArray();
					File file = new File(Environment.getDataDirectory()
							+ CommonUtil.UPDATA_PHOTO, "temp.jpg");
					try
					{
						FileOutputStream fos = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						bos.write(byteArray);
						if (stream != null)
							stream.close();
						if (bos != null)
							bos.close();
						if (fos != null)
							fos.close();
					} catch (FileNotFoundException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					// 上传在后台线程执行，不阻塞界面
					new AsyncTask<String, String, String>()
					{
						@Override
						protected String doInBackground(String... params)
						{
							// uploadPhotoFlag picks the endpoint: true posts the avatar, false the
							// background.
							if (uploadPhotoFlag)
								uploadFiles();
							else
								uploadBgFiles();
							return null;
						}
					}.execute();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 调用系统图片编辑器
	 */
	public void startPhotoZoom(Uri uri)
	{
		// Requests the system crop screen with a 1:1 aspect ratio and a 200×200 output, returned
		// as a bitmap in the result's extras.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	@SuppressLint("NewApi")
	private void init()
	{
		// The thread policy only logs disk and network access on this thread. The VM policy kills
		// the process if a SQLite object is leaked.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
	}

	/**
	 * 从应用程序目录读取保存的cookie
	 */
	private String getCookie2()
	{
		String cookie = "";
		try
		{
			// Opened through the application context's private files; a missing file leaves the
			// cookie as "".
			InputStream is = MyApplication.mContext.openFileInput("cookie.txt");
			cookie = readInputStream(is);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return cookie;
	}

	private String readInputStream(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len = 0;
		// Reads in 1024-byte chunks until read returns no bytes. toString then decodes them with
		// the platform's default charset.
		while ((len = is.read(buff)) > 0)
		{
			bos.write(buff, 0, len);
		}
		bos.flush();
		// The caller's stream is closed here, so callers must not use it again.
		is.close();
		bos.close();
		return bos.toString();
	}
}

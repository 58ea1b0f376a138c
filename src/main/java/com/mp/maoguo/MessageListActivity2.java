/*
 * Shows a private-message conversation between the signed-in user and one other user, loading it
 * page by page from the forum server and letting the user post replies. LoadList fetches a page in
 * the background, turns each message into a map in mesList and hands it to MyAdapter2, which draws
 * each row on the user's or the other party's side. Each refresh steps back from the page the
 * server first reports toward page 1 and puts the older messages above the ones shown. ReturnOther
 * posts a reply using formhash, plid, subject and pmid saved by the last load, so a load must
 * finish before a send. On success it appends the new message locally without reloading.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;
import com.mp.utils.URLImageGetter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity2 extends Activity implements DragListView.OnRefreshLoadingMoreListener
{
	private TextView myMessagelist_title;
	private Button myMessageList_back;
	private DragListView messageListView;

	private ProgressDialog pDialog;
	private Button mymessagelist_post;
	private EditText mymessagelist_content;
	private Button otherInfo;
	/**
	 * Rows built by the latest load. The first load hands this same list object to the adapter;
	 * later loads replace it with a new list, so after that the two no longer share rows.
	 */
	private List<Map<String, Object>> mesList = new ArrayList<Map<String, Object>>();
	private MyAdapter2 ma;
	private String uid = "";
	private String username = "";
	private String ImageUrl = "";
	private String touid = "";
	private String tousername = "";
	/**
	 * Set to "1" once page 1 has been reached, meaning no older page remains; onPostExecute then
	 * shows a toast instead of adding rows.
	 */
	private String moreString = "0";
	/**
	 * formhash, pmid, plid and subject are filled from the last loaded page and sent back with a
	 * reply; they stay empty until a load succeeds.
	 */
	private String formhash = "";
	private String pmid = "";
	private String plid = "";
	private String subject = "";
	/**
	 * 0 until the first load, then the page number the server returned, lowered by one on each
	 * later refresh.
	 */
	private int page = 0;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jParser = new JSONParser(this);
	private JSONArray list = new JSONArray();
	private int success = 0;
	private boolean firstInto = true;
	/**
	 * Set after a send when the conversation held exactly one message, so the next refresh clears
	 * the adapter before prepending.
	 */
	private boolean FirstTalk = false;
	/**
	 * Number of messages in the last loaded page, used as the scroll position so the row that was
	 * on top stays in view after prepending.
	 */
	private int listSelection = 0;
	/**
	 * Tell LoadList whether it runs for a refresh or for a load-more request.
	 */
	private final static int DRAG_INDEX = 1;
	private final static int LOADMORE_INDEX = 2;
	private ImageLoader imageLoader = ImageLoader.getInstance(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymessagelist2);

		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// Without a network no load starts, and the adapter stays unset until a later refresh
		// succeeds.
		if (commonUtil.isNetworkAvailable())
		{
			new LoadList(this, DRAG_INDEX).execute();
		}
	}

	private void initAttr()
	{
		SharedPreferences sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		Intent intent = getIntent();
		// touid goes into every request URL and tousername becomes the title.
		touid = intent.getStringExtra("touid");
		tousername = intent.getStringExtra("tousername");
		// 获取控件
		messageListView = (DragListView) findViewById(R.id.messageListView);
		messageListView.setOnRefreshListener(this);
		myMessageList_back = (Button) this.findViewById(R.id.myMessageList_back);
		mymessagelist_post = (Button) this.findViewById(R.id.mymessagelist_post);
		mymessagelist_content = (EditText) this.findViewById(R.id.mymessagelist_content);
		myMessagelist_title = (TextView) this.findViewById(R.id.myMessagelist_title);
		myMessagelist_title.setText(tousername);
		// 注册点击事件

		myMessageList_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		mymessagelist_post.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (commonUtil.isNetworkAvailable() && Volidate())
				{
					new ReturnOther().execute();
				}
			}
		});
	}

	private boolean Volidate()
	{
		boolean flag = false;
		// Whitespace-only input counts as empty, so "  " shows the toast and returns false.
		if (mymessagelist_content.getText().toString().trim().equals(""))
		{
			Toast.makeText(this, "请输入回复内容进行回复！", Toast.LENGTH_SHORT).show();
		} else
		{
			flag = true;
		}
		return flag;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		// Plays the reverse of the entry animation set in onCreate.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	/* ——————————————————————刷新————————————————————————————————— */
	@Override
	public void onRefresh()
	{
		if (commonUtil.isNetworkAvailable())
		{
			new LoadList(this, DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore()
	{
		if (commonUtil.isNetworkAvailable())
		{
			new LoadList(this, LOADMORE_INDEX).execute();
		}
	}

	/* ---------------------->数据来源<――――—―――――――—――――――——―― */
	class LoadList extends AsyncTask<String, String, String>
	{
		private Context context;
		private int index;

		public LoadList(Context context, int index)
		{
			super();
			this.context = context;
			this.index = index;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Results reach onPostExecute through activity fields, not the return value, which is
		 * always null. Only the refresh index does work here.
		 */
		protected String doInBackground(String... args)
		{
			if (index == DRAG_INDEX)
			{
				// Example: if the first load reported page 3, the next refresh fetches page 2,
				// then page 1; a refresh with page already 1 sets moreString to "1" and fetches
				// page 1 again, which onPostExecute then discards.
				if (page != 0)
				{
					if (page == 1)
					{
						moreString = "1";
					} else
					{
						page = page - 1;
						moreString = "0";
					}
				}
				mesList = new ArrayList<Map<String, Object>>();
				// 建立参数
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String url = "";
				// The first request sends an empty page value and takes the page number from the
				// response.
				if (page == 0)
				{
					url = "http://forum-app.example/"
							+ "home.php?mod=space&do=pm&subop=view&mobile=0&androidflag=1&uid="
							+ uid + "&touid=" + touid + "&page=";
				} else
				{
					url = "http://forum-app.example/"
							+ "home.php?mod=space&do=pm&subop=view&mobile=0&androidflag=1&uid="
							+ uid + "&touid=" + touid + "&page=" + page;
				}
				// 得到json对象
				JSONObject json = jParser.makeHttpRequest(url, "GET", params);
				Log.d("All Products: ", json.toString());
				try
				{
					formhash = json.getString("formhash");
					if (page == 0)
					{
						page = json.getInt("page");
					}
					list = json.getJSONArray("message");
					listSelection = list.length();
					for (int i = 0; i < list.length(); i++)
					{
						JSONObject c = list.getJSONObject(i);
						plid = c.getString("plid");
						// dateline arrives in seconds; appending three zeros gives milliseconds,
						// so 1400000000 becomes 1400000000000 before it is formatted in the device
						// time zone.
						String dateline = c.getString("dateline") + "000";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						dateline = sdf.format(new Date(Long.parseLong(dateline)));
						if (moreString.equals(dateline) && i == 0)
						{
							moreString = "1";
						}
						// pmid comes from the first message of the page, while plid and subject
						// keep the last message's values.
						if (i == 0)
						{
							pmid = c.getString("pmid");
						}
						String authorid = c.getString("authorid");
						String message = c.getString("message");
						String msgfrom = c.getString("msgfrom");
						subject = c.getString("subject");
						String whoSay1 = "";
						String whoSay2 = "";
						String whoSay3 = "";
						if (authorid.equals(uid))
						{
							whoSay1 = "您";
						} else
						{
							whoSay2 = msgfrom;
						}
						ImageUrl = commonUtil.getImageUrl(authorid, "middle");
						// 创建HashMap
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("dateline", dateline);
						map.put("authorid", authorid);
						map.put("whoSay1", whoSay1);
						map.put("whoSay2", whoSay2);
						map.put("whoSay3", whoSay3);
						map.put("message", message);
						map.put("icon", ImageUrl);
						mesList.add(map);
					}
				} catch (JSONException e)
				{
					// A bad field stops the loop, keeping rows parsed before it and any fields
					// already updated.
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(String result)
		{
			if (index == DRAG_INDEX)
			{
				// The first load wraps mesList itself in a new adapter; later loads add to the
				// adapter's own list.
				if (ma != null)
				{
					if (moreString.equals("1"))
					{
						Toast.makeText(MessageListActivity2.this, "已无更多数据",
								Toast.LENGTH_SHORT).show();
					} else
					{
						if (FirstTalk)
						{
							ma.mList.clear();
							FirstTalk = false;
						}
						// The older page goes in at index 0, above the rows already shown.
						ma.mList.addAll(0, mesList);
						ma.notifyDataSetChanged();
						messageListView.setSelection(listSelection);
					}
				} else
				{
					ma = new MyAdapter2(MessageListActivity2.this, mesList);
					messageListView.setAdapter(ma);
					messageListView.setSelection(listSelection);
				}
				// Ends both the loading-more and refreshing states of the list.
				messageListView.onLoadMoreComplete(false);
				messageListView.onRefreshComplete();
			} else if (index == LOADMORE_INDEX)
			{
				// A load-more request fetches nothing in doInBackground, so this only ends the
				// footer's loading state.
				messageListView.onLoadMoreComplete(false);
			}
		}
	}

	/* ---------------------->数据适配器<――――—―――――――—――――――——―― */

	class MyAdapter2 extends BaseAdapter
	{
		private List<Map<String, Object>> mList;
		private LayoutInflater mInflater;

		public MyAdapter2(Context context, List<Map<String, Object>> pList)
		{
			mInflater = LayoutInflater.from(context);
			// A null list is replaced by an empty one so getCount returns 0.
			if (pList != null)
			{
				mList = pList;
			} else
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// 得到mymessagelist_item
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.mymessagelist_item, null);
				holder = new ViewHolder();
				// 得到各个用户控件对象
				holder.youimg = (CircularImage) convertView.findViewById(R.id.youimg);
				holder.myimg = (CircularImage) convertView.findViewById(R.id.myimg);
				holder.yousay = (TextView) convertView.findViewById(R.id.yousay);
				holder.mysay = (TextView) convertView.findViewById(R.id.mysay);
				holder.time = (TextView) convertView.findViewById(R.id.saytime);
				// 加入到缓存中
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// 数据的绑定
			holder.time.setText(mList.get(position).get("dateline").toString());
			// Rows by the signed-in user use the "my" views; the other pair is hidden each time
			// because a recycled view may have been showing the opposite side.
			if (mList.get(position).get("authorid").toString().equals(uid))
			{
				// The placeholder is set first so a recycled view does not show the previous row's
				// avatar while the icon URL loads.
				holder.myimg.setImageResource(R.drawable.noavatar_small);
				imageLoader.addTask(mList.get(position).get("icon").toString(), holder.myimg);
				URLImageGetter ReviewImgGetter = new URLImageGetter(MessageListActivity2.this,
						holder.mysay, null);
				// Message text is parsed as HTML, and inline images are fetched through
				// URLImageGetter into the same TextView.
				holder.mysay.setText(Html.fromHtml(mList.get(position).get("message").toString(),
						ReviewImgGetter, null));
				holder.mysay.setVisibility(View.VISIBLE);
				holder.myimg.setVisibility(View.VISIBLE);
				holder.yousay.setVisibility(View.GONE);
				holder.youimg.setVisibility(View.GONE);
			} else
			{
				holder.youimg.setImageResource(R.drawable.noavatar_small);
				imageLoader.addTask(mList.get(position).get("icon").toString(), holder.youimg);
				URLImageGetter ReviewImgGetter = new URLImageGetter(MessageListActivity2.this,
						holder.yousay, null);
				holder.yousay.setText(Html.fromHtml(mList.get(position).get("message").toString(),
						ReviewImgGetter, null));
				holder.yousay.setVisibility(View.VISIBLE);
				holder.youimg.setVisibility(View.VISIBLE);
				holder.mysay.setVisibility(View.GONE);
				holder.myimg.setVisibility(View.GONE);
			}
			// Tapping the time hides the soft keyboard if a view has focus.
			holder.time.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (getCurrentFocus() != null)
					{
						im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
					}
				}
			});
			return convertView;
		}

		public final class ViewHolder
		{
			public CircularImage youimg;
			public CircularImage myimg;
			public TextView yousay;
			public TextView mysay;
			public TextView time;
		}
	}

	/* ---------------------->上传消息<――――—―――――――—――――――――― */
	class ReturnOther extends AsyncTask<String, String, String>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
			pDialog = new ProgressDialog(MessageListActivity2.this);
			pDialog.setMessage("数据处理中...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected String doInBackground(String... args)
		{
			// touid is sent under both the topmuid and touid keys; plid, subject and pmid tie the
			// reply to the loaded conversation.
			String returnMessage = mymessagelist_content.getText().toString();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("topmuid", touid));
			params.add(new BasicNameValuePair("touid", touid));
			params.add(new BasicNameValuePair("message", returnMessage));
			params.add(new BasicNameValuePair("plid", plid));
			params.add(new BasicNameValuePair("subject", subject));
			String url = "http://forum-app.example/"
					+ "home.php?mod=spacecp&ac=pm&op=send&daterange=0&moble=0&handlekey=pmsend&pmsubmit=yes&androidflag=1&uid="
					+ uid + "&pmid=" + pmid;
			JSONObject json = jParser.makeHttpRequest(url, "POST", params);
			// Reset first so a response without a success field counts as failure.
			success = 0;
			try
			{
				success = json.getInt("success");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			Log.d("All Products: ", json.toString());
			return null;
		}

		protected void onPostExecute(String result)
		{
			// The dialog closes whatever the outcome; any success value other than 1 leaves the
			// text box and list unchanged.
			pDialog.dismiss();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (success == 1)
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mymessagelist_content.getWindowToken(), 0);
						String ImageUrl = commonUtil.getImageUrl(uid, "middle");
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
						String time = df.format(new Date());// new Date()为获取当前系统时间
						// 创建HashMap
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("dateline", time);
						map.put("authorid", uid);
						map.put("whoSay1", "");
						map.put("whoSay2", "");
						map.put("whoSay3", "");
						map.put("message", mymessagelist_content.getText().toString());
						map.put("icon", ImageUrl);
						// Adds the reply locally, stamped with the current device time, instead of
						// reloading; this needs ma from an earlier load.
						ma.mList.add(map);
						// If the conversation was empty, mesList is still the adapter's list, so
						// this first reply makes its size 1; FirstTalk then makes the next refresh
						// drop this local row before inserting server data.
						if (mesList.size() == 1)
						{
							FirstTalk = true;
						}
						ma.notifyDataSetChanged();
						// Scrolls to the end so the new reply is visible.
						messageListView.setSelection(ma.mList.size());
						messageListView.onLoadMoreComplete(false);
						// Clearing the box last keeps its text available for the map built above.
						mymessagelist_content.setText("");
					}
				}
			});
		}
	}

	// 当设备触屏动作触发时的回调方法
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// An Activity gets only touches that no view consumed, so tapping empty space hides the
		// keyboard.
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null)
		{
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shared by every call of imgGetterByNet and overwritten on each one.
	 */
	private Drawable drawable;
	Html.ImageGetter imgGetterByNet = new Html.ImageGetter()
	{
		// Blocks the calling thread until Universal Image Loader returns the bitmap. If the load
		// returns null, the drawable is still returned but its bounds stay unset.
		public Drawable getDrawable(String source)
		{
			drawable = null;
			Bitmap result = com.nostra13.universalimageloader.core.ImageLoader.getInstance()
					.loadImageSync(source);
			drawable = new BitmapDrawable(result);
			if (result != null)
			{
				drawable.setBounds(0, 0, result.getWidth(), result.getHeight());
			}
			return drawable;
		}
	};
}

/*
 * Shows the user's notices page by page in a DragListView. onCreate and pull-to-refresh start
 * LoadReadList with DRAG_INDEX, which resets page to 1, while load-more uses LOADMORE_INDEX to
 * advance it. The background step parses data.notice into maps. onPostExecute then either replaces
 * the adapter's list or appends to it, and ends the list view's refresh or load-more indicator.
 * The fields page, firstInto and myNoticeAdapter are shared by all tasks. Each task's own mesList
 * and MapListState hide the activity fields of the same names.
 */
package com.mp.xiaoxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNoticeActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener{

	private Button myMes_back;
	private DragListView readListView;
	private String url = "";
	private String uid = "";
	private String username = "";
	private boolean AdapterFlag = true;
	private int newNum = 5;
	List<Map<String, Object>> mesList;
	private ProgressDialog pDialog;
	private String Content = "note";
	private TextView myNoticeNoChild;
	private String getPageUrl = "";
	private String invitationTitle = "";
	private String invitationId = "";
	private boolean pDialgoState = true;
	private MyNoticeAdapter myNoticeAdapter;
	private int MapListState = 1; 
	/**
	 * Shared by all tasks: refresh resets it to 1, load-more adds 1 and takes it back if parsing
	 * fails.
	 */
	private int page = 1;
	private int detailPage = 1;
	/**
	 * Passed to LoadReadList to choose refresh behaviour over load-more.
	 */
	private static final int DRAG_INDEX = 1;
	private static final int LOADMORE_INDEX = 2;

	private CommonUtil commonUtil = new CommonUtil(MyNoticeActivity.this);
	JSONParser jParser = new JSONParser(this);
	JSONParser jsonParserGetPage = new JSONParser(this);
	{
		mesList = new ArrayList<Map<String, Object>>();
	}
	private boolean firstInto = true;//第一次进入该页面（第一次才加载	dialog）
	/**
	 * Optional intent extra appended to every request URL; "" when absent.
	 */
	private String typeapp="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynotice);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new LoadReadList(MyNoticeActivity.this, DRAG_INDEX).execute();
		}
	}

	private void initAttr() {
		readListView = (DragListView) findViewById(R.id.readListView);
		readListView.setOnRefreshListener(MyNoticeActivity.this);
		myMes_back = (Button) findViewById(R.id.myMes_back);
		myNoticeNoChild = (TextView) findViewById(R.id.myNoticeNoChild);
		Intent intent = getIntent();
		String typeappTemp = intent.getStringExtra("typeapp");
		if (typeappTemp != null) {
			typeapp = intent.getStringExtra("typeapp");
		}
		myMes_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyNoticeActivity.this.finish();
			}
		});

		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new LoadReadList(MyNoticeActivity.this, DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new LoadReadList(MyNoticeActivity.this, LOADMORE_INDEX).execute();
		}
	}

	@SuppressWarnings("unchecked")
	class LoadReadList extends AsyncTask<String, String, String> {
		private Context context;
		private int index;
		private List<Map<String, Object>> mesList;
		/**
		 * Becomes 0 when the server returns an empty notice array, which onPostExecute treats as
		 * the end of the pages.
		 */
		private int MapListState = 1;

		public LoadReadList(Context context, int index) {
			this.context = context;
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first load shows a blocking dialog; later loads rely on the list view's own
			// indicators.
			if (firstInto == true) {
				pDialog = new ProgressDialog(MyNoticeActivity.this);
				pDialog.setMessage("数据处理中...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... args) {
			// For example, after two load-mores page is 3; a refresh sets it back to 1 before the
			// URL is built.
			if (index == DRAG_INDEX) {
				page = 1;
				MapListState = 1;
			} else {
				page++;
			}
			
			mesList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			url = "http://forum.example/home.php?mod=space&do=notice&androidflag=1&new=1&page="
					+ page + "&typeapp=" + typeapp;
			 
			JSONObject jsonObject = jParser.makeHttpRequest(url, "GET", params);
			try {
				JSONObject data = jsonObject.getJSONObject("data");
				JSONArray notice = data.getJSONArray("notice");
				//没有数据时不再加载更多
				if(notice.length() == 0){
					MapListState = 0;
				}
				for (int i = 0; i < notice.length(); i++) {
					JSONObject jsonObjectChild = notice.getJSONObject(i);
					String type = jsonObjectChild.getString("type");
					String note = jsonObjectChild.getString("note");
					String noticelastpost = jsonObjectChild.getString("noticelastpost");
					String datelineapp = jsonObjectChild.getString("datelineapp");
					String authorid = jsonObjectChild.getString("authorid");
					String author = jsonObjectChild.getString("author");
					String new_notice = jsonObjectChild.getString("new");
					String tid = jsonObjectChild.getString("tid");
					String noticeId = jsonObjectChild.getString("id");
					/**
					 * 获取otherusers中的数组
					 */
					JSONArray jArray = jsonObjectChild.getJSONArray("otherusers");
					List<Map<String, String>> list_otherUsers = new ArrayList<Map<String, String>>();
					if(jArray.length()>0){
						for(int j = 0 ; j < jArray.length() ; j++){
							Map<String, String> map_otherUsers = new HashMap<String, String>();
						    String uid = jArray.getJSONObject(j).get("uid").toString();
						    String username = jArray.getJSONObject(j).get("username").toString();
						    map_otherUsers.put("uid", uid);
						    map_otherUsers.put("username", username);
						    list_otherUsers.add(map_otherUsers);
						}
					}else{
						list_otherUsers = new ArrayList<Map<String, String>>();
					}
					//截取帖子标题
					String title = "";  
					if("post".equals(type)){
						// start skips 8 characters past where "_blank" begins, and end stops 12
						// before the last "<a href=". If "_blank" is at 20 and the last link at
						// 100, title is note.substring(28, 88); otherwise it stays "".
						int start = note.indexOf("_blank")+8, end = note.lastIndexOf("<a href=")-12;
						if (note.indexOf("_blank") >= 0 && start <= end) {
							title = note.substring(start, end);
						}
					}
					/**
					 * 获取到内部数组，类型为List<Map<>>,将该组合加入 
					 */
				    HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", type);
					map.put("note", note);
					map.put("noticelastpost", noticelastpost);
					map.put("datelineapp", datelineapp);
					map.put("authorid", authorid);
					map.put("author", author);
					map.put("new", new_notice);
					map.put("tid", tid);
					map.put("id", noticeId);
					map.put("otherusers", list_otherUsers);
					// get stores the raw JSON value whatever its type, and throws like getString
					// when the key is missing.
					map.put("special",jsonObjectChild.get("special"));
					map.put("imageUrl", commonUtil.getImageUrl(authorid, "middle"));
					map.put("notice_type", jsonObjectChild.get("notice_type"));
					map.put("subject", jsonObjectChild.get("subject"));
					map.put("from_idtype", jsonObjectChild.get("from_idtype"));
					map.put("pid", jsonObjectChild.get("pid"));
					if("post".equals(type)){
						map.put("title", title);
					}else{
						map.put("title", "");
					}
					if (MapListState != 0) {
						mesList.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed load-more takes back its page increment so the next attempt asks for
				// the same page. Returning "error" makes onPostExecute only end the indicators.
				if (index != DRAG_INDEX) {
					page--;
				}
				return "error";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			/*
			 * 消息条数为0时显示无内容
			 */
			if (index == DRAG_INDEX && file_url == null) {
				// The empty-state text is decided only after a successful refresh, never after a
				// load-more.
				if (mesList.size() == 0) {
					myNoticeNoChild.setVisibility(View.VISIBLE);
					readListView.setVisibility(View.GONE);
				} else {
					myNoticeNoChild.setVisibility(View.GONE);
					readListView.setVisibility(View.VISIBLE);
				}
			}
			if (firstInto) {
				// pDialog exists only when firstInto was true, which is the same condition checked
				// here.
				pDialog.dismiss();
				firstInto = false;
			}
			// On error the current list stays as it was; only the active indicator is ended.
			if (file_url != null) {
				if (index == DRAG_INDEX) {
					readListView.onRefreshComplete();
				} else {
					readListView.onLoadMoreComplete(false);
				}
				return;
			}
			if (index == DRAG_INDEX) {
				if (myNoticeAdapter != null) {
					// A refresh replaces the whole list; the first successful refresh creates the
					// adapter.
					myNoticeAdapter.mList = mesList;
					myNoticeAdapter.notifyDataSetChanged();
				} else {
					myNoticeAdapter = new MyNoticeAdapter(MyNoticeActivity.this, mesList);
					readListView.setAdapter(myNoticeAdapter);
				}
				// A refresh ends both indicators, since it may have started while a load-more was
				// still marked as running.
				readListView.onLoadMoreComplete(false);
				readListView.onRefreshComplete();
			} else {
				// An empty page appends nothing and passes true. Appending relies on the adapter
				// that an earlier successful refresh created.
				if(MapListState == 0){
					readListView.onLoadMoreComplete(true);
				}else{
					myNoticeAdapter.mList.addAll(mesList);
					myNoticeAdapter.notifyDataSetChanged();
					readListView.onLoadMoreComplete(false);
				}
			}
		}
	}
	
}

/*
 * Shows the logged-in user's wish lists, loaded page by page from the forum server, and lets the
 * user create a new one. onCreate calls initAttr, which reads uid from the "userinfo" preferences
 * and shows either a login prompt or the list views; onResume then loads page 1 while a user is
 * logged in. GetData fetches one page in the background into mapList. On the UI thread it then
 * either replaces the adapter's list (refresh) or appends to it (load more), and uses nextpage to
 * tell the list whether more pages exist. CreateList posts the dialog's title with the formhash
 * saved by the last GetData, so a page load must succeed before creating.
 */
package com.mp.xinyuandan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.IndexMainActivity;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewFooterGone;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心愿单
 * 
 */
public class XyActivity extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {
	/**
	 * Both background tasks send their HTTP requests through this parser.
	 */
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	// 联网返回数据
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	// 刷新状态
	private int DRAG_INDEX = 1;
	/**
	 * DRAG_INDEX and DRAG_MORE are the modes passed to GetData: DRAG_INDEX reloads page 1 and
	 * replaces the list, DRAG_MORE fetches the next page and appends it.
	 */
	private int DRAG_MORE = 2;
	// 当前页面
	private int page = 1;
	// 下一页
	private int nextpage = 1;
	// formhash
	private String formhash = "";
	// type
	private String type = "";
	// 判断是否更新心愿单
	private String uid = "";
	private String username = "";
	// 创建心愿单
	private EditText create_list_edit;
	/**
	 * Set by showCreateDialog; CreateList dismisses it again after a successful create.
	 */
	private AlertDialog dialog;

	// -------------------------------------------------
	// 未登录
	private RelativeLayout my_list_tabhost_no_login;
	/**
	 * Shown only while no uid is stored; it opens the login screen.
	 */
	private Button my_list_tabhost_login;
	private TextView my_list_tabhost_createlist;
	/**
	 * Empty-state view, shown after a refresh that returns no items.
	 */
	private RelativeLayout xy_find_no_data;
	// data
	private RelativeLayout xy_find_pro;
	/**
	 * Retry view shown when there is no network; tapping it reloads page 1.
	 */
	private TextView xy_find_refere;
	private DragListViewFooterGone xy_find_listview;
	private Button xy_back;

	/**
	 * Created by the first refresh result; later refreshes swap its list instead of building a new
	 * adapter.
	 */
	private XyAdapter xyFindAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xy_find);

		initAttr();
	}

	/**
	 * onCreate calls this, and onResume calls it again when the stored uid no longer matches the
	 * cached one, so the views switch between the login prompt and the list.
	 */
	private void initAttr() {
		SharedPreferences sp = this.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		// 未登录
		my_list_tabhost_no_login = (RelativeLayout) findViewById(R.id.xy_index_no_login);
		my_list_tabhost_login = (Button) findViewById(R.id.xy_index_login);
		my_list_tabhost_createlist = (TextView) findViewById(R.id.xy_index_createlist);
		xy_find_pro = (RelativeLayout) findViewById(R.id.xy_find_pro);
		xy_find_refere = (TextView) findViewById(R.id.xy_find_refere);
		xy_find_no_data = (RelativeLayout) findViewById(R.id.xy_find_no_data);
		xy_find_listview = (DragListViewFooterGone) findViewById(R.id.xy_find_listview);
		xy_find_listview.setOnRefreshListener(this);
		xy_find_no_data.setVisibility(View.GONE);

		xy_back = (Button) findViewById(R.id.xy_back);

		// An empty uid means not logged in, so only the login prompt stays visible.
		if (uid.equals("")) {
			my_list_tabhost_no_login.setVisibility(View.VISIBLE);
			xy_find_pro.setVisibility(View.GONE);
			xy_find_refere.setVisibility(View.GONE);
			xy_find_listview.setVisibility(View.GONE);
			my_list_tabhost_createlist.setVisibility(View.GONE);
			my_list_tabhost_login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(XyActivity.this,
							LoginActivity.class);
					intent.putExtra("index", 2);
					XyActivity.this.startActivity(intent);
					// Finishing here keeps this screen out of the back stack behind the login
					// screen.
					XyActivity.this.finish();
				}
			});
		} else {
			my_list_tabhost_no_login.setVisibility(View.GONE);
			// Logged in but offline: hide the progress view and offer retry; the page load itself
			// is started from onResume.
			if (!commonUtil.isNetworkAvailable()) {
				xy_find_pro.setVisibility(View.GONE);
				xy_find_refere.setVisibility(View.VISIBLE);
			}
		}

		xy_find_refere.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					xy_find_pro.setVisibility(View.VISIBLE);
					new GetData(DRAG_INDEX).execute();
				} else {
					xy_find_pro.setVisibility(View.GONE);
					xy_find_refere.setVisibility(View.VISIBLE);
				}
			}
		});

		// Tapping the create text leaves for IndexMainActivity; it does not open showCreateDialog.
		my_list_tabhost_createlist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				XyActivity.this.startActivity(new Intent(XyActivity.this,
						IndexMainActivity.class));
				XyActivity.this.finish();
			}
		});

		xy_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				XyActivity.this.finish();
			}
		});
	}

	/**
	 * 创建对话框
	 */
	public void showCreateDialog() {
		// The dialog view is set with zero padding on all four sides.
		View inputDialog = LayoutInflater.from(this).inflate(
				R.layout.dialog_create_list, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		// 赋值
		create_list_edit = (EditText) inputDialog
				.findViewById(R.id.create_list_edit);
		TextView create_list_submit = (TextView) inputDialog
				.findViewById(R.id.create_list_submit);
		// 提交按钮
		create_list_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A whitespace-only name is rejected with a toast; CreateList reads the field
				// again when it runs, so the title is sent as typed, untrimmed.
				if (create_list_edit.getText().toString().trim().equals("")) {
					Toast.makeText(XyActivity.this, "请输入心愿单名称", Toast.LENGTH_SHORT)
							.show();
				} else {
					new CreateList().execute();
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			xy_find_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		} else {
			xy_find_listview.onLoadMoreComplete(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = this.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		// A changed stored uid (after logging in or out elsewhere) rebuilds the screen for the new
		// state. Page 1 is then reloaded on every resume while a user is logged in, which also
		// gives the first load after onCreate.
		if (!uid.equals(sp.getString("uid", ""))) {
			initAttr();
		}
		if (!uid.equals("") && commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		}
	}

	/**
	 * 获取心愿单数据
	 * 
	 */
	class GetData extends AsyncTask<String, String, String> {
		/**
		 * DRAG_INDEX or DRAG_MORE; it decides how page changes and whether results replace or
		 * extend the shown list.
		 */
		private int index;

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			// page changes before the request: a refresh resets it to 1, and load more advances
			// it, e.g. from 2 to 3, which requests page=3.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}

			// A new list keeps earlier pages out of this result.
			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> pa = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://forum.example/home.php?mod=space&do=collection&view=me&from=space&type=create&androidflag=1&page="
					+ page;
			JSONObject object = jp.makeHttpRequest(GetDataUrl, "GET", pa);
			try {
				// If a key is missing, parsing stops there: items read so far stay in mapList, and
				// nextpage and formhash keep whatever values they already had.
				JSONObject data = object.getJSONObject("data");
				nextpage = data.getInt("nextpage");
				formhash = data.getString("formhash");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					String ctid = c.getString("ctid");
					String name = c.getString("name");
					// The server sends a relative icon path; the site root is prefixed to give the
					// image loader a full URL.
					String icon = "http://forum.example/" + c.getString("icon");
					String threadnum = c.getString("threadnum");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ctid", ctid);
					map.put("name", name);
					map.put("icon", icon);
					map.put("threadnum", threadnum);
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A load-more that brings back nothing gives its page back, so the next one asks again.
			if (index != DRAG_INDEX && mapList.size() == 0) {
				page--;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			// A refresh hides the progress and retry views and shows either the empty state or the
			// list.
			if (index == DRAG_INDEX) {
				xy_find_pro.setVisibility(View.GONE);
				xy_find_refere.setVisibility(View.GONE);
				if (mapList.size() == 0) {
					xy_find_no_data.setVisibility(View.VISIBLE);
					xy_find_listview.setVisibility(View.GONE);
				} else {
					xy_find_no_data.setVisibility(View.GONE);
					xy_find_listview.setVisibility(View.VISIBLE);
				}
				// An existing adapter is pointed at the new page instead of being rebuilt, so the
				// list keeps its adapter.
				if (xyFindAdapter != null) {
					xyFindAdapter.mList = mapList;
					xyFindAdapter.notifyDataSetChanged();
				} else {
					xyFindAdapter = new XyAdapter(XyActivity.this,
							XyActivity.this, mapList);
					xy_find_listview.setAdapter(xyFindAdapter);
				}
				// 刷新完成
				xy_find_listview.onRefreshComplete();
				// nextpage 0 means there are no further pages: true ends paging, and false keeps
				// load more available.
				if (nextpage == 0) {
					xy_find_listview.onLoadMoreComplete(true);
				} else {
					xy_find_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load more appends this page to the rows already shown; an empty page adds
				// nothing.
				xyFindAdapter.mList.addAll(mapList);
				xyFindAdapter.notifyDataSetChanged();
				if (nextpage == 0) {
					xy_find_listview.onLoadMoreComplete(true);
				} else {
					xy_find_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	/**
	 * 创建心愿单
	 * 
	 * 
	 */
	class CreateList extends AsyncTask<String, String, String> {
		/**
		 * Returns the server's data.result, or "" when it cannot be read, which onPostExecute
		 * treats as failure.
		 */
		@Override
		protected String doInBackground(String... args) {
			// 创建心愿单
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("title", create_list_edit
					.getText().toString()));
			params.add(new BasicNameValuePair("special", "14"));
			params.add(new BasicNameValuePair("collectionsubmit", "1"));
			params.add(new BasicNameValuePair("submitcollection", "1"));
			String url = "https://forum.example/forum.php?mod=collection&action=edit&op=add&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			String result = "";
			try {
				result = json.getJSONObject("data").getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String success) {
			super.onPostExecute(success);
			// Only the result "1" counts as success; page 1 is then reloaded so the new list
			// appears.
			if (success.equals("1")) {
				dialog.dismiss();
				Toast.makeText(XyActivity.this, "创建成功！", Toast.LENGTH_SHORT)
						.show();
				if (commonUtil.isNetworkAvailable()) {
					new GetData(DRAG_INDEX).execute();
				}
			} else {
				Toast.makeText(XyActivity.this, "创建失败！", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}
}

/*
 * Builds a bottom-anchored dialog that lists the user's wish lists for one thread id and lets the
 * user create a new list. addXinYuanPop must run first: it stores the tid, activity and clicked
 * image, inflates and shows the dialog, binds the view fields, and then starts GetMyXyList when
 * the network is available. The create button starts CreateList, which posts the typed name and,
 * on success, runs GetMyXyList again to refresh the list. GetMyXyList rebuilds mapList in the
 * background. On the UI thread it either shows the empty hint or binds a new
 * MainEventPopupAdapter, which receives the formhash returned by the list request.
 */
package com.mp.life.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.IndexLifePopup;
import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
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

public class MainEventPopup {

	private CommonUtil commonUtil;
	private JSONParser jp;
	public Activity activity;
	public Context context;
	private TextView index_life_addxy_nodata;
	private ListView index_life_addxy_listview;
	private ImageView index_life_addxy_create;
	private EditText xy_header_edit;
	/**
	 * Static, so each call to addXinYuanPop replaces it and only the most recently built dialog is
	 * reachable through it.
	 */
	public static AlertDialog dialog;
	public static MainEventAdapter adapter;// 活动列表adapter
	private ImageView outImage;// 活动列表点击的图片
	private ProgressBar index_life_addxy_pro;
	/* 当前活动的formhash */
	private String formhash;

	/* 心愿列表 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

	/**
	 * Empty until addXinYuanPop sets it; the list request appends it to its query string, so that
	 * request must run only after the popup is built.
	 */
	private String tid = "";// 活动id

	/**
	 * Leaves activity unset; addXinYuanPop assigns it before any task can pass it on to the
	 * adapter.
	 */
	public MainEventPopup(Context context, String formhash) {
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}

	/**
	 * Before the same setup as the other constructor, this one clears IndexLifePopup's adapters
	 * and stores the given adapter in IndexLifePopup.madapter.
	 */
	public MainEventPopup(MainEventAdapter adapter, Context context,
			String formhash) {
		IndexLifePopup.clearAdapters();
		IndexLifePopup.madapter = adapter;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}

	/**
	 * 创建popup
	 */
	public void addXinYuanPop(Activity activity, View sadd, String tid,
			ImageView outImage) {
		this.tid = tid;
		this.activity = activity;
		this.outImage = outImage;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.index_life_addxy, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		dialog = builder.create();
		// Zero padding lets the inflated layout fill the dialog, and bottom gravity places the
		// dialog at the bottom of the screen.
		dialog.setView(view, 0, 0, 0, 0);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();

		/** 初始化元素 **/
		index_life_addxy_nodata = (TextView) view
				.findViewById(R.id.index_life_addxy_nodata);// 没有数据时提示
		index_life_addxy_listview = (ListView) view
				.findViewById(R.id.index_life_addxy_listview);// 心愿列表
		index_life_addxy_create = (ImageView) view
				.findViewById(R.id.index_life_addxy_create);// 创建按钮
		xy_header_edit = (EditText) view.findViewById(R.id.xy_header_edit);// 心愿单名称输入框
		index_life_addxy_pro = (ProgressBar) view
				.findViewById(R.id.index_life_addxy_pro);

		// Without a network the list is never requested, so the dialog stays on its layout
		// defaults and no message is shown.
		if (commonUtil.isNetworkAvailable()) {
			new GetMyXyList().execute();
		}

		index_life_addxy_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming rejects names that are only whitespace, such as "   ". CreateList still
				// sends the untrimmed text.
				if (xy_header_edit.getText().toString().trim().equals("")) {
					Toast.makeText(context, "请输入心愿单名称", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (commonUtil.isNetworkAvailable()) {
						new CreateList().execute();
					}
				}
			}

		});

	}

	/**
	 * 创建 心愿单
	 * */
	class CreateList extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params1) {
			// Stays empty if the response cannot be parsed, and onPostExecute then reports failure
			// because only "1" counts as success.
			String result = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("title", xy_header_edit
					.getText().toString()));
			params.add(new BasicNameValuePair("special", "14"));
			params.add(new BasicNameValuePair("collectionsubmit", "1"));
			params.add(new BasicNameValuePair("submitcollection", "1"));
			String url = "https://forum.example/forum.php?mod=collection&action=edit&op=add&androidflag=1";

			// getting JSON string from URL
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result1) {
			super.onPostExecute(result1);
			// Only the exact string "1" means success. The list is then fetched again so the new
			// wish list appears in the dialog.
			if (result1.equals("1")) {// 创建成功
				Toast.makeText(context, "创建成功！", Toast.LENGTH_SHORT).show();
				if (commonUtil.isNetworkAvailable()) {
					new GetMyXyList().execute();
				}
			} else {// 创建失败
				Toast.makeText(context, "创建失败！", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 请求心愿单列表
	 * */
	class GetMyXyList extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params1) {

			// Replaced with a fresh list on every run, so a failed request leaves it empty and the
			// empty hint is shown.
			mapList = new ArrayList<Map<String, Object>>();
			String result = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String GetDataUrl = "http://forum.example/"
					+ "forum.php?mod=collection&action=edit&op=mycollection&tid="
					+ tid + "&androidflag=1";

			// 获取返回的JSONObject对象
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			try {// 获取formhash及心愿单列表
				JSONObject data = json.getJSONObject("data");
				// The task result is the response's formhash, not a status. onPostExecute hands it
				// to the row adapter.
				result = data.get("formhash").toString();

				JSONArray list = data.getJSONArray("list");
				// 遍历心愿单
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ctid", c.get("ctid"));
					map.put("name", c.get("name"));
					map.put("iscollected", c.get("iscollected"));
					// The count is stored as display text, for example 3 becomes "3个去处", and the
					// adapter shows it as is.
					map.put("threadnum", c.get("threadnum") + "个去处");
					// The server sends a relative icon path, which is prefixed with the site root
					// to form the URL the adapter loads.
					map.put("icon", "http://forum.example/" + c.get("icon"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result1) {
			super.onPostExecute(result1);
			if (mapList.size() == 0) {// 没有心愿单
				index_life_addxy_nodata
						.setText(Html
								.fromHtml("您还没有心愿单，点击上面“<font color=\"#ff6666\">添加心愿单</font>”新建"));
				index_life_addxy_nodata.setVisibility(View.VISIBLE);
				index_life_addxy_listview.setVisibility(View.GONE);
			} else {// 有心愿单
				index_life_addxy_nodata.setVisibility(View.GONE);
				index_life_addxy_listview.setVisibility(View.VISIBLE);
				// A new adapter is built on every refresh. It carries the freshly returned
				// formhash rather than the one given to the constructor.
				MainEventPopupAdapter adapter = new MainEventPopupAdapter(
						context, mapList, activity, result1, tid, outImage);
				index_life_addxy_listview.setAdapter(adapter);
			}
		}
	}
}

/*
 * Lets the user search places in the current city, then either open a found place or create a new
 * one from the typed name. Startup fills the box from the intent's searchText and runs
 * GetSearchResult, which posts the text, turns data.list into tid/subject/address maps and hands
 * them to Adapter. A row click opens CreateCardTwoActivity with that row's tid and subject. The
 * list footer offers to add the typed name: its click starts GetCreateData, which stores formhash,
 * posttime, fromnofid and fid in fields, and shows a popup whose create button runs DoCreate with
 * those fields, so DoCreate expects GetCreateData to have finished first.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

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
 * 地点搜索页面
 */
public class CreateCardSearchActivity extends Activity {

	private MyApplication myApplication;
	/**
	 * Sent with each search; starts as the intent's formhash and is replaced by the value
	 * GetCreateData reads, so later searches use the newer one.
	 */
	private String formhash = "";
	/**
	 * posttime, fromnofid and fid stay empty until GetCreateData fills them; DoCreate posts them
	 * as they are.
	 */
	private String posttime = "";
	private String fromnofid = "";
	private String fid = "";
	private String uid = "";
	private String username = "";
	/**
	 * Set by DoCreate from a successful create reply and passed on as the new place's tid.
	 */
	private String tid = "";
	private JSONParser jp = new JSONParser(this);
	private Button create_card_search_back;// 返回按钮
	private EditText create_card_search_edit;// 输入框
	private ListView create_card_search_listview;// 列表
	private RelativeLayout create_card_search_pro;// 进度条
	private ImageView create_card_search_cancel;// 取消按钮
	private View FooterView;// 底部
	private TextView create_card_search_footer_text;// 底部文字
	private CommonUtil commonUtil = new CommonUtil(this);// 工具类
	/**
	 * Rows shown by the list; each map has tid, subject and address keys. GetSearchResult clears
	 * it before a search and then swaps in its own result list.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_card_search);

		myApplication = ((MyApplication) this.getApplication());
		initAttr();

	}

	private void initAttr() {

		// uid and username fall back to empty strings when no user info was saved; DoCreate posts
		// them as they stand.
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);

		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		formhash = this.getIntent().getStringExtra("formhash");
		create_card_search_back = (Button) this
				.findViewById(R.id.create_card_search_back);
		create_card_search_edit = (EditText) this
				.findViewById(R.id.create_card_search_edit);
		create_card_search_cancel = (ImageView) this
				.findViewById(R.id.create_card_search_cancel);
		create_card_search_pro = (RelativeLayout) this
				.findViewById(R.id.create_card_search_pro);
		create_card_search_listview = (ListView) this
				.findViewById(R.id.create_card_search_listview);

		// The footer has to exist before GetSearchResult sets an adapter, because its
		// onPostExecute gives the footer text and a click handler.
		initFooter();

		create_card_search_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		create_card_search_edit.setOnEditorActionListener(new EditGoSearch());// 搜索

		create_card_search_edit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				create_card_search_edit.setCursorVisible(true);// 再次点击时能够显示光标
			}
		});

		// Shows the cancel icon only while the trimmed text is non-empty, so spaces alone keep it
		// hidden; the visibility checks skip re-setting a state that is already right.
		create_card_search_edit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (create_card_search_edit.getText().toString().trim()
						.equals("")) {
					if (create_card_search_cancel.getVisibility() == View.VISIBLE) {
						create_card_search_cancel.setVisibility(View.GONE);
					}
				} else {
					if (create_card_search_cancel.getVisibility() == View.GONE) {
						create_card_search_cancel.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		create_card_search_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this icon again.
				create_card_search_edit.setText("");
			}
		});

		// Setting the passed search text triggers the watcher above, so the cancel icon matches
		// the prefilled text before the first search starts.
		create_card_search_edit.setText(this.getIntent().getStringExtra(
				"searchText"));

		// Without a network no search runs and the list stays as laid out, with no message to the
		// user.
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchResult().execute();
		}

	}

	private void initFooter() {
		FooterView = LayoutInflater.from(this).inflate(
				R.layout.create_card_search_footer, null);
		create_card_search_footer_text = (TextView) FooterView
				.findViewById(R.id.create_card_search_footer_text);
		create_card_search_listview.addFooterView(FooterView);

	}

	// 键盘搜索键触发搜索
	class EditGoSearch implements OnEditorActionListener {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Only the keyboard's search action runs a query; every other action is still reported
			// as handled because the method returns true.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {

				// Whitespace-only input counts as empty and gets a prompt toast instead of a
				// request.
				if (create_card_search_edit.getText().toString().trim()
						.equals("")) {
					Toast.makeText(CreateCardSearchActivity.this,
							"请输入内容进行搜索", Toast.LENGTH_SHORT).show();
				} else {
					CommonUtil
							.hiddenSoftKeyBoard(create_card_search_edit);

					if (commonUtil.isNetworkAvailable()) {
						new GetSearchResult().execute();
					}

				}

			}

			return true;
		}

	}

	/**
	 * Runs one search: the UI is reset on the main thread, the request and parsing happen in the
	 * background, and the new rows and footer are wired up afterwards.
	 */
	class GetSearchResult extends AsyncTask<String, String, String> {

		/**
		 * Each task collects into its own list, so a parse failure partway keeps only the rows
		 * read before it.
		 */
		private List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			create_card_search_pro.setVisibility(View.VISIBLE);
			// The previous adapter still holds mapList itself, not a copy, so the list stays
			// hidden while mapList is cleared.
			create_card_search_listview.setVisibility(View.GONE);
			mapList.clear();

		}

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> lnvp = new ArrayList<NameValuePair>();
			// The untrimmed box text is posted as srchtxt, while the city id and formhash travel
			// in the query string.
			lnvp.add(new BasicNameValuePair("srchtxt",
					create_card_search_edit.getText().toString()));

			String url = "http://forum.example/search.php?mod=threadname&cityid="
					+ myApplication.getCityid()
					+ "&formhash="
					+ formhash
					+ "&searchsubmit=true&androidflag=1";

			JSONObject obj = jp.makeHttpRequest(url, "POST", lnvp);
			try {
				JSONObject data = obj.getJSONObject("data");
				JSONArray list = data.getJSONArray("list");

				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();

					// Values are stored as the JSON gave them; Adapter later calls toString on
					// subject, address and tid.
					map.put("tid", c.get("tid"));
					map.put("subject", c.get("subject"));
					map.put("address", c.get("address"));

					results.add(map);

				}

			} catch (JSONException e) {
				e.printStackTrace();
				return "error";
			}

			// onPostExecute reads the rows collected by this task; "error" means the reply could not be read.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			create_card_search_pro.setVisibility(View.GONE);
			create_card_search_listview.setVisibility(View.VISIBLE);

			// On "error" this still installs the rows parsed before the failure, then shows the
			// failure toast.
			mapList = results;
			if (result != null) {
				Toast.makeText(CreateCardSearchActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
			}
			Adapter adapter = new Adapter(CreateCardSearchActivity.this,
					mapList);
			create_card_search_listview.setAdapter(adapter);

			// The footer repeats the box text as it is now, which is the name DoCreate will later
			// post as subject.
			create_card_search_footer_text
					.setText("在这里添加一个新的地点”"
							+ create_card_search_edit.getText().toString()
							+ "“");

			// A fresh listener is set after every search; one click fetches the create parameters,
			// opens the create popup and hides the keyboard together.
			FooterView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (commonUtil.isNetworkAvailable()) {
						new GetCreateData().execute();
					}
					showCreatePopup();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							create_card_search_edit.getWindowToken(), 0);

				}
			});

		}
	}

	/**
	 * Fetches the parameters a new-place post needs into the fields DoCreate reads; if the reply
	 * lacks a key, the fields before it are set and the rest keep their old values.
	 */
	class GetCreateData extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> lnvp = new ArrayList<NameValuePair>();

			String url = "http://forum.example/forum.php?mod=post&action=newthread&fid=179&androidflag=1";

			JSONObject obj = jp.makeHttpRequest(url, "GET", lnvp);
			try {
				JSONObject data = obj.getJSONObject("data");

				formhash = data.getString("formhash");
				posttime = data.getString("posttime");
				fromnofid = data.getString("fromnofid");
				fid = data.getString("fid");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	class DoCreate extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			// Builds the create request from the fields GetCreateData filled, the stored user
			// info, the box text as subject, the saved position address and MyApplication.mybig
			// and mysmall joined by a comma.
			List<NameValuePair> lnvp = new ArrayList<NameValuePair>();
			lnvp.add(new BasicNameValuePair("formhash", formhash));
			lnvp.add(new BasicNameValuePair("posttime", posttime));
			lnvp.add(new BasicNameValuePair("fromnofid", fromnofid));
			lnvp.add(new BasicNameValuePair("newthfid", fid));
			lnvp.add(new BasicNameValuePair("fid", fid));
			lnvp.add(new BasicNameValuePair("uid", uid));
			lnvp.add(new BasicNameValuePair("username", username));
			lnvp.add(new BasicNameValuePair("subject",
					create_card_search_edit.getText().toString()));
			lnvp.add(new BasicNameValuePair("message", ""));
			lnvp.add(new BasicNameValuePair("yuncityid", myApplication
					.getCityid()));
			SharedPreferences addrInfo = getSharedPreferences("myPositionInfo",
					MODE_PRIVATE);
			String addr = addrInfo.getString("addr", "");
			lnvp.add(new BasicNameValuePair("locationaddress", addr));
			lnvp.add(new BasicNameValuePair("locationmapapimark", MyApplication.mybig+ ","
					+ MyApplication.mysmall));
			String url = "http://forum.example/forum.php?mod=post&androidflag=1&action=newthread&topicsubmit=yes&fromapp=1&fid="
					+ fid + "&uid=" + uid;
			// This becomes "0" if the JSON cannot be read, so onPostExecute reports a failure.
			String res = "";

			JSONObject obj = jp.makeHttpRequest(url, "POST", lnvp);
			try {

				// Only a success value of exactly "1" counts; any other value or a missing key
				// gives "0".
				if (obj.getString("success").equals("1")) {
					res = "1";

					tid = obj.getString("tid");

				} else {
					res = "0";
				}

			} catch (JSONException e) {
				e.printStackTrace();
				res = "0";
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// result is always "0" or "1" here, so exactly one branch runs.
			if (result.equals("0")) {
				Toast.makeText(CreateCardSearchActivity.this, "创建失败",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("1")) {

				// The typed name becomes the title, matching the subject just posted; this screen
				// then closes so back from the next screen skips the search.
				Intent intent = new Intent(CreateCardSearchActivity.this,
						CreateCardTwoActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("title", create_card_search_edit.getText()
						.toString());
				startActivity(intent);
				
				CreateCardSearchActivity.this.finish();
			}

		}
	}

	// 创建地点弹出层
	private void showCreatePopup() {

		View view = LayoutInflater.from(CreateCardSearchActivity.this).inflate(
				R.layout.create_card_search_pop, null);
		// A background drawable is set right after, which PopupWindow needs for outside touches to
		// dismiss it; focusable lets it take key events such as back.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// The list serves only as the anchor for its window; the popup sits at the bottom of the
		// screen at full width.
		pop.showAtLocation(create_card_search_listview, Gravity.BOTTOM, 0, 0);

		TextView create_card_search_pop_create = (TextView) view
				.findViewById(R.id.create_card_search_pop_create);
		TextView create_card_search_pop_cancel = (TextView) view
				.findViewById(R.id.create_card_search_pop_cancel);

		String name = create_card_search_edit.getText().toString();
		// Names longer than 5 chars keep the first 5, e.g. "abcdef" becomes "abcde...". A
		// 5-char name is shown whole.
		if (name.length() > 5) {
			name = name.substring(0, 5) + "...";
		}

		create_card_search_pop_create.setText("创建" + name);

		// The popup closes on create even when no network is available and no request is sent.
		create_card_search_pop_create.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					new DoCreate().execute();
				}

				pop.dismiss();
			}
		});

		create_card_search_pop_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				pop.dismiss();
			}
		});

	}

	/**
	 * Binds search rows to list items and sends a tapped row's tid and subject to
	 * CreateCardTwoActivity.
	 */
	class Adapter extends BaseAdapter {
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private LayoutInflater mInflater;

		public Adapter(Context context, List<Map<String, Object>> list) {

			this.mList = list;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		/**
		 * The position doubles as the id, since rows carry no numeric key of their own.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;

			// Recycled rows reuse the ViewHolder stored in their tag, skipping inflation and
			// findViewById.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.create_one_card_item,
						null);
				holder.create_one_card_title = (TextView) convertView
						.findViewById(R.id.create_one_card_title);
				holder.create_one_card_address = (TextView) convertView
						.findViewById(R.id.create_one_card_address);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.create_one_card_title.setText(mList.get(position)
					.get("subject").toString());
			holder.create_one_card_address.setText(mList.get(position)
					.get("address").toString());

			// A new listener is set on each bind because a recycled view may previously have shown
			// another position.
			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Intent intent = new Intent(CreateCardSearchActivity.this,
							CreateCardTwoActivity.class);
					intent.putExtra("tid", mList.get(position).get("tid")
							.toString());
					intent.putExtra("title", mList.get(position).get("subject")
							.toString());
					startActivity(intent);
					
					// Finishing here means back from the next screen does not return to the
					// search.
					CreateCardSearchActivity.this.finish();
				}
			});

			return convertView;
		}

		public final class ViewHolder {
			public TextView create_one_card_title;
			public TextView create_one_card_address;

		}
	}

}

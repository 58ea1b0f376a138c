/*
 * Builds a search screen with a query box, a stored search history, six fixed shortcut tiles,
 * links to other screens and a hot-keyword list fetched from the server. onCreate calls initAttr,
 * which wires the views, renders the history from shared preferences, calls initHeader and, only
 * when the network is available, starts GetHostSearch. That task fills mapList and formhash in the
 * background, then renders them into life_search_mvg and the grid in onPostExecute. Each intent to
 * LifeSearchResultActivity built here carries the current formhash, which is empty until the task
 * has parsed it. Keyboard searches are prepended to a comma-joined history string stored under key
 * "str".
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.mp.utils.MyViewGroup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeSearchActivity extends Activity {
	private Button life_search_back;
	/**
	 * Built at field initialisation with the activity as context; initAttr uses it only for the
	 * network check.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);
	private MyViewGroup life_search_mvg, life_search_mvg_history;
	/**
	 * Performs the blocking HTTP request, so it is called only from GetHostSearch.doInBackground.
	 */
	private JSONParser jp = new JSONParser(this);
	/**
	 * Hot-keyword entries with keys "id" and "name"; index 0 is a header whose name is HTML markup
	 * and whose id is empty. It is filled on the background thread and read in onPostExecute, and
	 * the grid adapter receives this same list.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/**
	 * One map per history entry with the single key "name", in stored order (newest first);
	 * EditGoSearch replaces it on each search.
	 */
	private List<Map<String, Object>> hisList = new ArrayList<Map<String, Object>>();
	private ListView life_search_host;
	private MyApplication myApplication;
	private LinearLayout life_search_hd, life_search_bestshop, life_search_zby,
			search_near, life_search_history_layout, history_layout;
	/**
	 * Stays empty until GetHostSearch parses it. Click handlers read it when clicked, so an early
	 * tap sends an empty value.
	 */
	private String formhash = "";
	// 搜索框
	private EditText search_list_header_edit;
	private ImageView search_list_header_cancel;
	private GridView life_search_gridview;
	private RelativeLayout layout1, layout2, layout3, layout4, layout5, layout6;
	private TextView text1, text2, text3, text4, text5, text6,
			life_search_clear_history;
	/**
	 * Result of splitting the stored "str" value on commas.
	 */
	private String[] historyStrings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_search);
		// The entry animation here is mirrored by the exit animation in onBackPressed and in the
		// back button handler.
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		myApplication = (MyApplication) getApplication();
		initAttr();
	}

	private void initAttr() {
		life_search_host = (ListView) findViewById(R.id.life_search_host);
		life_search_mvg = (MyViewGroup) findViewById(R.id.life_search_mvg);
		life_search_mvg_history = (MyViewGroup) findViewById(R.id.life_search_mvg_history);
		life_search_back = (Button) findViewById(R.id.life_search_back);
		life_search_clear_history = (TextView) findViewById(R.id.life_search_clear_history);
		life_search_history_layout = (LinearLayout) findViewById(R.id.life_search_history_layout);
		life_search_hd = (LinearLayout) findViewById(R.id.life_search_hd);
		life_search_bestshop = (LinearLayout) findViewById(R.id.life_search_bestshop);
		life_search_zby = (LinearLayout) findViewById(R.id.life_search_zby);
		search_near = (LinearLayout) findViewById(R.id.search_near);
		history_layout = (LinearLayout) findViewById(R.id.history_layout);
		life_search_gridview = (GridView) findViewById(R.id.life_search_gridview);

		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		layout3 = (RelativeLayout) findViewById(R.id.layout3);
		layout4 = (RelativeLayout) findViewById(R.id.layout4);
		layout5 = (RelativeLayout) findViewById(R.id.layout5);
		layout6 = (RelativeLayout) findViewById(R.id.layout6);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		text5 = (TextView) findViewById(R.id.text5);
		text6 = (TextView) findViewById(R.id.text6);
		// The six tiles each get a hostClick, which selects the matching text1..text6 by the
		// clicked view's id.
		layout1.setOnClickListener(new hostClick());
		layout2.setOnClickListener(new hostClick());
		layout3.setOnClickListener(new hostClick());
		layout4.setOnClickListener(new hostClick());
		layout5.setOnClickListener(new hostClick());
		layout6.setOnClickListener(new hostClick());

		// History is one comma-joined string under "str" in the "search_history" file; an empty or
		// missing value means there is no history.
		SharedPreferences sp = this.getSharedPreferences("search_history",
				Context.MODE_PRIVATE);
		if (!sp.getString("str", "").equals("")) {
			life_search_history_layout.setVisibility(View.VISIBLE);
			// For example, a stored "b,a" gives ["b","a"]; newer searches come first because
			// EditGoSearch prepends them.
			historyStrings = sp.getString("str", "").split(",");
			for (int i = 0; i < historyStrings.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", historyStrings[i]);
				hisList.add(map);
			}
			for (int i = 0; i < hisList.size(); i++) {
				View itemView = LayoutInflater.from(LifeSearchActivity.this)
						.inflate(R.layout.my_view_group_layout_history, null);
				TextView my_text = (TextView) itemView
						.findViewById(R.id.my_view_group_history_text);
				my_text.setText(hisList.get(i).get("name").toString());
				// These TextViews do not match any layoutN id, so hostClick takes its default
				// branch and searches for the entry's own text.
				my_text.setTag("");
				my_text.setOnClickListener(new hostClick());
				history_layout.addView(itemView);
			}
		} else {
			life_search_history_layout.setVisibility(View.GONE);
		}

		life_search_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		// Removes every key in the "search_history" file and hides the section. The entries
		// already inflated into history_layout stay until the next search rebuilds them.
		life_search_clear_history.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("search_history",
						Context.MODE_PRIVATE);
				Editor edit = sp.edit();
				edit.clear();
				// commit writes synchronously, so the next read of the file sees the cleared
				// state.
				edit.commit();
				life_search_history_layout.setVisibility(View.GONE);
			}
		});
		life_search_hd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LifeSearchActivity.this,
						HDNewActivity.class);
				// The three topic screens each receive from="new"; SearchNearActivity receives no
				// extra.
				intent.putExtra("from", "new");
				startActivity(intent);
			}
		});
		life_search_bestshop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LifeSearchActivity.this,
						BSNewActivity.class);
				intent.putExtra("from", "new");
				startActivity(intent);
			}
		});
		life_search_zby.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LifeSearchActivity.this,
						NearNewActivity.class);
				intent.putExtra("from", "new");
				startActivity(intent);
			}
		});
		search_near.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LifeSearchActivity.this,
						SearchNearActivity.class);
				startActivity(intent);
			}
		});
		// Runs before the network task, so the keyboard and search box are ready even if the fetch
		// never starts.
		initHeader();
		// 联网
		if (commonUtil.isNetworkAvailable()) {
			new GetHostSearch().execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse of the animation used when entering the screen.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	/**
	 * 初始化顶部搜索框
	 */
	private void initHeader() {
		search_list_header_edit = (EditText) findViewById(R.id.search_list_header_edit);
		search_list_header_cancel = (ImageView) findViewById(R.id.search_list_header_cancel);
		search_list_header_edit.setOnEditorActionListener(new EditGoSearch());
		// Focus is requested before the soft keyboard is shown, so typing goes straight into the
		// box.
		search_list_header_edit.requestFocus();
		search_list_header_edit.setFocusable(true);
		CommonUtil.showSoftKeyBoard(search_list_header_edit);
		search_list_header_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search_list_header_edit.setCursorVisible(true);
			}
		});
		search_list_header_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The cancel icon is shown only while the trimmed text is non-empty.
				// Whitespace-only input hides it, matching the empty check in EditGoSearch.
				if (search_list_header_edit.getText().toString().trim()
						.equals("")) {
					if (search_list_header_cancel.getVisibility() == View.VISIBLE) {
						search_list_header_cancel.setVisibility(View.GONE);
					}
				} else {
					if (search_list_header_cancel.getVisibility() == View.GONE) {
						search_list_header_cancel.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		search_list_header_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which then hides this icon.
				search_list_header_edit.setText("");
			}
		});
	}

	// 获取数据，绑定到界面
	class GetHostSearch extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			// Passed empty; the query parameters are carried in the URL for the GET request.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String tagurl = "http://lifeapp.example/misc.php?mod=searchhotkeyword"
					+ "&cityid=" + myApplication.cityid
					+ "&androidflag=1";
			// Expected shape: data.formhash plus data.list, whose elements carry "id" and
			// "keywords".
			JSONObject tag = jp.makeHttpRequest(tagurl, "GET", params);
			try {
				JSONObject data = tag.getJSONObject("data");
				formhash = data.get("formhash").toString();
				JSONArray taglist = data.getJSONArray("list");
				// The header is added before the keywords, so it is always the first view in
				// life_search_mvg and grid position 0. The grid adapter ignores clicks on names
				// that contain this label.
				Map<String, Object> mapr = new HashMap<String, Object>();
				mapr.put("id", "");
				mapr.put("name", "<font color=\"#ff9999\">热门地点</font>");
				mapList.add(mapr);
				for (int i = 0; i < taglist.length(); i++) {

					JSONObject json1 = taglist.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", json1.get("id"));
					map.put("name", json1.get("keywords"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			for (int i = 0; i < mapList.size(); i++) {
				View itemView = LayoutInflater.from(LifeSearchActivity.this)
						.inflate(R.layout.my_view_group_layout, null);
				TextView my_text = (TextView) itemView
						.findViewById(R.id.my_view_group_text);
				my_text.setText(Html.fromHtml(mapList.get(i).get("name").toString()));
				my_text.setTag(mapList.get(i).get("id").toString());
				// Each view gets its own listener, which captures formhash as it is at this point
				// rather than reading it when clicked.
				my_text.setOnClickListener(new MyViewGroupClickListener(
						LifeSearchActivity.this, formhash));
				life_search_mvg.addView(itemView);
			}
			life_search_gridview.setVisibility(View.VISIBLE);
			// The adapter receives the same mapList, so the grid and the view group show identical
			// entries.
			LifeSearchGridViewAdapter adapter = new LifeSearchGridViewAdapter(
					LifeSearchActivity.this, mapList, formhash);
			life_search_gridview.setAdapter(adapter);
		}
	}

	/**
	 * Row adapter for maps with "image", "name" and "id" keys. A tapped row opens the result
	 * screen with that name as text and its id as typeid.
	 */
	class HostSearchAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mList;

		public HostSearchAdapter(Context context,
				List<Map<String, Object>> pList) {
			mInflater = LayoutInflater.from(context);
			// A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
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
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Only a newly inflated row looks up its children; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = mInflater
						.inflate(R.layout.life_search_list_item, null);
				holder = new ViewHolder();
				holder.search_list_item_image = (ImageView) convertView
						.findViewById(R.id.search_list_item_image);
				holder.search_list_item_name = (TextView) convertView
						.findViewById(R.id.search_list_item_name);
				holder.search_list_item_layout = (RelativeLayout) convertView
						.findViewById(R.id.search_list_item_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Resets to the placeholder before the asynchronous load, so a recycled row does not
			// briefly show the previous row's image.
			holder.search_list_item_image
					.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(
					mList.get(position).get("image").toString(),
					holder.search_list_item_image,
					new CommonUtil.AnimateFirstDisplayListener());
			holder.search_list_item_name.setText(mList.get(position).get("name")
					.toString());
			// The listener is replaced on every bind, so it always uses this binding's position.
			holder.search_list_item_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LifeSearchActivity.this,
							LifeSearchResultActivity.class);
					intent.putExtra("text", mList.get(position).get("name")
							.toString());
					// formhash is read when the row is clicked, not when it is bound.
					intent.putExtra("formhash", formhash);
					intent.putExtra("typeid", mList.get(position).get("id")
							.toString());
					startActivity(intent);
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			public ImageView search_list_item_image;
			public RelativeLayout search_list_item_layout;
			public TextView search_list_item_name;
		}
	}

	/**
	 * Reacts only to the IME search action, and returns true for every action, including ones it
	 * ignores.
	 */
	class EditGoSearch implements OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// 跳转搜索
				if (!search_list_header_edit.getText().toString().trim()
						.equals("")) {
					Intent intent = new Intent(LifeSearchActivity.this,
							LifeSearchResultActivity.class);
					// 保存搜索历史到本地
					SharedPreferences sp = getSharedPreferences("search_history",
							Context.MODE_PRIVATE);
					// The existing history is read before the write so that duplicates can be
					// detected.
					String spString = sp.getString("str", "");
					// The duplicate check compares against each whole stored entry. The check uses
					// the untrimmed text.
					if (!Arrays.asList(spString.split(",")).contains(search_list_header_edit.getText()
							.toString())) {
						Editor edit = sp.edit();
						// The first entry is stored alone to avoid a leading comma; later entries
						// are prepended. For example, stored "a" plus search "b" gives "b,a".
						if (sp.getString("str", "").equals("")) {
							edit.putString("str", search_list_header_edit
									.getText().toString());
						} else {
							String history = search_list_header_edit.getText()
									.toString() + "," + sp.getString("str", "");
							edit.putString("str", history);
						}
						edit.commit();
					}
					// The section is shown and rebuilt from the value just committed, so it
					// reflects any prepended entry.
					life_search_history_layout.setVisibility(View.VISIBLE);
					historyStrings = sp.getString("str", "").split(",");
					hisList = new ArrayList<Map<String, Object>>();
					// Both groups are emptied, though the history views are only added back to
					// history_layout.
					life_search_mvg_history.removeAllViews();
					history_layout.removeAllViews();
					for (int i = 0; i < historyStrings.length; i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", historyStrings[i]);
						hisList.add(map);
					}
					for (int i = 0; i < hisList.size(); i++) {
						View itemView = LayoutInflater.from(
								LifeSearchActivity.this).inflate(
								R.layout.my_view_group_layout_history, null);
						TextView my_text = (TextView) itemView
								.findViewById(R.id.my_view_group_history_text);
						my_text.setText(hisList.get(i).get("name").toString());
						my_text.setTag("");
						my_text.setOnClickListener(new hostClick());
						history_layout.addView(itemView);
					}

					// The untrimmed text is sent, which matches what was stored in the history.
					intent.putExtra("text", search_list_header_edit.getText()
							.toString());
					intent.putExtra("formhash", formhash);
					startActivity(intent);
				} else {
					// Whitespace-only or empty input shows a toast and neither saves history nor
					// navigates.
					Toast.makeText(LifeSearchActivity.this, "请输入内容进行搜索", Toast.LENGTH_SHORT)
							.show();
				}
			}
			return true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Shared by the six tiles and by the history entries. typeid is always empty, so a search from
	 * here is by text alone.
	 */
	class hostClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LifeSearchActivity.this,
					LifeSearchResultActivity.class);
			intent.putExtra("formhash", formhash);
			intent.putExtra("typeid", "");
			switch (v.getId()){
				case R.id.layout1:
					intent.putExtra("text", text1.getText().toString());
					break;
				case R.id.layout2:
					intent.putExtra("text", text2.getText().toString());
					break;
				case R.id.layout3:
					intent.putExtra("text", text3.getText().toString());
					break;
				case R.id.layout4:
					intent.putExtra("text", text4.getText().toString());
					break;
				case R.id.layout5:
					intent.putExtra("text", text5.getText().toString());
					break;
				case R.id.layout6:
					intent.putExtra("text", text6.getText().toString());
					break;
				default:
					// Any other view must be a TextView, such as the history entries; a different
					// view type would fail this cast.
					intent.putExtra("text", ((TextView)v).getText().toString());
					break;
			}
			startActivity(intent);
		}
	}
}

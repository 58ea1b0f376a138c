/*
 * Searches places by the typed text, lists the results, and returns either a picked result or a
 * newly created place to the calling activity. initAttr reads the user id and name from
 * preferences and formhash from the intent, wires the views, prefills the box from the
 * "searchText" extra, and starts GetSearchResult. GetSearchResult posts the text, parses data.list
 * into maps and refills mapList behind a new Adapter. A row click, or a successful DoCreate
 * started from the footer's popup, returns result 789 and finishes. GetCreateData fills formhash,
 * posttime, fromnofid and fid, and DoCreate sends those fields.
 */
package com.mp.maoguo.creategl;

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

public class CreateGlAddressSearch extends Activity {
	private Button create_card_search_back;
	private EditText create_card_search_edit;
	private ImageView create_card_search_cancel;
	private RelativeLayout create_card_search_pro;
	private ListView create_card_search_listview;
	
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private MyApplication myApplication;
	/**
	 * Starts as the intent's "formhash" extra and is used in the search URL; GetCreateData
	 * overwrites it before DoCreate posts it.
	 */
	private String formhash = "";
	/**
	 * This field, fromnofid and fid stay empty until GetCreateData parses them from its response.
	 */
	private String posttime = "";
	private String fromnofid = "";
	private String fid = "";
	private String uid = "";
	private String username = "";
	
	/**
	 * Set by DoCreate's background step on success and read back in its onPostExecute to fill the
	 * result intent.
	 */
	private String tid = "";
	
	/**
	 * Added to the list once in initFooter; its click listener is replaced after every search.
	 */
	private View FooterView;
	
	/**
	 * Shared by reference with each Adapter, so clearing or refilling it changes what the list
	 * shows.
	 */
	private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
	private TextView create_card_search_footer_text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_card_search);
		myApplication = (MyApplication) getApplication();
		initAttr();
	}
	private void initAttr() {
		SharedPreferences pref = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = pref.getString("uid", "");
		username = pref.getString("username", "");
		formhash = getIntent().getStringExtra("formhash");
		create_card_search_back = (Button) findViewById(R.id.create_card_search_back);
		create_card_search_edit = (EditText) findViewById(R.id.create_card_search_edit);
		create_card_search_cancel = (ImageView) findViewById(R.id.create_card_search_cancel);
		create_card_search_pro = (RelativeLayout) findViewById(R.id.create_card_search_pro);
		create_card_search_listview = (ListView) findViewById(R.id.create_card_search_listview);
		// Runs after the ListView is found because it calls addFooterView on it, and before any
		// search sets an adapter.
		initFooter();
		
		create_card_search_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		create_card_search_edit.setOnEditorActionListener(new EditGoSearch());

		create_card_search_edit.setOnClickListener(new OnClickListener() {
		
			public void onClick(View v) {
				create_card_search_edit.setCursorVisible(true);
			}
		});
		create_card_search_edit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			// Show the clear button only while there is text
			public void afterTextChanged(Editable s) {
				// Trimming means text of only spaces counts as empty and hides the clear button.
				if (create_card_search_edit.getText().toString().trim().equals("")) {
					if (create_card_search_cancel.getVisibility()==View.VISIBLE) {
						create_card_search_cancel.setVisibility(View.GONE);
					}
				}else {
					if (create_card_search_cancel.getVisibility()==View.GONE) {
						create_card_search_cancel.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		create_card_search_cancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this button again.
				create_card_search_edit.setText("");				
			}
		});
		// Setting the text fires the watcher so the clear button matches the prefilled text; this
		// first search skips the empty-text check that EditGoSearch makes.
		create_card_search_edit.setText(getIntent().getStringExtra("searchText"));
		if (commonUtil.isNetworkAvailable()) {
		new GetSearchResult().execute();
		}
	}

	class EditGoSearch implements OnEditorActionListener{

		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			// Only the search key starts a query; empty or blank text gets a toast and no request.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (create_card_search_edit.getText().toString().trim().equals("")) {
					Toast.makeText(CreateGlAddressSearch.this, "请输入内容进行搜索", Toast.LENGTH_SHORT).show();
				}else {
					CommonUtil.hiddenSoftKeyBoard(create_card_search_edit);
					if (commonUtil.isNetworkAvailable()) {
					new GetSearchResult().execute();
					}
				}
			}
			// Returns true for every action id, so all editor actions are consumed here.
			return true;
		}
		
	}
	private void initFooter() {
		FooterView = LayoutInflater.from(CreateGlAddressSearch.this).inflate(R.layout.create_card_search_footer, null);
		create_card_search_footer_text = (TextView) FooterView.findViewById(R.id.create_card_search_footer_text);
		create_card_search_listview.addFooterView(FooterView);
	}
	private void showCreatePopup() {
		View view = LayoutInflater.from(CreateGlAddressSearch.this).inflate(R.layout.create_card_search_pop, null);
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set so that outside touches can dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAtLocation(create_card_search_listview, Gravity.BOTTOM, 0, 0);
		TextView create_card_search_pop_create = (TextView) view.findViewById(R.id.create_card_search_pop_create);
		TextView create_card_search_pop_cancel = (TextView) view.findViewById(R.id.create_card_search_pop_cancel);
		String text = create_card_search_edit.getText().toString();
		// Longer names are cut for the label: "abcdefgh" (8 chars) becomes "abcde..."; 5 chars or
		// fewer stay whole.
		if (text.length()>5) {
			text = text.substring(0, 5)+"...";
		}
		create_card_search_pop_create.setText("创建"+text);
		create_card_search_pop_create.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The popup closes whether or not a network was found and DoCreate started.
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
	class GetSearchResult extends AsyncTask<String, String, String>{
		/**
		 * Filled on the background thread and copied into mapList only in onPostExecute on the UI
		 * thread.
		 */
		private List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			create_card_search_pro.setVisibility(View.VISIBLE);
			create_card_search_listview.setVisibility(View.GONE);
			// Empties the shared list while the progress view replaces the ListView.
			mapList.clear();
		}
		 @Override
		protected String doInBackground(String... arg0) {
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 // Sends the raw, untrimmed box text as srchtxt.
			 params.add(new BasicNameValuePair("srchtxt", create_card_search_edit.getText().toString()));
			String url ="http://momditu.com/search.php?mod=threadname&cityid="+myApplication.getCityid()+"&formhash="
			+formhash+"&searchsubmit=true&androidflag=1";
			 JSONObject object = jp.makeHttpRequest(url, "POST", params);
			 try {
				// A missing data object or list makes this return "error"; maps already added
				// before the exception stay in resultList.
				JSONObject data = object.getJSONObject("data");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					// get throws JSONException when a key is absent, so each entry needs all five
					// keys to be listed.
					map.put("tid", c.get("tid"));
					map.put("subject", c.get("subject"));
					map.put("address", c.get("address"));
					map.put("mapapimark", c.get("mapapimark"));
					map.put("special", c.get("special"));
					resultList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "error";
			}
			 
			// Null means success; onPostExecute shows the failure toast for any non-null result.
			return null;
		}
		 @Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			create_card_search_pro.setVisibility(View.GONE);
			create_card_search_listview.setVisibility(View.VISIBLE);
			mapList.clear();
			// Partial results are shown even when the task reports an error.
			mapList.addAll(resultList);
			if (result != null) {
				Toast.makeText(CreateGlAddressSearch.this, "搜索失败", Toast.LENGTH_SHORT).show();
			}
			Adapter adapter = new Adapter(CreateGlAddressSearch.this, mapList);
			create_card_search_listview.setAdapter(adapter);
			// Repeats the current text, wrapped in the right double quotation mark, as the
			// footer's offer to add a new place.
			create_card_search_footer_text.setText("在这里添加一个新的地点\u201d"+create_card_search_edit.getText().toString()+"\u201d");
			FooterView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					if (commonUtil.isNetworkAvailable()) {
						// GetCreateData runs while the popup opens; DoCreate later sends the
						// fields it fills.
						new GetCreateData().execute();
					}
					showCreatePopup();
					// Hide the soft keyboard
					InputMethodManager imm = (InputMethodManager)
							getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(create_card_search_edit.getWindowToken(), 0);
				}
			});
		}
	}
	class Adapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<Map<String,Object>> mList=new ArrayList<Map<String,Object>>();
		
		public Adapter(Context context,List<Map<String,Object>> list){
			// Keeps the caller's list, so it reflects later changes to mapList.
			this.mList=list;
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mList.size();
		}
		public Object getItem(int position) {
			return mList.get(position);
		}
		public long getItemId(int position) {
			// The id is just the position inside mList.
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches the two TextViews only for a new row; recycled rows reuse the
			// tag.
			if(convertView == null){
				holder = new ViewHolder() ;
				convertView = mInflater.inflate(R.layout.create_one_card_item, null);
				holder.create_one_card_title = (TextView) convertView.findViewById(R.id.create_one_card_title);
				holder.create_one_card_address = (TextView) convertView.findViewById(R.id.create_one_card_address);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Each value is turned to text with toString, so a null field value would throw here.
			holder.create_one_card_title.setText(mList.get(position).get("subject").toString());
			holder.create_one_card_address.setText(mList.get(position).get("address").toString());
			convertView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent(CreateGlAddressSearch.this, CreateGlAddress.class);
					// All five fields go back as strings under the keys CreateGlAddress reads as
					// extras.
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("title", mList.get(position).get("subject").toString());
					intent.putExtra("address", mList.get(position).get("address").toString());
					intent.putExtra("mapapimark", mList.get(position).get("mapapimark").toString());
					intent.putExtra("special", mList.get(position).get("special").toString());
					// Uses the same result code 789 as DoCreate's success path, so the caller gets
					// one shape of result for both.
					setResult(789, intent);
					finish();
					
				}
			});
			return convertView;
		}
		public final class ViewHolder{
			public TextView create_one_card_address,create_one_card_title;
		}
	}
	// 获取发帖所需的参数
	class GetCreateData extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair>params1=new ArrayList<NameValuePair>();
			// Requests with fid 179 fixed in the URL; the fid field is then taken from the
			// response.
			String url ="http://momditu.com/forum.php?mod=post&action=newthread&fid=179&androidflag=1";
			JSONObject object = jp.makeHttpRequest(url, "GET", params1);
			
			try {
				JSONObject data = object.getJSONObject("data");
				// Replaces the formhash from the intent with the one from this response.
				formhash = data.getString("formhash");
				posttime = data.getString("posttime");
				fromnofid = data.getString("fromnofid");
				fid = data.getString("fid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Always returns null and has no onPostExecute, so nothing waits on or reports its
			// outcome.
			return null;
		}
		
	}
	class DoCreate extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... arg0) {
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 params.add(new BasicNameValuePair("formhash",formhash));
			 params.add(new BasicNameValuePair("posttime",posttime));
			 params.add(new BasicNameValuePair("fromnofid",fromnofid));
			 // The same fid is sent as both newthfid and fid.
			 params.add(new BasicNameValuePair("newthfid",fid));
			 params.add(new BasicNameValuePair("fid",fid));	
			 params.add(new BasicNameValuePair("uid",uid));
			 params.add(new BasicNameValuePair("username",username));
			 params.add(new BasicNameValuePair("subject",create_card_search_edit.getText().toString()));
			 // The new place is posted with only a subject and an empty message.
			 params.add(new BasicNameValuePair("message",""));
			 params.add(new BasicNameValuePair("yuncityid",myApplication.getCityid()));
			 // Reads "addr" from "myPositionInfo", or an empty string when absent; onPostExecute
			 // reads it again for the result.
			 String addr = getSharedPreferences("myPositionInfo", 0).getString("addr", "");
			 params.add(new BasicNameValuePair("locationaddress",addr));
			 // Joins the two static values with a comma, e.g. 1.5 and 2.5 give "1.5,2.5".
			 params.add(new BasicNameValuePair("locationmapapimark",MyApplication.mybig+","+MyApplication.mysmall));
			 String url ="http://momditu.com/forum.php?mod=post&androidflag=1&action=newthread" +
			 		"&topicsubmit=yes&fromapp=1&fid="+fid+"&uid="+uid;
			 JSONObject object = jp.makeHttpRequest(url, "POST", params);
			 String success="";
			 try {
				// Compares the string form, so both a numeric 1 and a string "1" count as success.
				if (object.get("success").toString().equals("1")) {
					success = "1";
					tid = object.getString("tid");
				}else{
					success = "0";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				success = "0";
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Every path through doInBackground sets "0" or "1", so one branch runs.
			if (result.equals("0")) {
				Toast.makeText(CreateGlAddressSearch.this, "创建失败", Toast.LENGTH_SHORT).show();
			} else if(result.equals("1")){
				Intent intent = new Intent(CreateGlAddressSearch.this, CreateGlAddress.class);
				intent.putExtra("tid", tid);
				intent.putExtra("title", create_card_search_edit.getText().toString());
				String addr = getSharedPreferences("myPositionInfo", 0).getString("addr", "");
				intent.putExtra("address",addr);
				intent.putExtra("mapapimark", MyApplication.mybig+","+MyApplication.mysmall);
				// A created place is returned with special set to the fixed value "17".
				intent.putExtra("special", "17");
				setResult(789, intent);
				finish();
			}
		}
		
	}
}

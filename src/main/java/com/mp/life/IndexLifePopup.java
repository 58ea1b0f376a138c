/*
 * Shows a dialog for adding the post given by tid to the user's collections, and for creating a
 * new collection from inside it. addXinYuanPop shows the dialog and starts GetMyXyList, which
 * fetches the collections and hands them to IndexLifePopup2Adapter; CreateList posts a new title
 * and, on success, runs GetMyXyList again. The fields ctid, icon and name are shared by these
 * parts: GetMyXyList seeds ctid and icon with the collections already holding the post, row taps
 * change them, and the save button sends the chosen ids through Liked. The static list slots and
 * dialog are shared by all instances.
 */
package com.mp.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.event.MainEventAdapter;
import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;
import com.mp.utils.LoginUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexLifePopup {
	/**
	 * 
	 * 点赞弹框相关
	 */
	private LinearLayout create_xy_layout,create_xy_text_layout;
	private RelativeLayout create_xy_edit_layout;
	/**
	 * The list whose heart was tapped last, for Liked to update: each constructor that takes a list
	 * empties the other slots, so a list the user has left is not written into.
	 */
	public static IndexLifeAdapter adapter;
	public static IndexLifeAdapter2 adapter2;
	public static IndexLifeAdapterByAd adapter3;
	public static MainEventAdapter madapter;
	public static NearAdapter nadapter;
	private ListView index_life_addxy_dialog_listview;
	private TextView index_life_addxy_dialog_cancel,index_life_addxy_dialog_save;
	private ProgressBar index_life_addxy_pro;
	private ImageView index_life_addxy_create;
	private EditText xy_header_edit;
	/**
	 * Set by addXinYuanPop and passed to each IndexLifePopup2Adapter.
	 */
	public Activity activity;
	/**
	 * Static, so it holds the dialog of the latest addXinYuanPop call from any instance, and the
	 * cancel button dismisses whichever dialog it holds at that moment.
	 */
	public static AlertDialog dialog;
	/**
	 * Rows of the dialog list, each a map with ctid, name, iscollected, threadnum and icon;
	 * GetMyXyList replaces the whole list on every run.
	 */
	private List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Sent with CreateList and Liked; GetMyXyList reads its own formhash from the response and
	 * does not change this one.
	 */
	private String formhash;
	public Context context;
	/**
	 * Post id from addXinYuanPop, put in the GetMyXyList query and passed to Liked.
	 */
	private String tid = "";
	private ImageView outImage;
	private int selector = -1;
	/**
	 * Name of the row tapped last, passed to Liked on save.
	 */
	private String name = "";
	/**
	 * Comma-terminated icon URLs. Rows are appended to it but never taken out when deselected.
	 */
	private String icon = "";
	/**
	 * Comma-terminated ids of the selected collections, e.g. "3,7,", with every id followed by a
	 * comma; the membership test in the row click and the trim on save both depend on that form.
	 */
	private String ctid = "";
	/**
	 * Id from the last CreateList response; GetMyXyList marks the matching row as selected.
	 * Nothing clears it afterwards, so later reloads keep selecting that row.
	 */
	private String create_ctid = "";
	private ImageView itemImage;
	/**
	 * Unlike the other constructors, it leaves the static list slots as they are.
	 */
	public IndexLifePopup(Context context,String formhash){
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}
	// Empties every list slot; the constructor that calls it then sets its own.
	public static void clearAdapters(){
		adapter = null;
		adapter2 = null;
		adapter3 = null;
		madapter = null;
		nadapter = null;
	}
	public IndexLifePopup(IndexLifeAdapter2 adapter2,Context context,String formhash){
		clearAdapters();
		// adapter2 is static, so this writes the shared slot, not a field of this instance.
		this.adapter2 = adapter2;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}
	public IndexLifePopup(IndexLifeAdapter adapter,Context context,String formhash){
		clearAdapters();
		this.adapter = adapter;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}
	public IndexLifePopup(IndexLifeAdapterByAd adapter3,Context context,String formhash){
		clearAdapters();
		this.adapter3 = adapter3;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}
	public IndexLifePopup(NearAdapter adapter,Context context,String formhash){
		clearAdapters();
		this.nadapter = adapter;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}
	public IndexLifePopup(MainEventAdapter madapter,Context context,String formhash){
		clearAdapters();
		this.madapter = madapter;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		this.context = context;
	}

	/**
	 * Stores tid, activity and outImage for the tasks and buttons, shows the dialog, and only then
	 * looks up its views. Without network no list is loaded and the list view gets no adapter.
	 */
	public void addXinYuanPop(final Activity activity,View sadd,final String tid,final ImageView outImage){
		this.tid = tid;
		this.activity = activity;
		this.outImage = outImage;
		View view = LayoutInflater.from(context).inflate(R.layout.index_life_addxy_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		dialog = builder.create();
		// The zero spacing puts the custom layout flush against the dialog edges.
		dialog.setView(view,0,0,0,0);
		dialog.show();
		index_life_addxy_dialog_listview  = (ListView) view.findViewById(R.id.index_life_addxy_dialog_listview);
		create_xy_layout  = (LinearLayout) view.findViewById(R.id.create_xy_layout);
		index_life_addxy_dialog_cancel = (TextView) view.findViewById(R.id.index_life_addxy_dialog_cancel);
		index_life_addxy_dialog_save = (TextView) view.findViewById(R.id.index_life_addxy_dialog_save);
		
		create_xy_text_layout = (LinearLayout) view.findViewById(R.id.create_xy_text_layout);
		create_xy_edit_layout = (RelativeLayout) view.findViewById(R.id.create_xy_edit_layout);
		index_life_addxy_create = (ImageView) view.findViewById(R.id.index_life_addxy_create);
		xy_header_edit = (EditText) view.findViewById(R.id.xy_header_edit);
		//我的新愿
		if(commonUtil.isNetworkAvailable()){
			new GetMyXyList().execute();
		}
		// Swaps the "create" text row for the edit row and opens the keyboard on it.
		create_xy_text_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				create_xy_text_layout.setVisibility(View.GONE);
				create_xy_edit_layout.setVisibility(View.VISIBLE);
				xy_header_edit.setFocusable(true);
				xy_header_edit.requestFocus();
				CommonUtil.showSoftKeyBoard(xy_header_edit);
			}
		});
		index_life_addxy_pro = (ProgressBar)view.findViewById(R.id.index_life_addxy_pro);
		index_life_addxy_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The blank check trims the text, but CreateList sends it untrimmed, so "  a " is
				// posted with its spaces.
				if(xy_header_edit.getText().toString().trim().equals("")){
					Toast.makeText(context, "请输入心愿单名称", Toast.LENGTH_SHORT).show();
				}else{
					if(commonUtil.isNetworkAvailable()){
						new CreateList().execute();
					}
				}
			}
		});
		index_life_addxy_dialog_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ctid.equals("")){
					// Drops the trailing comma before sending, e.g. "3,7," becomes "3,7". ctid
					// itself keeps the comma.
					String ids = ctid.substring(0, ctid.length()-1);
					if(commonUtil.isNetworkAvailable()){
						// "0" is the same first argument that IndexLifePopupAdapter uses for a row
						// not yet liked. The name of the last tapped row and the whole icon string
						// go along with it.
						new Liked("0",context,tid,formhash,ids,outImage,name,icon).execute();
					}
				}else{
					ToastUtil.show(context, "请选择心愿单进行加入");
				}
			}
		});
		index_life_addxy_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Posts the typed title as a new collection. doInBackground returns data.result, or "" if
	 * parsing fails before it is read, and stores data.ctid in create_ctid so the reload shows the
	 * new collection as selected.
	 */
	class CreateList extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner takes the place of the create button while the request runs;
			// onPostExecute restores both in either branch.
			index_life_addxy_pro.setVisibility(View.VISIBLE);
			index_life_addxy_create.setVisibility(View.GONE);
		}
		@Override
		protected String doInBackground(String... args) {
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("formhash", formhash));
	    	params.add(new BasicNameValuePair("title", xy_header_edit.getText().toString()));
	    	params.add(new BasicNameValuePair("special", "14"));
	    	params.add(new BasicNameValuePair("collectionsubmit", "1"));
	    	params.add(new BasicNameValuePair("submitcollection", "1"));
	    	String url = "https://forum.example/"+"forum.php?mod=collection&action=edit&op=add&androidflag=1";
	    	JSONObject json = jp.makeHttpRequest(url, "POST", params);
	    	String result = "";
	    	try {
	    		JSONObject data = json.getJSONObject("data");
	    		result = data.getString("result");
	    		create_ctid = data.getString("ctid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only "1" counts as success, so any other value, including "" after a parse error,
			// shows the failure toast.
			if(result.equals("1")){
				//创建成功之后，看到的是列表
				Toast.makeText(context, "创建成功！", Toast.LENGTH_SHORT).show();
				if(commonUtil.isNetworkAvailable()){
					// Reloads so that the new collection appears, already selected.
					new GetMyXyList().execute();
				}
				CommonUtil.hiddenSoftKeyBoard(xy_header_edit);
				xy_header_edit.setText("");
				create_xy_text_layout.setVisibility(View.VISIBLE);
				create_xy_edit_layout.setVisibility(View.GONE);
			}else{
				Toast.makeText(context, "创建失败！", Toast.LENGTH_SHORT).show();
			}
			index_life_addxy_pro.setVisibility(View.GONE);
			index_life_addxy_create.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Loads the user's collections for tid, marks which ones already hold the post, and rebuilds
	 * the selection state that save will send.
	 */
	class GetMyXyList extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			// mapList, ctid and icon are rebuilt on every run.
			mapList = new ArrayList<Map<String,Object>>();
			ctid = "";
			icon = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = "http://forum.example/" + "forum.php?mod=collection&action=edit&op=mycollection&tid="+tid+"&androidflag=1";
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			// This local formhash shadows the field. It is returned to onPostExecute and passed to
			// the row adapter.
			String formhash = "";
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.get("formhash").toString();
				JSONArray list = data.getJSONArray("list");
				for(int i=0;i<list.length();i++){
					JSONObject c = list.getJSONObject(i);
					Map<String,Object> map = new HashMap<String, Object>();
					map.put("ctid", c.get("ctid"));
					map.put("name", c.get("name"));
					// Adds each collection that already holds the post to ctid and icon, skipping
					// the new one so that the block below adds it only once. Example: entry 3
					// collected and create_ctid "9" for an uncollected entry 9 gives ctid "3,9,".
					if(c.get("iscollected").toString().equals("1") && !c.get("ctid").toString().equals(create_ctid)){
						ctid += c.get("ctid").toString()+",";
						icon += "http://forum.example/"+c.get("icon").toString()+",";
					}
					// A just-created collection is forced to "1", so it shows as selected even
					// though the server reports it as not collected.
					if(c.get("ctid").toString().equals(create_ctid)){
						ctid += c.get("ctid").toString()+",";
						icon += "http://forum.example/"+c.get("icon").toString()+",";
						map.put("iscollected", "1");
					}else{
						map.put("iscollected", c.get("iscollected"));
					}
					// Adds the display suffix "个去处" after the count.
					map.put("threadnum", c.get("threadnum")+"个去处");
					map.put("icon", "http://forum.example/"+c.get("icon"));
					mapList.add(map);
				}
				// The formhash is returned either way; after a JSON error, mapList keeps the rows
				// parsed before the error.
				return formhash;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return formhash;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A new adapter is built on each run, replacing the one from the previous load.
			IndexLifePopup2Adapter iadapter = new IndexLifePopup2Adapter(context,mapList, activity,result,tid,outImage);
			index_life_addxy_dialog_listview.setAdapter(iadapter);
		}
	}
	/**
	 * Rows the user can select or deselect. A tap changes only the shared ctid, icon, name and
	 * itemImage and the row's map; nothing is sent until the save button is pressed.
	 */
	class IndexLifePopup2Adapter extends BaseAdapter{
		private String uid = "";
		private LayoutInflater mInflater;
		List<Map<String, Object>> mList;
		private Context context;
		private LoginUtil lu;
		private ImageLoader imageLoader;
		private String formhash;
		private String tid;
		private ImageView outImage;
		
		public IndexLifePopup2Adapter(Context c, List<Map<String, Object>> pList,Activity activity,String formhash,String tid,ImageView outImage){
			this.formhash = formhash;
			this.context = c;
			this.tid = tid;
			this.outImage = outImage;
			mInflater = LayoutInflater.from(context);
			lu = new LoginUtil(context,activity,null);
			imageLoader = ImageLoader.getInstance(context);
			// A null or empty list leaves the adapter with an empty list of its own.
			if(pList != null && pList.size() > 0){
				mList = pList;
			}else{
				mList = new ArrayList<Map<String, Object>>();
			}
		}
		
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.index_life_popup_item, null);
				holder.index_life_popup_item_layout = (LinearLayout) convertView.findViewById(R.id.index_life_popup_item_layout);
				holder.index_life_popup_item_text = (TextView) convertView.findViewById(R.id.index_life_popup_item_text);
				holder.index_life_popup_item_image = (ImageView) convertView.findViewById(R.id.index_life_popup_item_image);
				holder.index_life_popup_item_pic = (ImageView) convertView.findViewById(R.id.index_life_popup_item_pic);
				holder.index_life_popup_item_count = (TextView) convertView.findViewById(R.id.index_life_popup_item_count);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.index_life_popup_item_text.setText(mList.get(position).get("name").toString());
			holder.index_life_popup_item_count.setText(mList.get(position).get("threadnum").toString());
			// Any iscollected value other than "0" is shown as selected.
			if(mList.get(position).get("iscollected").toString().equals("0")){
				holder.index_life_popup_item_image.setImageResource(R.drawable.xy_select);
				// The tag stores the row's state on the view, and the click handler reads it from
				// there.
				holder.index_life_popup_item_image.setTag("0");
			}else{
				holder.index_life_popup_item_image.setImageResource(R.drawable.xy_select1);
				holder.index_life_popup_item_image.setTag("1");
			}
			holder.index_life_popup_item_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> map = mList.get(position);
					// The state is read from the image tag rather than the map; both are flipped
					// together below.
					if(holder.index_life_popup_item_image.getTag().toString().equals("0")){
						holder.index_life_popup_item_image.setImageResource(R.drawable.xy_select1);
						holder.index_life_popup_item_image.setTag("1");
						map.put("iscollected", "1");
					}else{
						holder.index_life_popup_item_image.setImageResource(R.drawable.xy_select);
						holder.index_life_popup_item_image.setTag("0");
						map.put("iscollected", "0");
					}
					// This puts the same map object back at the same index, then redraws the list.
					mList.remove(position);
					mList.add(position,map);
					notifyDataSetChanged();
					// A comma is put in front so the first id also matches as ",id,". With ctid
					// "3,7,", tapping 3 turns ",3,7," into ",7," and then "7,"; tapping 5 gives
					// "3,7,5,".
					if((","+ctid).indexOf(","+mList.get(position).get("ctid").toString()+",") != -1){
						ctid = (","+ctid).replace(","+mList.get(position).get("ctid").toString()+",", ",").substring(1);
					}else{
						ctid += mList.get(position).get("ctid").toString()+",";
					}
					name = mList.get(position).get("name").toString();
					// Substring test, so an icon already present is not added twice; deselecting
					// leaves it in place.
					if(icon.indexOf(mList.get(position).get("icon").toString()) == -1){
						icon += mList.get(position).get("icon").toString()+",";
					}
					itemImage = holder.index_life_popup_item_image;
				}
			});
			return convertView;
		}
		public final class ViewHolder{
			public LinearLayout index_life_popup_item_layout;
			public TextView index_life_popup_item_text,index_life_popup_item_count;
			public ImageView index_life_popup_item_image,index_life_popup_item_pic;
		}
	}
}

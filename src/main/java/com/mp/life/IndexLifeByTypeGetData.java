/*
 * Fetches one page of shop listings for the by-type screen on a background thread, then puts the
 * rows into that screen's list. The constructor copies the activity's static views, adapter, page
 * and drag index, so the task has to be created after those statics are set. doInBackground picks
 * a query from the activity's static type, area and first flags. It builds the request address,
 * writes it back to the activity, parses the reply's list into maps and records nextpage.
 * onPostExecute then replaces the adapter's rows on a refresh or appends them on a load-more, and
 * reports to the list view whether nextpage was 0.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.utils.CommonUtil;
import com.mp.utils.DragListView;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result is always null; the parsed rows and paging state travel through fields
 * instead.
 */
public class IndexLifeByTypeGetData extends AsyncTask<String, String,String>{
	
	private RelativeLayout index_life_pro;
	
	private TextView index_life_refere;
	
	private DragListView index_life_listview;
	
	private IndexLifeAdapter indexLifeAdapter;
	
	/**
	 * When index equals DRAG_INDEX the task is a pull-to-refresh; any other value makes it a
	 * load-more.
	 */
	private int index;
	
	private int DRAG_INDEX;
	
	private int page;
	
	/**
	 * Starts at 0, so if parsing fails before nextpage is read, the list is finished as if no
	 * further page exists.
	 */
	private int nextpage = 0;
	
	private List<Map<String,Object>> mapList;
	
	private String subtypeid;
	
	private Activity activity;
	
	private Context context;
	
	private CommonUtil commonUtil;
	
	private JSONParser jp;
	
	private String formhash;
	
	private MyApplication myApplication;
	
	/**
	 * activity.getApplication() is cast to MyApplication, so the host app must use that class or
	 * construction throws.
	 */
	public  IndexLifeByTypeGetData(int index,Context context,Activity activity,String subtypeid){
		this.index = index;
		this.myApplication = (MyApplication) activity.getApplication();
		this.DRAG_INDEX = IndexLifeByTypeActivity.DRAG_INDEX;
		this.page = IndexLifeByTypeActivity.page;
		this.mapList = IndexLifeByTypeActivity.mapList;
		this.subtypeid = subtypeid;
		this.index_life_pro = IndexLifeByTypeActivity.index_life_pro;
		this.index_life_refere = IndexLifeByTypeActivity.index_life_refere;
		this.index_life_listview = IndexLifeByTypeActivity.index_life_listview;
		this.indexLifeAdapter = IndexLifeByTypeActivity.indexLifeAdapter;
		this.context = context;
		this.activity = activity;
		this.jp = new JSONParser(context);
		this.commonUtil = new CommonUtil(context);
	}
	
	
	@Override
	protected String doInBackground(String... args){
		// A refresh always asks for page 1; a load-more asks for one past the page copied at
		// construction, for example copied 2 sends page=3.
		if(index == DRAG_INDEX){
			this.page = 1;
		}else {
			this.page++;
		}
		// A fresh list is used here, so the activity's mapList copied in the constructor is not
		// the list that gets filled.
		mapList = new ArrayList<Map<String,Object>>();
		List<NameValuePair> param = new ArrayList<NameValuePair>(); 
		
		String GetDataUrl = "";
		
		//分类
		if(IndexLifeByTypeActivity.type.equals("first")){ // 一级分类
			// A subtypeid of "0" means all second-level types; setting first makes later "city"
			// queries filter by typeid rather than by subtype.
			if(subtypeid.equals("0")){ //二级为全部
				IndexLifeByTypeActivity.first = true;
				if(IndexLifeByTypeActivity.area){ // 城市
					GetDataUrl =  "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
							myApplication.getCityid()+"&type="+ IndexLifeByTypeActivity.typeid +
							"&androidflag=1&areaid="+IndexLifeByTypeActivity.areaid+"&page="+this.page;
				}else{  // 区域
					GetDataUrl = "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
							myApplication.getCityid()+"&type="+ IndexLifeByTypeActivity.typeid +
							"&androidflag=1&distid="+IndexLifeByTypeActivity.subareaid+"&page="+this.page;
				}
			}else{//二级为二级分类
				// Stores the chosen subtype so later "city" queries can filter by it.
				IndexLifeByTypeActivity.subtypeid = subtypeid;
				if(IndexLifeByTypeActivity.area){ // 城市
					GetDataUrl =  "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
							myApplication.getCityid()+"&subtype="+ subtypeid +
							"&androidflag=1&areaid="+IndexLifeByTypeActivity.areaid+"&page="+this.page;
				}else{  // 区域
					GetDataUrl = "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
							myApplication.getCityid()+"&subtype="+ subtypeid +
									"&androidflag=1&distid="+IndexLifeByTypeActivity.subareaid+"&page="+this.page;
				}
			}
		}else if (IndexLifeByTypeActivity.type.equals("city")) { // 城市
			// In this branch subtypeid holds an area id chosen by the user, not a type id.
			if(IndexLifeByTypeActivity.area){ // 城市
				if(IndexLifeByTypeActivity.first){ // 一级是最底层
					GetDataUrl =  "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
							myApplication.getCityid()+"&areaid="+ subtypeid+
							"&androidflag=1&type="+ IndexLifeByTypeActivity.typeid +"&page="+this.page;
				}else{ // 二级是最底层
					GetDataUrl =  "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
							myApplication.getCityid()+"&areaid="+ subtypeid+
							"&androidflag=1&subtype="+ IndexLifeByTypeActivity.subtypeid +"&page="+this.page;
				}
			}else{ // 区域
				// The selection is stored as the district; when it is "0", area is switched back
				// to true so the whole area is queried.
				IndexLifeByTypeActivity.subareaid =subtypeid;
				if(IndexLifeByTypeActivity.first){ // 一级是最底层
					if(subtypeid.equals("0")){ //二级为全部
						IndexLifeByTypeActivity.area = true;
						GetDataUrl =  "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
								myApplication.getCityid()+"&areaid="+ IndexLifeByTypeActivity.areaid+
								"&androidflag=1&type="+ IndexLifeByTypeActivity.typeid +"&page="+this.page;
					}else{
						GetDataUrl =  "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
								myApplication.getCityid()+"&distid="+ subtypeid+
								"&androidflag=1&type="+ IndexLifeByTypeActivity.typeid +"&page="+this.page;
					}
				}else{  // 区域,二级是最底层
					if(subtypeid.equals("0")){ //二级为全部
						IndexLifeByTypeActivity.area = true;
						GetDataUrl = "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
								myApplication.getCityid()+"&areaid="+ IndexLifeByTypeActivity.areaid+
										"&androidflag=1&subtype="+ IndexLifeByTypeActivity.subtypeid +"&page="+this.page;
					}else{
						GetDataUrl = "http://lifeguide.example/forum.php?mod=goodshop&cityid=" +
								myApplication.getCityid()+"&distid="+ subtypeid+
										"&androidflag=1&subtype="+ IndexLifeByTypeActivity.subtypeid +"&page="+this.page;
					}
				}
			}
		}
		// Adds nearest-first ordering with the user's coordinates and keeps the full address on
		// the activity for reuse.
		IndexLifeByTypeActivity.GetDataUrl = GetDataUrl +"&order=near&longitude="+MyApplication.mybig+"&latitude="
							+MyApplication.mysmall  ;
		JSONObject json = jp.makeHttpRequest(IndexLifeByTypeActivity.GetDataUrl, "GET", param);
		JSONObject json_data;
		JSONArray display;
		try {
			// A missing key throws JSONException, which is caught below and leaves mapList with
			// only the rows parsed before the failure.
			json_data = json.getJSONObject("data");
			this.formhash = json_data.getString("formhash");
			this.nextpage = json_data.getInt("nextpage");
			display = json_data.getJSONArray("list");
			for(int i = 0; i < display.length();i ++){
				JSONObject c = display.getJSONObject(i);
    			Map<String,Object> map = new HashMap<String, Object>();
    			map.put("tid", c.get("tid"));
    			map.put("subject", c.get("subject"));
    			map.put("city", c.get("city"));
    			map.put("address", c.get("address"));
    			map.put("intro", c.get("intro"));
    			map.put("typeid", c.get("typeid"));
    			map.put("type", c.get("type"));
    			map.put("replies", c.get("replies"));
    			map.put("liketimes", c.get("liketimes"));
    			map.put("isliked", c.get("isliked"));
    			map.put("iscollected", c.get("iscollected"));
    			map.put("special", c.get("special"));
    			map.put("distance", c.get("distance"));
    			// The avatar address is built from authorid with the "middle" size, and toString
    			// fails if authorid is absent.
    			String authorImage = commonUtil.getImageUrl(c.get("authorid").toString(),"middle");
    			map.put("authorImage", authorImage);
    			map.put("authorid", c.get("authorid"));
    			map.put("author", c.get("author"));
    			// The reply gives the image as a relative path, so it is prefixed with the site
    			// root.
    			map.put("image", "http://lifeguide.example/"+ c.get("image"));
    			mapList .add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//异步任务执行后
	protected void onPostExecute(String sResponse) {
	    super.onPostExecute(sResponse);
	    // A refresh hides the progress and hint views and swaps in the new rows, dropping whatever
	    // was shown before.
	    if(this.index == this.DRAG_INDEX) {
	    	this.index_life_pro.setVisibility(View.GONE);
			this.index_life_refere.setVisibility(View.GONE);
	    	// The old list object is emptied before the adapter is pointed at the new list, so
	    	// other holders of that object also see it empty.
	    	this.indexLifeAdapter.mList.clear();
			this.indexLifeAdapter.mList = mapList;
			this.indexLifeAdapter.notifyDataSetChanged();
			this.index_life_listview.onRefreshComplete();
			// Passes true to onLoadMoreComplete when the server reports nextpage 0 and false
			// otherwise.
			if(nextpage==0){
				this.index_life_listview.onLoadMoreComplete(true);
			}else{
				this.index_life_listview.onLoadMoreComplete(false);
			}
	    }else{
	    	// A load-more keeps the existing rows and appends this page's rows after them.
	    	this.indexLifeAdapter.mList.addAll(mapList);
			this.indexLifeAdapter.notifyDataSetChanged();
			if(nextpage==0){
				this.index_life_listview.onLoadMoreComplete(true);
			}else{
				this.index_life_listview.onLoadMoreComplete(false);
			}
	    }
	}

}

/*
 * Shows the results of searching existing threads by the name typed on the previous screen, and
 * lets the user go on to create a shop with the same data. onCreate reads five extras from the
 * starting intent and wires the back and create buttons. Only when the network is available does
 * it run GetSearchResult on a background thread. That task fills mapList with one map per result
 * row, and onPostExecute either hands the list to CreateShopThreeAdapter or shows the no-data
 * view. onResume closes the screen whenever the application reports the create-shop state.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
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

public class CreateShopThreeActivity extends Activity {
	private Button create_shop_three_back;
	private TextView create_shop_three_title; 
	private TextView create_shop_three_create;
	private TextView create_shop_three_nodata;
	private ListView create_shop_three_listview;
	private MyApplication myApplication;
	/**
	 * Form token, post time, search text, forum id and fromnofid arrive as intent extras and are
	 * passed on unchanged to CreateShopFourActivity; initAttr replaces these empty defaults with
	 * whatever the intent holds.
	 */
	private String formhash;
	private String posttime;
	private String searchText;
	private String fid;
	private String fromnofid;
	private JSONParser jp;
    private CommonUtil commonUtil;
    /**
     * Rows are written by the background task and read by the adapter after onPostExecute; each
     * map has the keys image, intro, special and tid.
     */
    private List<Map<String,Object>> mapList;
	
    public CreateShopThreeActivity(){
		super();
		formhash = "";
		posttime = "";
		searchText = "";
		fid = "";
		fromnofid = "";
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		mapList = new ArrayList<Map<String,Object>>();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_shop_three);
        // Slides this screen in from the right; the back paths play the reverse animation.
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
        myApplication  = (MyApplication)this.getApplication(); 
        initAttr();
    }
	
	private void initAttr() {
		formhash = getIntent().getStringExtra("formhash");
		posttime = getIntent().getStringExtra("posttime");
		searchText = getIntent().getStringExtra("searchText");
		fid = getIntent().getStringExtra("fid");
		fromnofid = getIntent().getStringExtra("fromnofid");
		
		create_shop_three_back = (Button)findViewById(R.id.create_shop_three_back);
		create_shop_three_title = (TextView)findViewById(R.id.create_shop_three_title);
		create_shop_three_create = (TextView)findViewById(R.id.create_shop_three_create);
		create_shop_three_nodata = (TextView)findViewById(R.id.create_shop_three_nodata);
		create_shop_three_listview = (ListView)findViewById(R.id.create_shop_three_listview);
		// The query the user typed doubles as the screen title.
		create_shop_three_title.setText(searchText);
		
		/**
		 * 返回上一个界面
		 */
		create_shop_three_back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				CreateShopThreeActivity.this.finish();
				// Called after finish so that closing uses the reverse slide.
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		/**
		 * 跳转到创建店铺界面
		 */
		create_shop_three_create.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(CreateShopThreeActivity.this, CreateShopFourActivity.class);
				intent.putExtra("formhash", formhash);
				intent.putExtra("posttime", posttime);
				intent.putExtra("searchText", searchText);
				intent.putExtra("fid", fid);
				intent.putExtra("fromnofid", fromnofid);
				startActivity(intent);
			}
		});
		
		// Without network no request is made, so neither the list nor the no-data view changes
		// visibility from the layout's defaults.
		if (commonUtil.isNetworkAvailable()) {
			//通过ASYNCTASK获取并初始化
			GetSearchResult getSearchResult = new GetSearchResult();
			getSearchResult.execute();
	    }
	}
    
    class GetSearchResult extends AsyncTask<String, String, String> {
        
  	  protected String doInBackground(String... args) {

  	       // Building Parameters
  	       List<NameValuePair> params = new ArrayList<NameValuePair>();
  	       // The query text is URL-encoded, but the city id and formhash are appended as they are;
  	       // the request is sent as POST with an empty parameter list.
  	       JSONObject json = jp.makeHttpRequest("http://lifeapp.example/search.php?mod=threadname" +
  	       		"&srchtxt=" + Uri.encode(searchText) +
  	       		"&cityid=" + myApplication.getCityid() +
  	       		"&formhash=" + formhash + "&searchsubmit=true&androidflag=1", "POST", params);
  	    
  	       try {
  	    	   // A missing data object or list throws JSONException and the task returns "error";
  	    	   // rows added before the failure stay in mapList.
  	    	   JSONObject jsonData = json.getJSONObject("data");
  	    	   JSONArray list = jsonData.getJSONArray("list");
  	    	   for(int i = 0; i < list.length(); i++){
  	    		   JSONObject row = list.getJSONObject(i);
  	    		   Map<String,Object> map = new HashMap<String,Object>();
  	    		   // The image field holds a relative path, so the site base is prefixed to give a
  	    		   // full URL for the image loader.
  	    		   map.put("image", "http://lifeapp.example/" + row.get("image"));
  	    		   map.put("intro", row.get("subject"));
  	    		   map.put("special", row.get("special"));
  	    		   map.put("tid", row.get("tid"));
  	    		   mapList.add(map);
  	    	   }
  	       } catch (JSONException e) {
  	           e.printStackTrace();
  	           return "error";
  	       }

  	       // null means success; onPostExecute treats any non-null result as a failure.
  	       return null;
  	    }
  	    
  	    
  	    @Override
  	    protected void onPostExecute(String result) {
  	    	super.onPostExecute(result);
  	    	// The failure toast does not stop the code below, so partial rows are still shown and
  	    	// an empty list falls through to the no-data view.
  	    	if (result != null) {
  	    		ToastUtil.show(CreateShopThreeActivity.this, "搜索失败");
  	    	}
  	    	if(mapList.size() > 0){
  	    		create_shop_three_nodata.setVisibility(View.GONE);
  	    		create_shop_three_listview.setVisibility(View.VISIBLE);
  	    		// A new adapter is built over the shared mapList each time a search completes.
  	    		CreateShopThreeAdapter createShopThreeAdapter = new CreateShopThreeAdapter(CreateShopThreeActivity.this,mapList);
  	    		create_shop_three_listview.setAdapter(createShopThreeAdapter);
  	    	} else {
  	    		create_shop_three_nodata.setVisibility(View.VISIBLE);
  	    		create_shop_three_listview.setVisibility(View.GONE);
  	    	}
  	    }
  }
	
    /**
     * 返回
     */
    public void onBackPressed()
    {
      super.onBackPressed();
      overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
    }
    
    @Override
	protected void onResume(){
		super.onResume();
		// The flag lives on the application object, so a value set elsewhere in the flow closes
		// this screen as soon as it returns to the foreground.
		if(myApplication.isCreateShopState()){
			finish();
		}
	}
}

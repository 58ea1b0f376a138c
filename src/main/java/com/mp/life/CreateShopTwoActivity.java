/*
 * First step of the shop search: the user types a name and either searches for existing threads or
 * goes straight to creating a shop. On start, when the network is available, GetHiddenData runs on
 * a background thread and fetches formhash, posttime and fromnofid for the forum given by the fid
 * extra. The loading flag is raised before that task starts and cleared in onPostExecute. Both
 * buttons refuse to move on while it is set, so the next screen receives the fetched values. Each
 * button passes the same five extras, to CreateShopThreeActivity or CreateShopFourActivity.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateShopTwoActivity extends Activity {
	private Button create_shop_two_back;
	private Button create_shop_two_see;
	private Button create_shop_two_create;
	private EditText create_shop_two_edit;
	private MyApplication myApplication;
	private String fid;
	private JSONParser jp;
    private CommonUtil commonUtil;
    /**
     * These are written on the background thread and read on the UI thread by the click handlers,
     * hence volatile.
     */
    private volatile String formhash;
    private volatile String posttime;
    private volatile String fromnofid;
    /**
     * True only between starting GetHiddenData and its onPostExecute; when the network is
     * unavailable it stays false and the buttons pass on the empty defaults.
     */
    private boolean loading = false;
	
    public CreateShopTwoActivity(){
		super();
		fid = "";
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		formhash = "";
		posttime = "";
		fromnofid = "";
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_shop_two);
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
        myApplication  = (MyApplication)this.getApplication(); 
        initAttr();
    }
	
	private void initAttr() {
		fid = getIntent().getStringExtra("fid");
		
		if (commonUtil.isNetworkAvailable()) {
			//通过ASYNCTASK获取并初始化
			loading = true;
			GetHiddenData getHiddenData = new GetHiddenData();
			getHiddenData.execute();
	    }
		
		create_shop_two_back = (Button)findViewById(R.id.create_shop_two_back);
		create_shop_two_see = (Button)findViewById(R.id.create_shop_two_see);
		create_shop_two_create = (Button)findViewById(R.id.create_shop_two_create);
		create_shop_two_edit = (EditText)findViewById(R.id.create_shop_two_edit);
		
		
		/**
		 * 点击输入框时显示光标
		 */
		create_shop_two_edit.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				create_shop_two_edit.setCursorVisible(true);
			}
		});
		
		/**
		 * 返回上一个界面
		 */
		create_shop_two_back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				CreateShopTwoActivity.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		/**
		 * 跳转到搜索结果界面
		 */
		create_shop_two_see.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Input of only whitespace counts as empty, but the untrimmed text is what gets
				// passed on as searchText.
				if(!create_shop_two_edit.getText().toString().trim().equals("")){
					// Checked after the empty-text check, so an empty field gets the enter-a-name
					// toast even while loading.
					if(loading){
						ToastUtil.show(CreateShopTwoActivity.this, "数据加载中，请稍后");
						return;
					}
					Intent intent = new Intent(CreateShopTwoActivity.this, CreateShopThreeActivity.class);
					intent.putExtra("formhash", formhash);
					intent.putExtra("posttime", posttime);
					intent.putExtra("searchText", create_shop_two_edit.getText().toString());
					intent.putExtra("fid", fid);
					intent.putExtra("fromnofid", fromnofid);
					startActivity(intent);
				} else {
					ToastUtil.show(CreateShopTwoActivity.this, "请输入名称");
				}
			}
		});
		
		/**
		 * 跳转到创建店铺界面
		 */
		create_shop_two_create.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if(!create_shop_two_edit.getText().toString().trim().equals("")){
					if(loading){
						ToastUtil.show(CreateShopTwoActivity.this, "数据加载中，请稍后");
						return;
					}
					Intent intent = new Intent(CreateShopTwoActivity.this, CreateShopFourActivity.class);
					intent.putExtra("formhash", formhash);
					intent.putExtra("posttime", posttime);
					intent.putExtra("searchText", create_shop_two_edit.getText().toString());
					intent.putExtra("fid", fid);
					intent.putExtra("fromnofid", fromnofid);
					startActivity(intent);
				} else {
					ToastUtil.show(CreateShopTwoActivity.this, "请输入名称");
				}
			}
		});
	}
	
	
	class GetHiddenData extends AsyncTask<String, String, String> {
        
  	  protected String doInBackground(String... args) {

  	       // Building Parameters
  	       List<NameValuePair> params = new ArrayList<NameValuePair>();
  	       // GET request; fid is appended as received, so a missing extra appears in the URL as
  	       // the text null.
  	       JSONObject json = jp.makeHttpRequest("http://lifeapp.example/forum.php?mod=post&action=newthread&fid=" + fid + "&androidflag=1", "GET", params);
  	    
  	       try {
  	    	 // A missing key throws JSONException and the task returns "error"; posttime may
  	    	 // already have changed by then, but formhash is assigned only after all three reads
  	    	 // have succeeded.
  	    	 JSONObject jsonData = json.getJSONObject("data");
  	    	 String hash = jsonData.getString("formhash");
  	    	 posttime = jsonData.getString("posttime");
  	    	 fromnofid = jsonData.getString("fromnofid");
  	    	 formhash = hash;
  	       } catch (JSONException e) {
  	           e.printStackTrace();
  	           return "error";
  	       }

  	       return null;
  	    }

  	  protected void onPostExecute(String result) {
  	       // Cleared on success and failure alike, so after a failed fetch the buttons proceed
  	       // with whatever values the fields hold.
  	       loading = false;
  	       if (result != null) {
  	           ToastUtil.show(CreateShopTwoActivity.this, "获取数据失败");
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
		// As in CreateShopThreeActivity, this screen closes on return when the application reports
		// the create-shop state.
		if(myApplication.isCreateShopState()){
			finish();
		}
	}
}

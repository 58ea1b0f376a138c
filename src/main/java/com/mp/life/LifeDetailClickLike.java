/*
 * Toggles the like state of a forum post in the background and mirrors the outcome in the UI and
 * in two shared list adapters. doInBackground reads the tag on ShowView ("0" for not yet liked) to
 * choose a like or unlike request, sends it with the post id and formhash, and returns the
 * "result" string from the reply's "data" object. onPostExecute runs on the UI thread and acts
 * only on "1": it flips the tag, moves the count by one, changes the label, and, unless position
 * is -1, stores the new state in the matching row of each static adapter instance that exists. The
 * tag is read in both phases, so both decisions agree only if nothing changes it in between.
 */
package com.mp.life;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.mp.life.event.MainEventDetailAdapter;
import com.mp.map.ToastUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeDetailClickLike extends AsyncTask<String,String,String>{
	private Context context;
	private View ShowView;
	private TextView LikeCount;
	private TextView LikeText;
	private JSONParser jp;
	private String formhash;
	/**
	 * Row index into the mList of both adapters; -1 skips the adapter update and leaves only the
	 * passed-in views changed.
	 */
	private int position;
	public LifeDetailClickLike(Context context,String formhash,int position,View ShowView,TextView LikeCount,TextView LikeText) {
		super();
		this.context = context;
		this.ShowView = ShowView;
		this.LikeCount = LikeCount;
		this.LikeText = LikeText;
		jp = new JSONParser(context);
		this.formhash = formhash;
		this.position = position;
	}
	@Override
	protected String doInBackground(String... pids) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String url = "";
		// Any tag other than "0" counts as liked and sends the unlike request.
		if(ShowView.getTag().toString().equals("0")){//未赞-->赞
			url = "https://community.example/forum.php?mod=postlikecp&op=like&pid=" + pids[0] + "&formhash="+formhash+"&androidflag=1";
		}
		else{//已赞-->未赞
			url = "https://community.example/forum.php?mod=postlikecp&op=unlike&pid=" + pids[0] + "&formhash="+formhash+"&androidflag=1";
		}
		
		JSONObject json = jp.makeHttpRequest(url, "GET", params);
		// Stays empty when "data" or "result" is missing, and onPostExecute then treats it as a
		// failure and changes no view.
		String result = "";
		try {
			result = json.getJSONObject("data").getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if (result.equals("1")) {
			if (ShowView.getTag().toString().equals("0")) {
				ToastUtil.show(context, "已赞");
				ShowView.setTag("1");
				// The count text must hold a plain integer; "12" becomes "13" on like and "11" on
				// unlike.
				LikeCount.setText(Integer
						.parseInt(LikeCount.getText()
								.toString()) + 1 + "");
				LikeText.setText("已赞");
			} else {
				ToastUtil.show(context, "已取消赞");
				ShowView.setTag("0");
				LikeCount.setText(Integer
						.parseInt(LikeCount.getText()
								.toString()) - 1 + "");
				LikeText.setText("赞");
			}
	        /**
	         * 更新数据
	         */
	        if(position!=-1){
		    	if(IndexLifeDetailAdapter.indexLifeDetailAdapter!=null){
		    		IndexLifeDetailAdapter indexLifeDetailAdapter = IndexLifeDetailAdapter.indexLifeDetailAdapter;
		    		// The same map object is updated, removed and reinserted at the same index, so
		    		// position must lie inside this adapter's list.
		    		Map<String,Object> map = indexLifeDetailAdapter.mList.get(position);
		    		map.put("isliked", ShowView.getTag().toString());
		    		map.put("likes", LikeCount.getText().toString());
		    		
		    		indexLifeDetailAdapter.mList.remove(position);
		    		indexLifeDetailAdapter.mList.add(position,map);
		    	    
		    		indexLifeDetailAdapter.notifyDataSetChanged();
		    	}
		    	// Checked independently of the first adapter, so when both static instances are
		    	// set, both get the same row update at the same position.
		    	if(MainEventDetailAdapter.mainEventDetailAdapter!=null){
		    		MainEventDetailAdapter mainEventDetailAdapter = MainEventDetailAdapter.mainEventDetailAdapter;
		    		Map<String,Object> map = mainEventDetailAdapter.mList.get(position);
		    		map.put("isliked", ShowView.getTag().toString());
		    		map.put("likes", LikeCount.getText().toString());
		    		
		    		mainEventDetailAdapter.mList.remove(position);
		    		mainEventDetailAdapter.mList.add(position,map);
		    	    
		    		mainEventDetailAdapter.notifyDataSetChanged();
		    	}
		    }
		}
	}
}

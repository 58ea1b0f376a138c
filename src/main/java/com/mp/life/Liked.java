/*
 * Toggles a thread's membership in the user's collections: it posts formhash, tid and selctids to
 * the collection edit endpoint in the background while a progress dialog shows. A result of "1"
 * sets the icon and MyApplication.clickIscollected from selctids, evicts the listed images from
 * ImageLoader's caches, and, when MyApplication.isList is set, writes the new state into the
 * IndexLifePopup adapters at MyApplication.clickPosition before resetting both click fields to
 * "-1"/-1. When isList is false, clickIscollected stays set so MainNearActivity.onResume can apply
 * it later.
 */
package com.mp.life;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.mp.life.event.MainEventPopup;
import com.mp.maoguo.R;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Liked extends AsyncTask<String, String, String>{
	private JSONParser jp;
	private ProgressDialog dialog;
	private String tid;
	private String formhash;
	private Context context;
	private String iscollected;
	private String iscollectedState = "0";
	private String selctids;
	private ImageView outImage;
	private String name;
	private String url;
	/**
	 * Only stores the arguments; url is a comma-separated list of image URLs whose cache entries
	 * are evicted after success.
	 */
	public Liked(String iscollected, Context context, String tid, String formhash, String selctids, ImageView outImage, String name, String url) {
		this.tid = tid;
		this.formhash = formhash;
		this.context = context;
		this.iscollected = iscollected;
		this.selctids = selctids;
		this.outImage = outImage;
		this.name = name;
		this.url = url;
		jp = new JSONParser(context);
	}
	/**
	 * The dialog created here is dismissed first thing in onPostExecute, so it stays up for
	 * exactly the length of the request.
	 */
	protected void onPreExecute() { 
        super.onPreExecute(); 
        dialog = new ProgressDialog(context); 
        dialog.setMessage("数据保存中..."); 
        dialog.show(); 
    } 
	@Override
	protected String doInBackground(String... args) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formhash", formhash));
		params.add(new BasicNameValuePair("tid", tid));
		params.add(new BasicNameValuePair("selctids", selctids));
		params.add(new BasicNameValuePair("addthread", "1"));
		params.add(new BasicNameValuePair("submitaddthread", "1"));
		// tid goes both in the query string and in the POST body.
		String urlCombine = "http://forum.example/forum.php?mod=collection&action=edit&op=addthreadnew&tid=" + tid + "&androidflag=1";
		JSONObject json = jp.makeHttpRequest(urlCombine, "POST", params);
		String string = "";
		try {
			// The result is read from data.result; on a JSONException the method returns "", which
			// onPostExecute treats as a failure.
			string = json.getJSONObject("data").get("result").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;
	}
	@Override
	protected void onPostExecute(String string) {
		super.onPostExecute(string);
		dialog.dismiss();
		// Only the exact string "1" counts as success; anything else, including "", shows the
		// failure toast and changes no state.
		if(string.equals("1")){
			// An empty selctids picks the first icon and records "0"; any non-empty value picks
			// the second icon and records "1".
			if (selctids.equals("")) {
				outImage.setImageResource(R.drawable.index_life_item_like);
				//判断点击界面
				MyApplication.clickIscollected = "0";
			} else {
				outImage.setImageResource(R.drawable.index_life_item_like1);
				//判断点击界面
				MyApplication.clickIscollected = "1";
			}
			Toast.makeText(context, "操作成功", Toast.LENGTH_SHORT).show();
			//-------清除缓存----------------------------------------
			String[] split = url.split(",");
			for (int i = 0; i < split.length; i++) {
				File file = ImageLoader.getInstance().getDiscCache().get(split[i]);
				file.delete();
				ImageLoader.getInstance().clearMemoryCache();
			}
			//----------------------处理界面---------------------------------
			if (MyApplication.isList) {
				Map<String, Object> map = new HashMap<String, Object>();
				if (IndexLifePopup.adapter != null) {
					map = IndexLifePopup.adapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					IndexLifePopup.adapter.mList.set(MyApplication.clickPosition, map);
					IndexLifePopup.adapter.notifyDataSetChanged();
				}
				if (IndexLifePopup.adapter2 != null) {
					map = IndexLifePopup.adapter2.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					IndexLifePopup.adapter2.mList.set(MyApplication.clickPosition, map);
					IndexLifePopup.adapter2.notifyDataSetChanged();
				}
				if (IndexLifePopup.adapter3 != null) {
					map = IndexLifePopup.adapter3.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					IndexLifePopup.adapter3.mList.set(MyApplication.clickPosition, map);
					IndexLifePopup.adapter3.notifyDataSetChanged();
				} else if (IndexLifePopup.nadapter != null) {
					map = IndexLifePopup.nadapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					IndexLifePopup.nadapter.mList.set(MyApplication.clickPosition, map);
					IndexLifePopup.nadapter.notifyDataSetChanged();
				} else if (IndexLifePopup.madapter != null) {
					map = IndexLifePopup.madapter.mList.get(MyApplication.clickPosition);
					map.put("iscollected", MyApplication.clickIscollected);
					IndexLifePopup.madapter.mList.set(MyApplication.clickPosition, map);
					IndexLifePopup.madapter.notifyDataSetChanged();
				}
				// Resetting to the -1 sentinels keeps MainNearActivity.onResume from applying the
				// same change a second time.
				MyApplication.clickPosition = -1;
				MyApplication.clickIscollected = "-1";
			}
			// Both popup dialogs are closed after any success, whether or not the list branch ran.
			if (MainEventPopup.dialog != null) {
				MainEventPopup.dialog.dismiss();
			}
			if (IndexLifePopup.dialog != null) {
				IndexLifePopup.dialog.dismiss();
			}	
		} else {
			Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
		}
	}
}

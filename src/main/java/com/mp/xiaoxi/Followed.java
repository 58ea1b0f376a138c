/*
 * An AsyncTask that follows or unfollows one tag on the server and updates the button that started
 * it. onPreExecute picks the operation from the button's tag, doInBackground posts it with the
 * form hash, and onPostExecute changes the button's text and tag only when the server answers "1",
 * showing a toast otherwise. The tag is the only state carried from one tap to the next: "0" means
 * follow, and any other value, including none, means unfollow.
 */
package com.mp.xiaoxi;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注或取消关注一个标签。按钮的 tag 为 "0"（未关注）时关注，否则取消关注；
 * 成功后改按钮的文字和 tag。
 */
public class Followed extends AsyncTask<String, String, String> {
	private Context context;
	private TextView followView;
	private String tagid;
	private String formhash;
	private JSONParser jp;
	private String op;

	public Followed(Context context, TextView followView, String tagid, String formhash) {
		this.context = context;
		this.followView = followView;
		this.tagid = tagid;
		this.formhash = formhash;
		jp = new JSONParser(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Read on the UI thread before the request, so op stays fixed for this run.
		if ("0".equals(followView.getTag())) {
			op = "follow";
		} else {
			op = "unfollow";
		}
	}

	/**
	 * 返回服务器的 data.result，没有时为 ""（按失败处理）
	 */
	@Override
	protected String doInBackground(String... args) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The tag id travels both in the POST body and in the query string built below.
		params.add(new BasicNameValuePair("formhash", formhash));
		params.add(new BasicNameValuePair("tagid", tagid));
		String url = "http://app.example/misc.php?mod=tag&op=" + op + "&id=" + tagid + "&androidflag=1";
		JSONObject json = jp.makeHttpRequest(url, "POST", params);
		String result = "";
		try {
			result = json.getJSONObject("data").get("result").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Only the exact string "1" counts as success; the tag set here is what the next tap reads
		// in onPreExecute.
		if (result.equals("1")) {
			if (op.equals("follow")) {
				followView.setText("已关注");
				followView.setTag("1");
			} else {
				followView.setText("+ 关注");
				followView.setTag("0");
			}
		} else {
			Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
		}
	}
}

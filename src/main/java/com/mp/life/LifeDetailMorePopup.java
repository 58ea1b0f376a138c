/*
 * Shows a bottom popup of actions for one forum post. The logged-in user sees delete on their own
 * post and report on anyone else's, with cancel in both cases. Each choice goes through a
 * confirmation dialog, then to background tasks that post to the forum through the shared JSON
 * parser. Deleting takes two requests in order: DeleteFormhash stores a form hash in a field when
 * the delete row is tapped, and Delete sends that field after the user confirms. Reporting passes
 * the chosen reason's text to the Report task through another field.
 */
package com.mp.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.life.event.MainEventDetailAdapter;
import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeDetailMorePopup {
	private Context context;
	private CommonUtil commonUtil;
	private LinearLayout life_detail_more_popup_report;
	private LinearLayout life_detail_more_popup_delete;
	private LinearLayout life_detail_more_popup_cancel;
	private AlertDialog dialog;
	private String authorid = "";
	private String fid = "";
	private String tid = "";
	private String pid = "";
	/**
	 * Written by DeleteFormhash and by Delete, and read by Delete; it stays empty until a response
	 * has supplied a value.
	 */
	private String formhash = "";
	private JSONParser jp;
	/**
	 * Set on the UI thread just before Report is executed, and read by that task on its background
	 * thread.
	 */
	private String report_message = "";
	/**
	 * A value of -1 means there is no list row to remove. After a successful delete, the hosting
	 * activity is finished instead.
	 */
	private int position = -1;
	private String uid = "";
	public LifeDetailMorePopup(Context context,String authorid,String tid,String fid,String pid,int position) {
		this.context = context;
		commonUtil = new CommonUtil(context);
		// Falls back to an empty string when no uid is stored. showPop compares this value with
		// authorid.
		uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		jp = new JSONParser(context);
		this.authorid = authorid;
		this.tid = tid;
		this.fid = fid;
		this.pid = pid;
		this.position = position;
	}
	
	public void showPop(){
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View mView = mLayoutInflater.inflate(R.layout.life_detail_more_popup, null);
		
		// Outside touches close a PopupWindow only when it has a background, which is why an empty
		// BitmapDrawable is set next.
		final PopupWindow pop = new PopupWindow(mView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAtLocation(mView, Gravity.BOTTOM, 0, 0);
		
		life_detail_more_popup_report = (LinearLayout)mView.findViewById(R.id.life_detail_more_popup_report);
		life_detail_more_popup_delete = (LinearLayout)mView.findViewById(R.id.life_detail_more_popup_delete);
		life_detail_more_popup_cancel = (LinearLayout)mView.findViewById(R.id.life_detail_more_popup_cancel);
		// For the user's own post, only delete and cancel remain visible; otherwise only report
		// and cancel. An empty uid equals an empty authorid, so that pair also shows delete.
		if(uid.equals(authorid)){			
			life_detail_more_popup_report.setVisibility(View.GONE);
		}else{
			life_detail_more_popup_delete.setVisibility(View.GONE);
		}
		life_detail_more_popup_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});
		
		life_detail_more_popup_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The form hash request starts when the row is tapped, before the user confirms.
				// Delete sends whatever formhash holds when it runs, which is empty until this
				// task has stored a value.
				if(commonUtil.isNetworkAvailable()){
					new DeleteFormhash().execute();
				}
				// Both confirmations reuse the exit layout and only swap its title and message
				// text.
				LayoutInflater mLayoutInflater = LayoutInflater.from(context);
				View mView = mLayoutInflater.inflate(R.layout.exit, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final AlertDialog dialog = builder.create();
				dialog.setView(mView,0,0,0,0);
				dialog.show();
				TextView exit_title = (TextView)mView.findViewById(R.id.exit_title);
				TextView exit_message = (TextView)mView.findViewById(R.id.exit_message);
				TextView my_list_detail_detele_cancel = (TextView)mView.findViewById(R.id.my_list_detail_detele_cancel);
				TextView my_list_detail_detele_ok = (TextView)mView.findViewById(R.id.my_list_detail_detele_ok);
				exit_title.setText("删除提醒");
				exit_message.setText("确定要进行删除操作吗？");
				my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Without a network connection, nothing is sent and no toast appears, but
						// the dialog still closes.
						if(commonUtil.isNetworkAvailable()){
							new Delete().execute();
						}
						dialog.dismiss();
					}
				});
				// The popup closes at once, while the confirmation dialog stays on screen.
				pop.dismiss();
			}
		});
		
		life_detail_more_popup_report.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    LayoutInflater mLayoutInflater = LayoutInflater.from(context);
				View mView = mLayoutInflater.inflate(R.layout.exit, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final AlertDialog dialog = builder.create();
				dialog.setView(mView,0,0,0,0);
				dialog.show();
				TextView exit_title = (TextView)mView.findViewById(R.id.exit_title);
				TextView exit_message = (TextView)mView.findViewById(R.id.exit_message);
				TextView my_list_detail_detele_cancel = (TextView)mView.findViewById(R.id.my_list_detail_detele_cancel);
				TextView my_list_detail_detele_ok = (TextView)mView.findViewById(R.id.my_list_detail_detele_ok);
				exit_title.setText("举报提醒");
				exit_message.setText("确定要进行举报操作吗？");
				my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						   // The reason picker opens first, and only then does this confirmation
						   // close.
						   ReportDialog();
						   dialog.dismiss();
					}
				});
			}
		});
	}
	/**
	 * Casts context to Activity to get its inflater, so the popup must be built with an Activity
	 * context.
	 */
	private void ReportDialog(){
		LayoutInflater mLayoutInflater = ((Activity)context).getLayoutInflater();
		View mView = mLayoutInflater.inflate(R.layout.report_type, null);
		Builder mAlertDialoBuilder = new AlertDialog.Builder(context);
		final AlertDialog dialog = mAlertDialoBuilder.create();
		dialog.setView(mView,0,0,0,0);
		dialog.show();
		final TextView report_guanggao = (TextView)mView.findViewById(R.id.report_guanggao);
		final TextView report_diaoyu = (TextView)mView.findViewById(R.id.report_diaoyu);
		final TextView report_feibang = (TextView)mView.findViewById(R.id.report_feibang);
		final TextView report_baoli = (TextView)mView.findViewById(R.id.report_baoli);
		TextView report_cancle = (TextView)mView.findViewById(R.id.report_cancle);
		
		report_guanggao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The visible label of the tapped reason becomes the report message. The other
				// three reasons repeat this step with their own labels.
				report_message = report_guanggao.getText().toString();
				if(commonUtil.isNetworkAvailable()){
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		
		report_diaoyu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				report_message = report_diaoyu.getText().toString();
				if(commonUtil.isNetworkAvailable()){
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		report_feibang.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				report_message = report_feibang.getText().toString();
				if(commonUtil.isNetworkAvailable()){
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		
		report_baoli.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				report_message = report_baoli.getText().toString();
				if(commonUtil.isNetworkAvailable()){
					new Report().execute();
				}
				dialog.dismiss();
			}
		});
		
		report_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Reports the post identified by pid in forum fid, sending the reason held in report_message.
	 */
	class Report extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("reportsubmit", "true"));
			params.add(new BasicNameValuePair("rtype", "post"));
			params.add(new BasicNameValuePair("rid", pid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("message", report_message));
			String url = "http://forum-site.example/misc.php?mod=reportapp&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			JSONObject data = json.optJSONObject("data");
			// Success needs a data object whose success value reads as "1". For example,
			// {"data":{"success":"1"}} gives "ok", while {"data":{"success":0}} gives "0" and so
			// null, which triggers the failure toast.
			return data != null && "1".equals(data.optString("success")) ? "ok" : null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result == null){
				ToastUtil.show(context, "举报失败");
				return;
			}
			ToastUtil.show(context, "举报成功");
		}
	}
	
	// Fetches the formhash that the delete request has to send back.
	class DeleteFormhash extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The ids travel in the query string, and the POST body is an empty parameter list.
			String url = "http://forum-site.example/forum.php?mod=post&action=edit&fid="+fid+"&tid="+tid+"&pid="+pid+"&androidflag=1";
			JSONObject object = jp.makeHttpRequest(url, "POST", params);
			// If the data object or its formhash key is missing, the exception is only printed and
			// formhash keeps its earlier value. This task has no onPostExecute, so the user sees
			// nothing either way.
			try {
				JSONObject data = object.getJSONObject("data");
				formhash = data.getString("formhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Deletes post pid in thread tid, using the form hash from DeleteFormhash, and updates the UI
	 * on success.
	 */
	class Delete extends AsyncTask<String, String, String> {									
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("pid", pid));
			params.add(new BasicNameValuePair("delete", "1"));
			String url = "http://forum-site.example/forum.php?mod=post&action=edit&editsubmit=1&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			try {
				// A top-level formhash in the response replaces the stored one. When it is absent,
				// the exception is printed and the success check below still runs.
				formhash = json.getString("formhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Unlike Report, success is read at the top level of the response, not inside a data
			// object.
			return "1".equals(json.optString("success")) ? "ok" : null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result == null){
				ToastUtil.show(context, "删除失败");
				return;
			}
			ToastUtil.show(context, "删除成功");
			// With a list position, the row is removed from each adapter whose static instance is
			// non-null, from both when both exist. For example, position 3 removes the fourth item
			// from each list. Without a position, the activity is finished instead.
			if(position != -1){
				if(IndexLifeDetailAdapter.indexLifeDetailAdapter != null){
					IndexLifeDetailAdapter lifeAdapter = IndexLifeDetailAdapter.indexLifeDetailAdapter;
					lifeAdapter.mList.remove(position);
					lifeAdapter.notifyDataSetChanged();
				}
				if(MainEventDetailAdapter.mainEventDetailAdapter != null){
					MainEventDetailAdapter eventAdapter = MainEventDetailAdapter.mainEventDetailAdapter;
					eventAdapter.mList.remove(position);
					eventAdapter.notifyDataSetChanged();
				}
			}else{
				((Activity)context).finish();
			}
		}
	}
}

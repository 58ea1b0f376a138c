/*
 * Shows a drop-down action menu for a forum post and runs the delete and report requests behind
 * it. A `shopPop` overload builds the popup under an anchor view. It shows owner or non-owner
 * actions by comparing the author id with the `uid` stored in the "userinfo" preferences. Deleting
 * takes two requests: `GetDeleteData` stores a fresh `formhash` in the shared field, then
 * `DoDeleteSubmit` sends it with `tid` and finishes the host activity on success. Reporting writes
 * the chosen reason into `report_message` before `Report` posts it. The context is cast to
 * `Activity` throughout, so it must be one.
 */
package com.mp.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.maoguo.SharePopup;
import com.mp.maoguo.creategl.GonglueEditActivity;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailRightTopMenuPop {
	private Context context;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private PopupWindow pop;
	/**
	 * Post identity and share text given by the caller; `formhash` is overwritten by
	 * `GetDeleteData` and `report_message` is filled by the report dialog before each `Report`
	 * task reads it.
	 */
	private String tid="", subject="",message="", formhash="",pid="",fid="",report_message = "";

	public DetailRightTopMenuPop(Context context,String tid,String subject,
			String message,String formhash,String pid,String fid) {
		this.context = context;
		this.jp = new JSONParser(context);
		this.commonUtil = new CommonUtil(context);
		this.tid = tid;
		this.pid = pid;
		this.fid = fid;
		this.subject = subject;
		this.message = message;
		this.formhash = formhash;
	}
	/**
	 * Two-action variant: the owner gets share and delete, anyone else gets share and report; the
	 * edit entry keeps whatever visibility the layout gives it.
	 */
	public void shopPop(String youid, final View sadd) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.detail_right_top_menu, null);
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		// The popup is half the screen width and wraps its height; the background drawable plus
		// outside-touchable and focusable let a tap outside or Back dismiss it.
		pop = new PopupWindow(view, width / 2,
				LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// The x offset shifts the popup left by a quarter screen; on a 1080 px wide display it is
		// 540 px wide and starts 270 px left of the anchor's left edge.
		pop.showAsDropDown(sadd, -width / 4, 0);

		TextView detail_right_top_menu_share = (TextView) view.findViewById(R.id.detail_right_top_menu_share);
		TextView detail_right_top_menu_delete = (TextView) view.findViewById(R.id.detail_right_top_menu_delete);
		TextView detail_right_top_menu_jubao = (TextView) view.findViewById(R.id.detail_right_top_menu_jubao);
		//判断是否删 除
		String uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid",
				"");
		// The owner sees delete instead of report; for everyone else delete is hidden and report
		// stays, so exactly one of the two is offered.
		if(youid.equals(uid)){
			detail_right_top_menu_jubao.setVisibility(View.GONE);
		}else{
			detail_right_top_menu_delete.setVisibility(View.GONE);
		}
		//分享
		detail_right_top_menu_share.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The share link is built only from `tid`; subject and message supply the share
				// text and the anchor is reused to position the share popup.
				String detail_url = "http://forum.example/forum.php?mod=viewthread&tid=" + tid;
				new SharePopup(context, subject, message, MyApplication.Yurl,
						detail_url, sadd);
				pop.dismiss();
			}
			
		});
		
		//删除
		detail_right_top_menu_delete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDeleteDialog();
				pop.dismiss();
			}
			
		});
	
		//举报
		detail_right_top_menu_jubao.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ReportDialog();
				pop.dismiss();
			}
			
		});
	}

	/**
	 * Owner-aware variant that also offers editing; the `pid` parameter shadows the field, so the
	 * edit intent carries this argument while `Report` still sends the constructor's `pid`.
	 */
	public void shopPop(String youid, final View sadd,final String pid) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.detail_right_top_menu, null);
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		pop = new PopupWindow(view, width / 2,
				LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(sadd, -width / 4, 0);

		TextView detail_right_top_menu_share = (TextView) view.findViewById(R.id.detail_right_top_menu_share);
		TextView detail_right_top_menu_delete = (TextView) view.findViewById(R.id.detail_right_top_menu_delete);
		TextView detail_right_top_menu_edit = (TextView) view.findViewById(R.id.detail_right_top_menu_edit);
		TextView detail_right_top_menu_jubao = (TextView) view.findViewById(R.id.detail_right_top_menu_jubao);
		//判断是否删 除
		String uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid",
				"");
		// Unlike the other overload, visibility is set explicitly both ways: the owner gets edit
		// and delete, others get only share and report.
		if(youid.equals(uid)){
			detail_right_top_menu_edit.setVisibility(View.VISIBLE);
			detail_right_top_menu_jubao.setVisibility(View.GONE);
		}else{
			detail_right_top_menu_edit.setVisibility(View.GONE);
			detail_right_top_menu_delete.setVisibility(View.GONE);
		}
		//分享
		detail_right_top_menu_share.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String detail_url = "http://forum.example/forum.php?mod=viewthread&tid=" + tid;
				new SharePopup(context, subject, message, MyApplication.Yurl,
						detail_url, sadd);
				pop.dismiss();
			}
			
		});
		
		//编辑
		detail_right_top_menu_edit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, GonglueEditActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("pid", pid);
				((Activity)context).startActivityForResult(intent, 521);
				pop.dismiss();
			}
			
		});
				
		//删除
		detail_right_top_menu_delete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showDeleteDialog();
				pop.dismiss();
			}
			
		});
	
		//举报
		detail_right_top_menu_jubao.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ReportDialog();
				pop.dismiss();
			}
			
		});
	}
	/**
	 * Starts the `formhash` fetch as soon as the confirmation dialog opens, so the token is
	 * normally back before the user taps OK and `DoDeleteSubmit` reads it from the field.
	 */
	public void showDeleteDialog() {
		if (commonUtil.isNetworkAvailable()) {
			new GetDeleteData().execute();
		}

		View dialog = LayoutInflater.from(context).inflate(R.layout.exit, null);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final AlertDialog ad = b.create();
		// Zero spacing makes the inflated layout fill the dialog; the text views are looked up
		// only after `show()`.
		ad.setView(dialog, 0, 0, 0, 0);
		ad.show();
		TextView exit_title = (TextView) dialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) dialog
				.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) dialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) dialog
				.findViewById(R.id.my_list_detail_detele_ok);

		exit_title.setText("妈妈地图");
		exit_message.setText("确定要删除此去处？");

		my_list_detail_detele_cancel
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ad.dismiss();
					}
				});

		my_list_detail_detele_ok
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// With no network the dialog still closes but no delete request is sent
						// and no toast appears.
						if (commonUtil.isNetworkAvailable()) {
							new DoDeleteSubmit().execute();
						}
						ad.dismiss();
					}
				});
	}

	/**
	 * Each of the four reason entries copies its own label text into `report_message` and then
	 * starts `Report`; cancel only closes the dialog.
	 */
	private void ReportDialog() {
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.report_type, null);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final AlertDialog ad = b.create();
		ad.setView(view, 0, 0, 0, 0);
		ad.show();

		final TextView report_guanggao = (TextView) view.findViewById(R.id.report_guanggao);
		final TextView report_diaoyu = (TextView) view.findViewById(R.id.report_diaoyu);
		final TextView report_feibang = (TextView) view.findViewById(R.id.report_feibang);
		final TextView report_baoli = (TextView) view.findViewById(R.id.report_baoli);
		TextView report_cancle = (TextView) view.findViewById(R.id.report_cancle);
		report_guanggao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field must be set before `execute()`, because the background task reads it
				// when it builds the POST body.
				report_message = report_guanggao.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				ad.dismiss();
			}
		});
		report_diaoyu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				report_message = report_diaoyu.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				ad.dismiss();
			}
		});
		report_feibang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				report_message = report_feibang.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				ad.dismiss();
			}
		});
		report_baoli.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				report_message = report_baoli.getText().toString();
				if (commonUtil.isNetworkAvailable()) {
					new Report().execute();
				}
				ad.dismiss();
			}
		});
		report_cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});

	}

	class GetDeleteData extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// GET with no parameters; if the response lacks `formhash`, the JSONException is
			// logged and the field keeps its previous value, initially the constructor's.
			String url = "http://forum.example/forum.php?mod=threaddeletecp&op=delete&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			try {
				formhash = json.getString("formhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	class DoDeleteSubmit extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params2) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("submitdelete", "1"));
			// `tid` and the fetched `formhash` go in the query string, and `submitdelete` is sent
			// both there and in the POST body.
			String url = "http://forum.example/forum.php?mod=threaddeletecp&op=delete&tid="
					+ tid
					+ "&formhash="
					+ formhash
					+ "&androidflag=1&submitdelete=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String success = "";
			// `success` stays "" when the response has no `data.success`, which `onPostExecute`
			// treats as failure.
			try {
				JSONObject data = json.getJSONObject("data");
				success = data.getString("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return success;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the string "1" counts as success; the host activity is then finished because
			// the post it showed no longer exists.
			if (result.equals("1")) {
				ToastUtil.show(context, "删除成功！");
				((Activity) context).finish();
			} else {
				// 失败
				ToastUtil.show(context, "删除失败！");
			}
		}

	}

	// 举报
		class Report extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... params2) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The reported post id goes out as `rid` with `rtype` "post", together with the
				// forum id and the reason label as `message`.
				params.add(new BasicNameValuePair("reportsubmit", "true"));
				params.add(new BasicNameValuePair("rtype", "post"));
				params.add(new BasicNameValuePair("rid", pid));
				params.add(new BasicNameValuePair("fid", fid));
				params.add(new BasicNameValuePair("message", report_message));
				String url = "http://forum.example/misc.php?mod=reportapp&androidflag=1";
				JSONObject json = jp.makeHttpRequest(url, "POST", params);
				String success = "";
				try {
					// A null response is guarded here, so a failed request yields "" and the
					// failure toast instead of an exception.
					if (json != null) {
						JSONObject data = json.getJSONObject("data");
						success = data.getString("success");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return success;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Comparing from the literal keeps a null result on the failure branch.
				if ("1".equals(result)) {
					ToastUtil.show(context, "举报成功");
				} else {
					ToastUtil.show(context, "举报失败");
				}
			}

		}
}

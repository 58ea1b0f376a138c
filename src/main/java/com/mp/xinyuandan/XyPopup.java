/*
 * Builds the more popup for a wish list's detail screen and runs the delete, share and rename
 * actions against the collection edit endpoint. DetailRightPop stores ctid and shows the popup;
 * the delete and edit entries are hidden unless XyDetailActivity.type is "0". Delete goes through
 * a confirm dialog to DeteleXy, which closes the activity when the result is "1". Edit opens the
 * name dialog and starts GetEditData together. GetEditData refreshes formhash, desc, special and
 * privatedata and fills in the current title. DoEdit then posts those values back with the new
 * title and renames the detail heading on success.
 */
package com.mp.xinyuandan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.maoguo.SharePopup;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class XyPopup{

	private Context context;
	private Activity activity;
	private JSONParser jp;
	private CommonUtil commonUtil;

	/**
	 * Starts with the value from the detail screen; GetEditData replaces it before DoEdit posts
	 * it.
	 */
	private String formhash;
	private AlertDialog dialog;
	private EditText create_list_edit;

	private String ctid = "";
	private String desc = "";
	private String special = "";
	private String privatedata = "";
	
	/**
	 * Static so that DoEdit can close the most recently shown popup after a successful edit.
	 */
	public static PopupWindow pop;

	/**
	 * activity is needed for display metrics and the edit dialog, and context for inflating views,
	 * toasts and the helper objects.
	 */
	public XyPopup(Context context, Activity activity, String formhash) {
		this.context = context;
		this.formhash = formhash;
		this.activity = activity;
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/*
	 * 详细界面右上角的POP
	 */
	public void DetailRightPop(String ctid,View sadd) {
		// Stored so that all three tasks build their URLs from this list id.
		this.ctid = ctid;
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View view = mLayoutInflater.inflate(R.layout.xy_detail_right_pop, null);

		DisplayMetrics metric = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）

		// The popup is half the screen width and is shifted left by a quarter width under the
		// anchor. For example, a 1080 px screen gives a 540 px popup offset 270 px to the left.
		pop = new PopupWindow(view, width / 2, ViewGroup.LayoutParams.WRAP_CONTENT,false);
		// A background, outside-touchable and focusable together let a touch outside or the back
		// key close the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(sadd, (-width/4), 0);

		TextView xy_detail_right_pop_delete = (TextView) view.findViewById(R.id.xy_detail_right_pop_delete);
		TextView xy_detail_right_pop_share = (TextView) view.findViewById(R.id.xy_detail_right_pop_share);
		TextView xy_detail_right_pop_edit = (TextView) view.findViewById(R.id.xy_detail_right_pop_edit);
        
		// type comes from the detail screen's last fetch, so these entries appear only for the
		// user's own list.
		if(!XyDetailActivity.type.equals("0")){
			xy_detail_right_pop_delete.setVisibility(View.GONE);
			xy_detail_right_pop_edit.setVisibility(View.GONE);
		}
		
		xy_detail_right_pop_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		
		xy_detail_right_pop_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing always uses fixed title, text, image and link values, anchored at the
				// same view as the popup.
				new SharePopup(context,"妈妈地图" ,"和100万名妈妈一起探索生活好去处" ,"http://avatar-host.example/ucenter/data/avatar/000/03/87/07_avatar_middle.jpg" ,"http://app-site.example"  ,sadd);
			}
		});
		
		xy_detail_right_pop_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is created before the fetch starts, so create_list_edit exists when
				// GetEditData puts the loaded title into it.
				if(commonUtil.isNetworkAvailable() == true){
				   showCreateDialog();
				   new GetEditData().execute();
				}
			}
		});
	}
	
	
	/*
	 * 删除的提示dialog
	 */
	public void showDeleteDialog(){
		// Reuses the exit dialog layout and replaces its title and message with the delete
		// warning.
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit,null);
		AlertDialog.Builder builder =  new AlertDialog.Builder(context);  //先得到构造器
		final AlertDialog dialog = builder.create();

		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		
		TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
		
		//修改exit dialog
		exit_title.setText("删除提示");
		exit_message.setText("删除心愿单将删除本心愿单内所有收藏的条目，您确定要删除么？");
		
		my_list_detail_detele_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		my_list_detail_detele_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // Without a network, nothing happens and the dialog stays open.
			   if(commonUtil.isNetworkAvailable() == true){
				   new DeteleXy().execute();
				   dialog.dismiss();
			   }
			}
		});
	}
	
	/*
	 *   删除心愿单
	 */
	class DeteleXy extends AsyncTask<String, String, String>{
		/**
		 * Posts formhash and ctid to the remove operation; ctid is also sent in the URL.
		 */
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> dolist_params = new ArrayList<NameValuePair>();
			dolist_params.add(new BasicNameValuePair("formhash",formhash));
			dolist_params.add(new BasicNameValuePair("ctid",ctid));
			String dolistUrl = "http://app-site.example/forum.php?mod=collection&action=edit&op=remove&ctid="+encodeParam(ctid)+"&androidflag=1";
			JSONObject json = jp.makeHttpRequest(dolistUrl, "POST",dolist_params);
			// Stays empty if parsing fails, which makes onPostExecute show the failure toast.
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
			if (result.equals("1")) {
				Toast.makeText(context, "删除成功",Toast.LENGTH_SHORT).show();
				// A deleted list has nothing left to show, so the detail screen is closed.
				activity.finish();
			} else {
				Toast.makeText(context, "删除失败",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	
	/*
	 *   编辑心愿单对话框
	 */
	public void showCreateDialog() {
		View inputDialog = LayoutInflater.from(activity).inflate(R.layout.dialog_create_list,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); // 先得到构造器
		// Kept in a field, together with create_list_edit, so the submit listener and the async
		// tasks can reach them.
		dialog = builder.create();

		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();

		create_list_edit = (EditText) inputDialog.findViewById(R.id.create_list_edit);
        TextView create_list_submit = (TextView) inputDialog.findViewById(R.id.create_list_submit);
        create_list_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A name that is blank after trimming is rejected with a toast; otherwise the
				// untrimmed text is submitted.
				if(create_list_edit.getText().toString().trim().equals("")){
					Toast.makeText(context, "请输入心愿单名称",Toast.LENGTH_SHORT).show();
				}else{
					new DoEdit().execute(create_list_edit.getText().toString());
					dialog.dismiss();
				}
			}
		});
	}
	
	/*
	 * 获取心愿单的数据
	 */
	class GetEditData extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> dolist_params = new ArrayList<NameValuePair>();
			String dolistUrl = "http://app-site.example/forum.php?mod=collection&action=edit&op=edit&ctid="
					+ encodeParam(ctid) + "&androidflag=1";
			JSONObject json = jp.makeHttpRequest(dolistUrl, "GET",dolist_params);
			
			// Stays empty if parsing fails, which clears the name field. Fields read before the
			// failing key keep their new values.
			String title = "";
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				desc = data.getString("desc");
				special = data.getString("special");
				privatedata = data.getString("private");
				title = data.getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return title;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			create_list_edit.setText(result);
		}	
	}
	
   /*
	*   提交修改
	*/
	class DoEdit extends AsyncTask<String, String, String>{
		/**
		 * Kept in a field so that onPostExecute can show the submitted name on the detail screen.
		 */
		private String title = "";
		@Override
		protected String doInBackground(String... params) {
			title = params[0];
			List<NameValuePair> dolist_params = new ArrayList<NameValuePair>();
			dolist_params.add(new BasicNameValuePair("formhash",formhash));
			dolist_params.add(new BasicNameValuePair("title",title));
			// desc, special and private come from GetEditData, so they keep their empty defaults
			// until that task has finished.
			dolist_params.add(new BasicNameValuePair("desc",desc));
			dolist_params.add(new BasicNameValuePair("special",special));
			dolist_params.add(new BasicNameValuePair("private",privatedata));
			dolist_params.add(new BasicNameValuePair("submitcollection","1"));
			dolist_params.add(new BasicNameValuePair("collectionsubmit","1"));
			String dolistUrl = "http://app-site.example/forum.php?mod=collection&action=edit&op=edit&ctid="+encodeParam(ctid)+"&androidflag=1";
			JSONObject json = jp.makeHttpRequest(dolistUrl, "POST",dolist_params);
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
				// The static is null once the detail activity's onDestroy has cleared it, so the
				// heading update is skipped in that case.
				if (XyDetailActivity.xy_find_detail_title != null) {
					XyDetailActivity.xy_find_detail_title.setText(title);
				}
			    CommonUtil.hiddenSoftKeyBoard(create_list_edit);
				ToastUtil.show(context, "修改成功");
				// Only a result of "1" closes the popup and confirms; any other result gives no
				// feedback.
				pop.dismiss();
			} 
		}
	}
}

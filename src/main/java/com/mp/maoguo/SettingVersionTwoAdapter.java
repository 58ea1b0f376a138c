/*
 * Adapter for a settings screen that shows wish lists two to a row, plus a tile for creating a new
 * list. getView reads each map's "state", "icon", "name", "ctid" and "otherstate" values to decide
 * which slots of the shared row layout to show. A tap on a list opens a screen chosen by its ctid.
 * A tap on the create tile opens an input dialog, whose submit runs CreateList to POST the title
 * to the forum. The dialog field is shared between showCreateDialog and CreateList, so a dialog
 * must be shown before the task finishes.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.MyGonglueActivity;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.xinyuandan.XyDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingVersionTwoAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Never null after construction, because the constructor swaps a null or empty list for a
	 * fresh ArrayList; every map in it must hold non-null values for the keys getView reads.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	/**
	 * Set by showCreateDialog and dismissed again in CreateList.onPostExecute, so only the most
	 * recently shown dialog is reachable.
	 */
	private AlertDialog dialog;
	private EditText create_list_edit;
	/**
	 * Only ever written, to false, when a row's right slot is left empty.
	 */
	private boolean createStete= true;
	/**
	 * Sent as the formhash field of the create-list POST.
	 */
	private String formhash="";
	/**
	 * Passed as the "uid" extra to the card, created-list and guide screens.
	 */
	private String uid="";
	private JSONParser jp;
	private CommonUtil commonUtil;

	/**
	 * A null or empty mlist yields an empty adapter (getCount 0), not a null list.
	 */
	public SettingVersionTwoAdapter(Context context,
			List<Map<String, Object>> mlist,String fh,String myuid) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);
		uid = myuid;
		formhash = fh;
		if (mlist != null && mlist.size() > 0) {
			mList = mlist;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {

			holder = new ViewHolder();
			// Slot heights are computed once here, when a row view is first created; recycled rows
			// keep them.
			convertView = mInflater
					.inflate(R.layout.setting_version_two_item, null);
			
			//我的发现
			holder.set_version_two_myfind_layout = (RelativeLayout) convertView.findViewById(R.id.set_version_two_myfind_layout);
			holder.set_version_two_myfind_pic=(ImageView) convertView.findViewById(R.id.set_version_two_myfind_pic);
			holder.set_version_two_myfind_text=(TextView) convertView.findViewById(R.id.set_version_two_myfind_text);
			//我的心愿
			holder.set_version_two_myxy_layout=(RelativeLayout) convertView.findViewById(R.id.set_version_two_myxy_layout);
			holder.set_version_two_myxy_pic=(ImageView) convertView.findViewById(R.id.set_version_two_myxy_pic);
			holder.set_version_two_myxy_text=(TextView) convertView.findViewById(R.id.set_version_two_myxy_text);
			holder.set_version_two_myxy_layout2=(RelativeLayout) convertView.findViewById(R.id.set_version_two_myxy_layout2);
			holder.set_version_two_myxy_pic2=(ImageView) convertView.findViewById(R.id.set_version_two_myxy_pic2);
			holder.set_version_two_myxy_text2=(TextView) convertView.findViewById(R.id.set_version_two_myxy_text2);
			//创建心愿单
			holder.set_version_two_mycreate_layout=(RelativeLayout) convertView.findViewById(R.id.set_version_two_mycreate_layout);
						
			holder.set_version_two_myfind_pic_view=convertView.findViewById(R.id.set_version_two_myfind_pic_view);
			holder.set_version_two_myxy_pic_view=convertView.findViewById(R.id.set_version_two_myxy_pic_view);
			holder.set_version_two_myxy_pic2_view=convertView.findViewById(R.id.set_version_two_myxy_pic2_view);
			//设置大小
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			int screenWidth = dm.widthPixels;
			ViewGroup.LayoutParams pm=holder.set_version_two_myfind_pic.getLayoutParams();
			pm.height=screenWidth/2-20;
			ViewGroup.LayoutParams pmview=holder.set_version_two_myfind_pic_view.getLayoutParams();
			pmview.height=screenWidth/2-20;
			
			ViewGroup.LayoutParams pmxy=holder.set_version_two_myxy_pic.getLayoutParams();
			pmxy.height=screenWidth/2-20;
			ViewGroup.LayoutParams pmxyview=holder.set_version_two_myxy_pic_view.getLayoutParams();
			pmxyview.height=screenWidth/2-20;
			ViewGroup.LayoutParams pmxyxy=holder.set_version_two_myxy_pic2.getLayoutParams();
			pmxyxy.height=screenWidth/2-20;
			ViewGroup.LayoutParams pmxyxyview=holder.set_version_two_myxy_pic2_view.getLayoutParams();
			pmxyxyview.height=screenWidth/2-20;
			
			// The create tile gets the full half width as its height, 540 pixels on a 1080-pixel
			// screen, which is 20 more than the pictures.
			ViewGroup.LayoutParams premp=holder.set_version_two_mycreate_layout.getLayoutParams();
			premp.height=screenWidth/2;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows whose state is "2" carry wish lists, and any other state shows at most the create
		// tile. All branches set visibility explicitly because a recycled view keeps whatever the
		// previous row left.
		if (mList.get(position).get("state").toString().equals("2")) {
			holder.set_version_two_myfind_layout.setVisibility(View.GONE);
			holder.set_version_two_mycreate_layout.setVisibility(View.GONE);
			// Each even position draws itself and the next item as a pair, and the odd positions
			// draw nothing.
			if (position % 2 == 0) {
				holder.set_version_two_myxy_layout.setVisibility(View.VISIBLE);
				holder.set_version_two_myxy_layout2.setVisibility(View.VISIBLE);
				
				ImageLoader.getInstance().displayImage(mList.get(position).get("icon").toString(), holder.set_version_two_myxy_pic);
				holder.set_version_two_myxy_text.setText(mList.get(position).get("name").toString());
				
				// A final copy of the holder, so the click listeners can read its title text.
				final ViewHolder holder1=holder;
				
				holder.set_version_two_myxy_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// ctid picks the target screen: "kp" opens the card list, "fx" the created
						// list, and "gl" the guide list. Any other value opens the detail screen
						// for that ctid.
						if(mList.get(position).get("ctid").toString().equals("kp"))
		                {
							Intent intent=new Intent(context,MyCardListActivity.class);
		                	intent.putExtra("uid", uid);
		                	context.startActivity(intent);
		                }
		                else if(mList.get(position).get("ctid").toString().equals("fx"))
		                {
		                	Intent intent=new Intent(context,MyCreateListActivity.class);
		                	intent.putExtra("title", holder1.set_version_two_myfind_text.getText().toString());
		    				intent.putExtra("uid", uid);
		    				context.startActivity(intent);
		                }
		                else if(mList.get(position).get("ctid").toString().equals("gl"))
		                {
		                	Intent intent = new Intent(context,MyGonglueActivity.class);
		        	        intent.putExtra("uid", uid);
		        	        context.startActivity(intent);
		                }
						else
						{
							Intent intent=new Intent(context,XyDetailActivity.class);
							intent.putExtra("ctid", mList.get(position).get("ctid").toString());
							intent.putExtra("detail_title", mList.get(position).get("name").toString());
							// The "from" extra is decided by the otherstate of the item at index
							// 1, whatever row was tapped.
							if(mList.get(1).get("otherstate").toString().equals("other"))
							{
								intent.putExtra("from", "other");
							}
							context.startActivity(intent);
						}
						
					}
				});
				
				// Index of the item drawn in this row's right-hand slot.
				final int second=position+1;
				// The right slot is filled only when second is below size-1. For example, with six
				// items, position 2 gives second 3, which is less than 5, so it is drawn. Position
				// 4 gives second 5, which fails the test, so the else branch runs.
				if(second<mList.size()-1)
				{
					ImageLoader.getInstance().displayImage(mList.get(second).get("icon").toString(), holder.set_version_two_myxy_pic2);
					holder.set_version_two_myxy_text2.setText(mList.get(second).get("name").toString());
					holder.set_version_two_myxy_layout2.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(mList.get(second).get("ctid").toString().equals("kp"))
			                {
								Intent intent=new Intent(context,MyCardListActivity.class);
			                	intent.putExtra("uid", uid);
			                	context.startActivity(intent);
			                }
			                else if(mList.get(second).get("ctid").toString().equals("fx"))
			                {
			                	Intent intent=new Intent(context,MyCreateListActivity.class);
			                	intent.putExtra("title", holder1.set_version_two_myfind_text.getText().toString());
			                	intent.putExtra("uid", uid);
			                	context.startActivity(intent);
			                }
			                else if(mList.get(second).get("ctid").toString().equals("gl"))
			                {
			                	Intent intent = new Intent(context,MyGonglueActivity.class);
			        	        intent.putExtra("uid", uid);
			        	        context.startActivity(intent);
			                }
							else
							{
								Intent intent=new Intent(context,XyDetailActivity.class);
								intent.putExtra("ctid", mList.get(second).get("ctid").toString());
								intent.putExtra("detail_title", mList.get(second).get("name").toString());
								if(mList.get(1).get("otherstate").toString().equals("other"))
								{
									intent.putExtra("from", "other");
								}
								context.startActivity(intent);
							}
						}
					});
				}
				else
				{
					holder.set_version_two_myxy_layout2.setVisibility(View.GONE);
					// When the right slot stays empty, the create tile takes its place, unless the
					// item at second is marked "other", which hides it.
					if(mList.get(second).get("otherstate").toString().equals("other"))
					{
						holder.set_version_two_mycreate_layout.setVisibility(View.GONE);
					}
					else
					{
						holder.set_version_two_mycreate_layout.setVisibility(View.VISIBLE);	
					}
					this.createStete=false;
				}
			} else {
				holder.set_version_two_myxy_layout.setVisibility(View.GONE);
				holder.set_version_two_myxy_layout2.setVisibility(View.GONE);
			}
		} else {
			// Non-list rows hide all list slots and can only show the create tile.
			holder.set_version_two_myfind_layout.setVisibility(View.GONE);
			holder.set_version_two_myxy_layout.setVisibility(View.GONE);
			holder.set_version_two_myxy_layout2.setVisibility(View.GONE);
			// Only even positions may show the tile, and then only when otherstate is not "other".
			if(position % 2 == 0)
			{
				if(mList.get(position).get("otherstate").toString().equals("other"))
				{
					holder.set_version_two_mycreate_layout.setVisibility(View.GONE);
				}
				else
				{
					holder.set_version_two_mycreate_layout.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				holder.set_version_two_mycreate_layout.setVisibility(View.GONE);
			}
		}
		// A new listener is set on every bind, so it replaces the one a recycled view carried.
		holder.set_version_two_mycreate_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCreateDialog();
				// The activity's flag is set as soon as the dialog opens, before any list is
				// created.
				SettingVersionTwoActivity.addXyState=true;
			}
		});
		
		return convertView;
	}

	public final class ViewHolder {
		
		public RelativeLayout set_version_two_myfind_layout;
		public ImageView set_version_two_myfind_pic;
		public TextView set_version_two_myfind_text;
		public RelativeLayout set_version_two_myxy_layout;
		public ImageView set_version_two_myxy_pic;
		public TextView set_version_two_myxy_text;
		public RelativeLayout set_version_two_myxy_layout2;
		public ImageView set_version_two_myxy_pic2;
		public TextView set_version_two_myxy_text2;
		public RelativeLayout set_version_two_mycreate_layout;
		public View set_version_two_myfind_pic_view;
		public View set_version_two_myxy_pic_view;
		public View set_version_two_myxy_pic2_view;
	}
	
	/**
	 * Builds a fresh dialog each call and stores it in the shared dialog field, which CreateList
	 * later dismisses.
	 */
	public  void showCreateDialog() {
		View inputDialog = LayoutInflater.from(context).inflate(R.layout.dialog_create_list, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		dialog = builder.create();
		// Zero spacing places the inflated layout flush with the dialog edges.
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		create_list_edit = (EditText)inputDialog.findViewById(R.id.create_list_edit);
		TextView create_list_submit = (TextView)inputDialog.findViewById(R.id.create_list_submit);
		create_list_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A blank or whitespace-only title shows a toast and leaves the dialog open, so no
				// request is sent.
				if(create_list_edit.getText().toString().trim().equals(""))
				{
					Toast.makeText(context, "请输入心愿单名称", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The title is read from the edit field here and handed to the task, before
					// this dialog is dismissed.
					new CreateList().execute(create_list_edit.getText().toString());
					dialog.dismiss();
				}
			}
		});

	}
	
	/**
	 * Runs the create-list POST off the main thread. doInBackground returns data.result, and
	 * onPostExecute reports it on the UI thread.
	 */
	class CreateList extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... args) {
			// The first five parameters form the form post: formhash, the typed title (args[0]),
			// and fixed values "14" for special and "1" for both submit flags.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("title", args[0]));
			params.add(new BasicNameValuePair("special", "14"));
			params.add(new BasicNameValuePair("collectionsubmit", "1"));
			params.add(new BasicNameValuePair("submitcollection", "1"));
			String url = "https://forum.example/forum.php?mod=collection&action=edit&op=add&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = "";
			// When the JSON lacks data or result, the JSONException is caught and result stays "",
			// which onPostExecute treats as failure.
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
			// Only the string "1" counts as success. On success the activity flag is set again and
			// a success toast is shown, and any other value shows the failure toast.
			if(result.equals("1"))
			{
				dialog.dismiss();
				Toast.makeText(context, "创建成功！", Toast.LENGTH_SHORT).show();
				SettingVersionTwoActivity.addXyState=true;
			}
			else
			{
				Toast.makeText(context, "创建失败！", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}

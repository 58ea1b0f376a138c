/*
 * Binds community entries, which are maps with subject, distance and tid, to list rows and handles
 * a tap on a row. A tap starts a background POST that selects that community using the stored
 * formhash, opens the detail screen with the same tid and finishes the hosting activity. The
 * context must be an Activity, because the tap handler casts it to call finish.
 */
package com.mp.xiaoxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyCommunityAdapter extends BaseAdapter  {

	private Context context;
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private String formhash = "";

	public MyCommunityAdapter(Context context, List<Map<String, Object>> pList, String formhash) 
	{
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.jp = new JSONParser(context);
		this.commonUtil = new CommonUtil(context);
		this.formhash = formhash;
		// A null or empty list is replaced by a new empty list, so getCount returns zero instead
		// of failing.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
		}
	}  

	public int getCount() 
	{
		return this.mList.size();
	}

	public Object getItem(int position) 
	{
		return this.mList.get(position);
	}

	/**
	 * The position serves as the id, so ids are not stable across lists.
	 */
	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		// Rows are inflated once and then reused. The holder kept in the tag avoids calling
		// findViewById again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.mInflater.inflate(R.layout.my_community_list_item, null);
			holder.my_community_item_name = ((TextView)convertView.findViewById(R.id.my_community_item_name));
			holder.my_community_item_distance = ((TextView)convertView.findViewById(R.id.my_community_item_distance));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.my_community_item_name.setText(mList.get(position).get("subject").toString());
		holder.my_community_item_distance.setText(mList.get(position).get("distance").toString());
		
		// A new listener is set on each bind, so a reused row always acts on its current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without network a tap does nothing.
				if(commonUtil.isNetworkAvailable()){
					// The POST is not awaited and its response is ignored, so the detail screen
					// opens at once.
					new SubmitCommunity().execute(mList.get(position).get("tid").toString());
					Intent intent = new Intent(context,MyCommunityDetailActivity.class);
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					context.startActivity(intent);
					((Activity)context).finish();
					((Activity)context).overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
				}
			}
		});
		
		return convertView;
	}
	
	public final class ViewHolder 
	{
		public TextView my_community_item_name;
		public TextView my_community_item_distance;
	}
	
	@SuppressWarnings("deprecation")
	class SubmitCommunity extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... agrs) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("selectmycommunitysubmit", "1"));
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", agrs[0]));
			// tid is sent both in the query string and as a form field next to formhash.
			String url = "http://app.example/misc.php?mod=selectmycommunity&tid="+agrs[0]+"&androidflag=1";
			jp.makeHttpRequest(url,"POST",params);
			return null;
		}
	}

}

/*
 * Feeds a list view with notice rows, each a map whose values are read through toString. The
 * constructor keeps the caller's list only when it has entries and otherwise starts an empty one,
 * so getCount and getItem always have a non-null list. getView reuses inflated rows through a
 * ViewHolder stored as the view tag and fills the text, avatar and new-marker. It then attaches a
 * click handler that picks a detail screen from the row's from_idtype and special values and
 * passes tid and the notice id as extras.
 */
package com.mp.xiaoxi;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.life.CommentDetailActivity;
import com.mp.life.FromMyCardDetailActivity;
import com.mp.life.GonglueDetailActivity;
import com.mp.life.IndexLifeDetailActivity;
import com.mp.life.NearDetailActivity;
import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.R;
import com.mp.utils.CircularImage;
import com.mp.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ClassName:MyNoticeAdapter
 */
public class MyNoticeAdapter extends BaseAdapter {
	//列表数据
	public List<Map<String, Object>> mList;
	/**
	 * Used to inflate rows, for the image loader and for startActivity in the click handler.
	 */
	Context context;
	private LayoutInflater mInflater;
	
	/**
	 * A null or empty pList both give a fresh empty list. A non-empty pList is kept as the same
	 * object, so the caller's later changes to it show after notifyDataSetChanged.
	 */
	public MyNoticeAdapter(Context context, List<Map<String, Object>> pList) {
		this.context=context;
		mInflater = LayoutInflater.from(context);
		if(pList != null && pList.size()>0){
			mList = pList;
		}else{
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
		// The id is just the position, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		// A null convertView means there is no recycled row, so the row is inflated and its child
		// views are looked up once and cached in the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the root's layout_ attributes from the XML are not
			// applied.
			convertView = mInflater.inflate(R.layout.my_notice_list_item, null);
			holder.my_notice_list_item_text = (TextView) convertView
					.findViewById(R.id.my_notice_list_item_text);
			holder.my_notice_list_item_image = (ImageView) convertView
					.findViewById(R.id.my_notice_list_item_image);
			holder.my_notice_list_item_photo = (CircularImage) convertView
					.findViewById(R.id.my_notice_list_item_photo);
			holder.my_notice_list_item_subject = (TextView) convertView
					.findViewById(R.id.my_notice_list_item_subject);
			holder.my_notice_list_item_time = (TextView) convertView
					.findViewById(R.id.my_notice_list_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each key read in this method must be present and non-null, because toString is called on
		// it directly. A "new" value of "0" hides the marker and any other value, such as "1",
		// shows it. Both branches are needed because a recycled row keeps the visibility it had
		// before.
		if(mList.get(position).get("new").toString().equals("0")){
			holder.my_notice_list_item_image.setVisibility(View.GONE);
		}else {
			holder.my_notice_list_item_image.setVisibility(View.VISIBLE);
		}
		// Resetting to the default avatar first keeps a recycled row from showing the previous
		// row's picture while ImageLoader fetches auImage.
		holder.my_notice_list_item_photo.setImageResource(R.drawable.noavatar_small);  
		String auImage = mList.get(position).get("imageUrl").toString();	
		ImageLoader.getInstance(context).addTask( auImage, holder.my_notice_list_item_photo);
		// The author is wrapped in a colored font tag and followed directly by notice_type, and
		// the result is rendered by Html.fromHtml.
		holder.my_notice_list_item_text.setText(Html.fromHtml("<font color=\"#ff9999\">"
				+ mList.get(position).get("author").toString() + "</font>"
					+mList.get(position).get("notice_type").toString()));
		holder.my_notice_list_item_subject.setText(mList.get(position).get("subject").toString());
		holder.my_notice_list_item_time.setText(Html.fromHtml(mList.get(position).get("datelineapp").toString()));
		// A new listener is set on every bind, so a recycled row opens the entry at its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// When from_idtype is "post", the activity is picked by the special value. Any
				// other from_idtype opens CommentDetailActivity instead, which also receives pid
				// and the from_idtype as noticetype.
				if (mList.get(position).get("from_idtype").toString()
							.equals("post")) {
					Intent intent=null;
					if(mList.get(position).get("special").toString().equals("14")){
						intent = new Intent(context, IndexLifeDetailActivity.class);    //生活
					}else if(mList.get(position).get("special").toString().equals("10")){
						intent = new Intent(context, MainEventDetailActivity.class);  //活动
					}else if(mList.get(position).get("special").toString().equals("9")){
						intent = new Intent(context, NearDetailActivity.class);     //附近
					}else if(mList.get(position).get("special").toString().equals("18")){
						intent = new Intent(context, GonglueDetailActivity.class);  //攻略
					}else if(mList.get(position).get("special").toString().equals("17")){
						intent = new Intent(context, FromMyCardDetailActivity.class);  //卡
					}
					// A special value outside the five listed ones leaves intent null, and the
					// click does nothing.
					if (intent == null) return;
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, CommentDetailActivity.class);
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("pid", mList.get(position).get("pid").toString());
					intent.putExtra("noticeid", mList.get(position).get("id").toString());
					intent.putExtra("noticetype", mList.get(position).get("from_idtype").toString());
					// The position extra is passed as the string "-1", not as an int.
					intent.putExtra("position", "-1");
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's child views so that recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView my_notice_list_item_text;
		public TextView my_notice_list_item_subject;
		public TextView my_notice_list_item_time;
		public ImageView my_notice_list_item_image;
		public CircularImage my_notice_list_item_photo;
	}
}

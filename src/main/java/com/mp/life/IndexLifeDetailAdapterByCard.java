/*
 * Binds a flat list of post maps into two-column card rows: each even position draws its own item
 * and the next one side by side, while odd positions hide their card area because their item was
 * already drawn by the row before. A card shows the first thumbnail URL from "strArray_thumb" when
 * the item's "list" is non-empty, otherwise its "author" and HTML "message". Card heights come
 * from the screen width when a row view is first inflated and are kept through ViewHolder reuse.
 * Tapping a card opens CommentDetailActivity with that item's tid, pid and an offset position.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexLifeDetailAdapterByCard extends BaseAdapter{
	/**
	 * Public, and read at click time by the listeners below, so changes made to it after binding
	 * show up in the Intent extras of later taps.
	 */
	public List<Map<String,Object>> mList;
	private LoginUtil lu;
	private LayoutInflater mInflater;
	private String formhash;
	private RelativeLayout index_life_detail_comment_layout;
	private EditText index_life_detail_comment_edit;
	private String uid="";
	private Context context;
	private CommonUtil commonUtil;
	private Activity activity;
	private ImageLoader imageLoader;
	public IndexLifeDetailAdapterByCard(Context context,List<Map<String, Object>> pList,Activity activity,String formhash,RelativeLayout index_life_detail_comment_layout,EditText index_life_detail_comment_edit) {
		mInflater = LayoutInflater.from(context);
		lu=new LoginUtil(context, activity,IndexLifeComment.class);
		this.formhash=formhash;
		this.context=context;
		this.commonUtil=new CommonUtil(context);
		this.activity=activity;
		this.index_life_detail_comment_layout=index_life_detail_comment_layout;
		this.index_life_detail_comment_edit=index_life_detail_comment_edit;
		imageLoader = ImageLoader.getInstance(context);	
		// A null or empty argument is replaced with a new empty list, so getCount returns 0
		// instead of dereferencing null.
		if(pList!=null&&pList.size()>0){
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();	
			convertView = mInflater.inflate(R.layout.index_life_gridview_detail, null);
			holder.index_life_gridview_outView= convertView.findViewById(R.id.index_life_gridview_outView);
			holder.index_life_gridView_outLayout=(LinearLayout)convertView.findViewById(R.id.index_life_gridView_outLayout);
			
			holder.index_life_gridView_image=(ImageView)convertView.findViewById(R.id.index_life_gridView_image);
			holder.index_life_gridView_layout=(LinearLayout)convertView.findViewById(R.id.index_life_gridView_layout);
			holder.index_life_gridView_title=(TextView)convertView.findViewById(R.id.index_life_gridView_title);
			holder.index_life_gridView_message=(TextView)convertView.findViewById(R.id.index_life_gridView_message);
			holder.index_life_gridview_nullview= convertView.findViewById(R.id.index_life_gridview_nullview);
			
			holder.index_life_gridView_onelayout=(RelativeLayout)convertView.findViewById(R.id.index_life_gridView_onelayout);
			holder.index_life_gridView_twolayout=(RelativeLayout)convertView.findViewById(R.id.index_life_gridView_twolayout);
			
			holder.index_life_gridView_image2=(ImageView)convertView.findViewById(R.id.index_life_gridView_image2);
			holder.index_life_gridView_layout2=(LinearLayout)convertView.findViewById(R.id.index_life_gridView_layout2);
			holder.index_life_gridView_title2=(TextView)convertView.findViewById(R.id.index_life_gridView_title2);
			holder.index_life_gridView_message2=(TextView)convertView.findViewById(R.id.index_life_gridView_message2);					
			
			// Card sizes come from the screen width, with context cast to Activity, so the adapter
			// must be built with an Activity context. On a 1080px-wide screen each image is 520px
			// tall (1080/2-20) and each text block 540px (1080/2). These params are set only when
			// a row is inflated, so a recycled row keeps the sizes computed then.
			DisplayMetrics metric= new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric); 
			int width = metric.widthPixels;
			ViewGroup.LayoutParams params1 = holder.index_life_gridView_image.getLayoutParams();
			params1.height= width/2-20;
			ViewGroup.LayoutParams params2 = holder.index_life_gridView_layout.getLayoutParams();	
			params2.height= width/2;
			ViewGroup.LayoutParams params3 = holder.index_life_gridView_image2.getLayoutParams();
			params3.height= width/2-20;
			ViewGroup.LayoutParams params4 = holder.index_life_gridView_layout2.getLayoutParams();	
			params4.height= width/2;
			
			// The holder is stored as the tag so the else branch can skip the findViewById lookups
			// when the ListView hands back a recycled row.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only even positions render: position p draws items p and p+1. With 5 items, rows 0, 2
		// and 4 show cards and rows 1 and 3 show none.
		if(position%2==0){
			holder.index_life_gridView_outLayout.setVisibility(View.VISIBLE);
			holder.index_life_gridview_outView.setVisibility(View.GONE);
			//文字列表判断
			List<Map<String,Object>> maps= (List<Map<String, Object>>) mList.get(position).get("list");
			if(maps.size()>0){
				//图片列表
				holder.index_life_gridView_image.setVisibility(View.VISIBLE);
				holder.index_life_gridView_layout.setVisibility(View.GONE);
				// Only the part before the first comma of "strArray_thumb" is shown, e.g.
				// "a.jpg,b.jpg" displays a.jpg.
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage( mList.get(position).get("strArray_thumb").toString().split(",")[0], holder.index_life_gridView_image);
			}else{
				//文字列表
				holder.index_life_gridView_image.setVisibility(View.GONE);
				holder.index_life_gridView_layout.setVisibility(View.VISIBLE);
				holder.index_life_gridView_title.setText(mList.get(position).get("author").toString());
				holder.index_life_gridView_message.setText(Html.fromHtml(mList.get(position).get("message").toString()));
			}
			//第一个固定
			//第二个下移
			if(position+1<mList.size()){
				//显示
				holder.index_life_gridView_twolayout.setVisibility(View.VISIBLE);
				List<Map<String,Object>> maps2= (List<Map<String, Object>>) mList.get(position+1).get("list");
				//文字列表判断
				if(maps2.size()>0){
					//图片列表
					holder.index_life_gridView_image2.setVisibility(View.VISIBLE);
					holder.index_life_gridView_layout2.setVisibility(View.GONE);
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage( mList.get(position+1).get("strArray_thumb").toString().split(",")[0], holder.index_life_gridView_image2);
				}else{
					//文字列表
					holder.index_life_gridView_image2.setVisibility(View.GONE);
					holder.index_life_gridView_layout2.setVisibility(View.VISIBLE);
					holder.index_life_gridView_title2.setText(mList.get(position+1).get("author").toString());
					holder.index_life_gridView_message2.setText(Html.fromHtml(mList.get(position+1).get("message").toString()));
				}					
			}else{
				//消失
				holder.index_life_gridView_twolayout.setVisibility(View.GONE);
				holder.index_life_gridview_outView.setVisibility(View.VISIBLE);
			}
			// nullview appears only on the final row of an odd-length list, the row whose second
			// slot is empty. With 5 items that is position 4; with an even count it is always
			// hidden.
			if(mList.size()%2!=0){
				if(position==mList.size()-1){
					holder.index_life_gridview_nullview.setVisibility(View.VISIBLE);
				}else{
					holder.index_life_gridview_nullview.setVisibility(View.GONE);
				}
			}else{
				holder.index_life_gridview_nullview.setVisibility(View.GONE);
			}
			// Listeners are reassigned on every bind so a recycled row opens the item it now
			// shows. The "position" extra is the list index plus 2, so item 0 sends "2" and item 3
			// sends "5".
			holder.index_life_gridView_onelayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i=new Intent(context,CommentDetailActivity.class);
					i.putExtra("tid", mList.get(position).get("tid").toString());
					i.putExtra("pid", mList.get(position).get("pid").toString());
					i.putExtra("position",(position+2)+"");
					context.startActivity(i);
				}});
			// second is captured for the right-hand card. Its listener is attached even when that
			// card is GONE, but a GONE view receives no taps, so it only fires while item p+1
			// exists.
			final int second=position+1;
			holder.index_life_gridView_twolayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i=new Intent(context,CommentDetailActivity.class);
					i.putExtra("tid", mList.get(second).get("tid").toString());
					i.putExtra("pid", mList.get(second).get("pid").toString());
					i.putExtra("position",(second+2)+"");
					context.startActivity(i);
				}});			
		}else{
			// Odd rows still come back as recycled views, but their card area is hidden because
			// these items were drawn by the previous even row.
			holder.index_life_gridView_outLayout.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Caches one row's views: unsuffixed fields for the left card, fields ending in 2 for the
	 * right card, plus outView and nullview, whose visibility getView toggles per row.
	 */
	public final class ViewHolder {	
		public View index_life_gridview_outView;
		public LinearLayout index_life_gridView_outLayout;
		public ImageView index_life_gridView_image,index_life_gridView_image2;
		public LinearLayout index_life_gridView_layout,index_life_gridView_layout2;
		public TextView index_life_gridView_title,index_life_gridView_message;
		public TextView index_life_gridView_title2,index_life_gridView_message2;
		public RelativeLayout index_life_gridView_onelayout,index_life_gridView_twolayout;
		public View index_life_gridview_nullview;
	}
}

/*
 * Adapter for a list of collections in which a tap changes, straight away, whether the post is in
 * that collection. Each row shows a name, a count, an icon loaded from its URL and a heart drawn
 * from iscollected. A tap starts a Liked task with "0" for a row shown as not liked and "1" for a
 * row shown as liked, carrying the row's ctid, name and icon together with the tid, formhash and
 * outImage given to the constructor.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.maoguo.R;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexLifePopupAdapter extends BaseAdapter{
	private String uid = "";
	private LayoutInflater mInflater;
	List<Map<String, Object>> mList;
	private Context context;
	private LoginUtil lu;
	private ImageLoader imageLoader;
	private String formhash;
	private String tid;
	private ImageView outImage;
	
	public IndexLifePopupAdapter(Context c, List<Map<String, Object>> pList,Activity activity,String formhash,String tid,ImageView outImage){
		this.formhash = formhash;
		this.context = c;
		this.tid = tid;
		this.outImage = outImage;
		mInflater = LayoutInflater.from(context);
		lu = new LoginUtil(context,activity,null);
		imageLoader = ImageLoader.getInstance(context);
		// A null or empty list gives the adapter its own empty list, so getCount returns 0.
		if(pList != null && pList.size() > 0){
			mList = pList;
		}else{
			mList = new ArrayList<Map<String, Object>>();
		}
	}
	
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
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_popup_item, null);
			holder.index_life_popup_item_layout = (LinearLayout) convertView.findViewById(R.id.index_life_popup_item_layout);
			holder.index_life_popup_item_text = (TextView) convertView.findViewById(R.id.index_life_popup_item_text);
			holder.index_life_popup_item_image = (ImageView) convertView.findViewById(R.id.index_life_popup_item_image);
			holder.index_life_popup_item_pic = (ImageView) convertView.findViewById(R.id.index_life_popup_item_pic);
			holder.index_life_popup_item_count = (TextView) convertView.findViewById(R.id.index_life_popup_item_count);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.index_life_popup_item_text.setText(mList.get(position).get("name").toString());
		holder.index_life_popup_item_count.setText(mList.get(position).get("threadnum").toString());
		// Sets the placeholder first so that a reused row does not show the previous row's picture
		// while the new image loads.
		holder.index_life_popup_item_pic.setImageResource(R.drawable.empty_photo);
		// Loads through the library's shared ImageLoader instance, not through the imageLoader
		// field.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mList.get(position).get("icon").toString(), holder.index_life_popup_item_pic);
		// Any iscollected value other than "0" is drawn as liked.
		if(mList.get(position).get("iscollected").toString().equals("0")){
			holder.index_life_popup_item_image.setImageResource(R.drawable.index_life_item_like);
			holder.index_life_popup_item_image.setTag("0");
		}else{
			holder.index_life_popup_item_image.setImageResource(R.drawable.index_life_item_like1);
			holder.index_life_popup_item_image.setTag("1");
		}
		// The handler leaves the tag and the row's map unchanged, so the heart changes only when
		// the row is drawn again from new data.
		holder.index_life_popup_item_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's single id, with no trailing comma, unlike the joined ids sent by the
				// popup's save button.
				String ctid = mList.get(position).get("ctid").toString();
				if(holder.index_life_popup_item_image.getTag().toString().equals("0")){
					//没有热度，点赞
					new Liked("0",context,IndexLifePopupAdapter.this.tid,IndexLifePopupAdapter.this.formhash,ctid,IndexLifePopupAdapter.this.outImage,mList.get(position).get("name").toString(),mList.get(position).get("icon").toString()).execute();
				}else{
					//有热度
					new Liked("1",context,IndexLifePopupAdapter.this.tid,IndexLifePopupAdapter.this.formhash,ctid,IndexLifePopupAdapter.this.outImage,mList.get(position).get("name").toString(),mList.get(position).get("icon").toString()).execute();
				}
			}
		});
		return convertView;
	}
	public final class ViewHolder{
		public LinearLayout index_life_popup_item_layout;
		public TextView index_life_popup_item_text,index_life_popup_item_count;
		public ImageView index_life_popup_item_image,index_life_popup_item_pic;
	}
}

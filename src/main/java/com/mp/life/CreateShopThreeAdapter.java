/*
 * Binds search-result rows to list items that show a remote image and a line of text. Each row is
 * a map with image, intro, special and tid. getView reuses recycled rows through a ViewHolder kept
 * in the view tag and loads the image with the shared ImageLoader. It also installs a click
 * listener that picks a detail screen from the row's special value and passes that screen the
 * row's tid.
 */
package com.mp.life;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.life.event.MainEventDetailActivity;
import com.mp.maoguo.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateShopThreeAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    public List<Map<String,Object>> mList;
    private Context context;
    public CreateShopThreeAdapter(Context context,List<Map<String,Object>> list){
    	this.mInflater=LayoutInflater.from(context);
    	this.context = context;
    	// A null or empty list is replaced by a private empty list, so later additions to the
    	// caller's empty list never reach this adapter; a non-empty list is kept by reference.
    	if (list!=null&&list.size()>0) {
			this.mList = list;
		}else{
			this.mList=new ArrayList<Map<String,Object>>();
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
		// Rows have no stable id, so the position serves as one.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder = null;
		if (convertView==null) {
    		holder=new ViewHolder(); 	
    		// The item is inflated with a null parent, so the ListView supplies no layout
    		// parameters for the item's root.
    		convertView = mInflater.inflate(R.layout.create_shop_three_item, null);
    		holder.create_shop_three_item_image = (ImageView)convertView.findViewById(R.id.create_shop_three_item_image);
    		holder.create_shop_three_item_text = (TextView)convertView.findViewById(R.id.create_shop_three_item_text);
    		convertView.setTag(holder);
    	}else {
    		holder = (ViewHolder)convertView.getTag();
    	}
		ImageLoader.getInstance().displayImage(mList.get(position).get("image").toString(), holder.create_shop_three_item_image);
		holder.create_shop_three_item_text.setText(mList.get(position).get("intro").toString());
		// A fresh listener is set on every bind because a recycled row would otherwise keep the
		// listener of the row it showed before.
		convertView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = null;
				// special is compared as a string, so its toString must match exactly; for example
				// "14" opens IndexLifeDetailActivity.
				if(mList.get(position).get("special").toString().equals("14")){ //查看商家
					intent = new Intent(context, IndexLifeDetailActivity.class);
				} else if(mList.get(position).get("special").toString().equals("10")){ //查看活动
					intent = new Intent(context, MainEventDetailActivity.class);
				} else if(mList.get(position).get("special").toString().equals("9")){ //查看周边
					intent = new Intent(context, NearDetailActivity.class);
				} else if(mList.get(position).get("special").toString().equals("18")){ //查看攻略
					intent = new Intent(context, GonglueDetailActivity.class);
				} else if(mList.get(position).get("special").toString().equals("17")){ //查看名片
					intent = new Intent(context, FromMyCardDetailActivity.class);
				}
				// Any other special value leaves intent null, and the click does nothing.
				if(intent == null){
					return;
				}
				intent.putExtra("tid", mList.get(position).get("tid").toString());
				context.startActivity(intent);
			}
		});
    	return convertView;
	}
	
	public final class ViewHolder{
		public ImageView create_shop_three_item_image;
		public TextView create_shop_three_item_text;
	}
}

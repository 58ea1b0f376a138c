/*
 * Renders each row map as an index_life_list_item view with an avatar, photo, name, intro,
 * address, distance and collect icon. getView reuses row views through ViewHolder. It loads the
 * avatar through the app's ImageLoader and the photo through Universal Image Loader. Tapping the
 * collect icon sends users with no stored uid to LoginActivity and otherwise opens an
 * IndexLifePopup. Tapping the row stores its photo position and image URL in MyApplication and
 * opens NearDetailActivity. Both taps record the row index in MyApplication.clickPosition for a
 * later onResume to use.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.R;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NearAdapter extends BaseAdapter {
   
	private Context context;
	private Activity activity;
	/**
	 * Public so that callers can replace it, append to it or change rows; getCount and getView
	 * read it directly.
	 */
	public List<Map<String,Object>> mList;	//mList数组
    private LayoutInflater mInflater;
    private LoginUtil lu;//登录
    private String formhash;
    private String uid = ""; //用户id
    private IndexLifePopup indexPopup; //弹出层
    private ImageLoader imageLoader;
    
    //构造函数
    public NearAdapter(Context context, List<Map<String,Object>> pList,Activity activity,String formhash){
    	mInflater = LayoutInflater.from(context);
    	this.activity = activity;
        lu = new LoginUtil(context,activity,null);
        this.formhash = formhash;
        this.context = context;
        	  
        imageLoader = ImageLoader.getInstance(context);

        // A null or empty pList is replaced by a new list, so mList is never null, but an empty
        // pList is not the same list the caller holds.
        if(pList != null && pList.size() > 0){
           this.mList = pList;
        } else{
           this.mList = new ArrayList<Map<String, Object>>();
        }
    }
    
    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The row index doubles as the item id, so ids shift when rows are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    //创建viewHolder
    public final class ViewHolder{
    	public ImageView index_life_list_item_imageView;  //美食图片
    	public ImageView index_life_list_item_like; //美食喜欢
    	public CircularImage index_life_list_item_photo; //用户头像
    	public TextView index_life_list_item_shop_name; //美食店名
    	public TextView index_life_list_item_shop_desc; //美食描述
    	public TextView index_life_list_item_shop_addr; //店的地址
    	public TextView index_life_list_item_shop_mark; //距离或者是其他标示
    }
  
    @SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row view is inflated only when no recycled view is offered. Its child views are then
        // looked up once and cached in a ViewHolder stored as the view's tag.
        if (convertView == null) {
        	holder = new ViewHolder();
        	
            convertView = mInflater.inflate(R.layout.index_life_list_item, null);
            holder.index_life_list_item_imageView=(ImageView) convertView.findViewById(R.id.index_life_list_item_imageView);
            holder.index_life_list_item_like=(ImageView) convertView.findViewById(R.id.index_life_list_item_like);
            holder.index_life_list_item_photo=(CircularImage) convertView.findViewById(R.id.index_life_list_item_photo);
            holder.index_life_list_item_shop_name=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_name);
            holder.index_life_list_item_shop_addr=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_addr);
            holder.index_life_list_item_shop_desc=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_desc);
            holder.index_life_list_item_shop_mark=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_mark);
            convertView.setTag(holder);
        }else{
        	holder = (ViewHolder)convertView.getTag();
        }
        
        //头像
        holder.index_life_list_item_photo.setImageResource(R.drawable.noavatar_small); 
        imageLoader.addTask(mList.get(position).get("authorImage").toString(), holder.index_life_list_item_photo);
        
        //美食图片
        holder.index_life_list_item_imageView.setImageResource(R.drawable.empty_photo); //默认的图片
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mList.get(position).get("image").toString(), 
        		holder.index_life_list_item_imageView, new CommonUtil.AnimateFirstDisplayListener());
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        ViewGroup.LayoutParams ll = holder.index_life_list_item_imageView.getLayoutParams();
		// The photo height is 70% of the screen width in integer pixels, so a screen 1080 pixels
		// wide gives 756.
		ll.height = width*7/10;
        
		//美食名字
        holder.index_life_list_item_shop_name.setText(Html.fromHtml(mList.get(position).get("subject").toString()));  
        //美食介绍
        holder.index_life_list_item_shop_desc.setText(mList.get(position).get("intro").toString()); 
        //美食地址
        holder.index_life_list_item_shop_addr.setText(mList.get(position).get("address").toString()); 
        
        //美食距离
        if(mList.get(position).get("distance").toString().equals("0m")){
        	holder.index_life_list_item_shop_mark.setVisibility(View.GONE);
        }else{
        	holder.index_life_list_item_shop_mark.setVisibility(View.VISIBLE);
        	holder.index_life_list_item_shop_mark.setText(mList.get(position).get("distance").toString()); 
        }
        
        // An iscollected of "0" shows the plain icon and any other value shows the filled one. The
        // icon's tag mirrors this as "0" or "1".
        if(mList.get(position).get("iscollected").toString().equals("0")){
        	holder.index_life_list_item_like.setImageResource(R.drawable.index_life_item_like);
        	holder.index_life_list_item_like.setTag("0");
        }else{
        	holder.index_life_list_item_like.setImageResource(R.drawable.index_life_item_like1);
        	holder.index_life_list_item_like.setTag("1");
        }
        
       
        
        // A final copy so that the click listeners below can reach this row's views.
        final ViewHolder v = holder;
        
        //美食喜欢
        holder.index_life_list_item_like.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// The stored uid is read from the userinfo preferences at click time, not when the
				// row is built.
				SharedPreferences settings = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				uid = settings.getString("uid", "");
				if(uid.equals("")){
					//未登陆
					Intent intent = new Intent(context,LoginActivity.class);
					context.startActivity(intent);
				}else{
					// Stored in the shared field that an onResume such as MyGonglueActivity's
					// reads to update this row's iscollected.
					MyApplication.clickPosition = position;
					
					String tid = mList.get(position).get("tid").toString();
					// A new popup is built on each tap and given this adapter, the row's tid and
					// the like icon.
					indexPopup = new IndexLifePopup(NearAdapter.this,context,formhash);
					indexPopup.addXinYuanPop(activity, v.index_life_list_item_like, tid,v.index_life_list_item_like);
				}
			}
		});
        
     
        //列表项点击事件，用于跳转到详细页面
        convertView.setOnClickListener(new View.OnClickListener(){
        	@SuppressWarnings("static-access")
			@Override
			public void onClick(View arg0) {
        		int[] location = new int[2];   
        		v.index_life_list_item_imageView.getLocationOnScreen(location);
        		int y = location[1]; //y位置
        		
        		// The photo's on-screen top minus 150 is stored, so a top at y 400 stores 250. The
        		// image URL is stored alongside it before the detail screen opens.
        		MyApplication.Y = y-150;
        		MyApplication.Yurl = mList.get(position).get("image").toString();
        		
        		MyApplication.clickPosition = position;
        		String tid = mList.get(position).get("tid").toString();
        		// The detail screen receives only the tid and is started from activity rather than
        		// context.
        		Intent intent = new Intent(context,NearDetailActivity.class);
        		intent.putExtra("tid", tid);		//点击的tid
        		activity.startActivity(intent);
        	}
        });
        
        return convertView;
    }
    
}

/*
 * Binds a list of event posts to rows and turns taps on a row into navigation. Each post is a map
 * of string keys to values, and getView reads these keys: authorImage, authorid, author, image,
 * subject, intro, address, distance, iscollected and tid. A tap on the avatar opens a settings
 * screen, a tap on the like icon either goes to login or opens a MainEventPopup, and a tap on the
 * row opens MainEventDetailActivity. Before leaving, the like and row handlers write the tapped
 * position, and the row handler also writes a screen offset and the image URL, into static
 * MyApplication fields.
 */
package com.mp.life.event;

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
import com.mp.maoguo.SettingVersionTwoActivity;
import com.mp.maoguo.SettingVersionTwoOtherActivity;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.LoginUtil;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainEventAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private Activity activity;
	/**
	 * Never null after construction: a null or empty list is replaced by a new empty list.
	 * Otherwise the caller's list object itself is kept, so later changes the caller makes to it
	 * show up here after notifyDataSetChanged. The field is public and the popup is handed this
	 * adapter.
	 */
	public List<Map<String, Object>> mList;
	private MainEventPopup indexPopup;
	private Context context;
	private LoginUtil lu;
	/**
	 * Reread from the "userinfo" preferences on every like tap; an empty value is treated as
	 * logged out.
	 */
	private String uid="";
	private String formhash;
	
	public MainEventAdapter(Context context,List<Map<String, Object>> pList,Activity activity,String formhash) {
		this.mInflater = LayoutInflater.from(context);
		this.activity=activity;
		this.lu=new LoginUtil(context,activity,null);
		this.formhash=formhash;
		this.context=context;
		imageLoader =ImageLoader.getInstance(context);   //调用图片加载方法
		if(pList!=null&&pList.size()>0){
			mList=pList;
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
		// The id is simply the row index, so ids are not stable if rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the child views are looked
		// up only once per inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_life_list_item, null); // 进行页面的实例化
			holder.index_life_list_item_imageView=(ImageView) convertView.findViewById(R.id.index_life_list_item_imageView);
			holder.index_life_list_item_like=(ImageView) convertView.findViewById(R.id.index_life_list_item_like);
			holder.index_life_list_item_photo=(CircularImage) convertView.findViewById(R.id.index_life_list_item_photo);
			holder.index_life_list_item_shop_name=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_name);
			holder.index_life_list_item_shop_addr=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_addr);
			holder.index_life_list_item_shop_desc=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_desc);
			holder.index_life_list_item_shop_mark=(TextView) convertView.findViewById(R.id.index_life_list_item_shop_mark);
			convertView.setTag(holder);// 设置tag
			
		} else {
			holder = (ViewHolder) convertView.getTag();// 获得tag
		}
		// The placeholder is set before the asynchronous load so that a recycled row does not keep
		// showing the previous post's avatar while loading.
		holder.index_life_list_item_photo.setImageResource(R.drawable.noavatar_small);
		// Each key read with toString in this method must map to a non-null value, or binding
		// throws a NullPointerException.
		imageLoader.addTask(mList.get(position).get("authorImage").toString(), holder.index_life_list_item_photo);
		
		holder.index_life_list_item_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				SharedPreferences preferences = context.getSharedPreferences("userinfo",
						Context.MODE_PRIVATE);
				String uida=preferences.getString("uid", "");
				// If nobody is logged in, uida is "", so any non-empty authorid leads to the
				// other-user screen with the uid and username extras. Only a match opens the own
				// settings screen, which gets no extras.
				if(mList.get(position).get("authorid").toString().equals(uida)){
					intent=new Intent(context,SettingVersionTwoActivity.class);
				}else{
					intent=new Intent(context, SettingVersionTwoOtherActivity.class);
					intent.putExtra("uid", mList.get(position).get("authorid").toString());
					intent.putExtra("username", mList.get(position).get("author").toString());
				}
				
				activity.startActivity(intent);
			}
		});
		
		holder.index_life_list_item_imageView.setImageResource(R.drawable.empty_photo);
    	com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mList.get(position).get("image").toString(), 
    			holder.index_life_list_item_imageView, new CommonUtil.AnimateFirstDisplayListener());
    	
		DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 屏幕宽度（像素）
        ViewGroup.LayoutParams linearParams = holder.index_life_list_item_imageView.getLayoutParams(); //取图片控件当前的布局参数
        // The image height is 70% of the screen width in integer pixels, for example 1080 * 7 / 10
        // = 756.
        linearParams.height = width*7/10;
		holder.index_life_list_item_shop_name.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		holder.index_life_list_item_shop_desc.setText(mList.get(position).get("intro").toString());
		holder.index_life_list_item_shop_addr.setText(mList.get(position).get("address").toString());
		// A distance of exactly "0m" hides the distance label. Any other string is shown as given.
		if(mList.get(position).get("distance").toString().equals("0m")){
			holder.index_life_list_item_shop_mark.setVisibility(View.GONE);
		}else{
			holder.index_life_list_item_shop_mark.setVisibility(View.VISIBLE);
			holder.index_life_list_item_shop_mark.setText(mList.get(position).get("distance").toString());
		}
		
		// Only "0" counts as not collected and every other value as collected. The icon's tag
		// stores the same state as "0" or "1".
		if(mList.get(position).get("iscollected").toString().equals("0")){
			holder.index_life_list_item_like.setImageResource(R.drawable.index_life_item_like);
			holder.index_life_list_item_like.setTag("0");
		}else{
			holder.index_life_list_item_like.setImageResource(R.drawable.index_life_item_like1);
			holder.index_life_list_item_like.setTag("1");
		}
		
		// This final copy lets the anonymous listeners below capture the holder that belongs to
		// this row.
		final ViewHolder itemHolder = holder;
		itemHolder.index_life_list_item_like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = context.getSharedPreferences("userinfo",
						Context.MODE_PRIVATE);
				uid=preferences.getString("uid", "");
				// A logged-out user is sent to LoginActivity and no popup is built. A new popup is
				// created on each tap by a logged-in user.
				if(uid.equals("")){
        			context.startActivity(new Intent(context,LoginActivity.class));
        			
        		}else{
				// The tapped position is published before the popup opens, and the popup receives
				// the post's tid and this adapter.
				MyApplication.clickPosition = position;
        		String tid=mList.get(position).get("tid").toString();
        		indexPopup = new MainEventPopup(MainEventAdapter.this,context,formhash);
        		indexPopup.addXinYuanPop(activity,itemHolder.index_life_list_item_like,tid,itemHolder.index_life_list_item_like);
        		}
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The row handler stores the image's on-screen y minus 150 and the image URL in
				// static fields, then opens the detail screen with only the tid as an extra.
				int[] location = new int[2] ;   
				itemHolder.index_life_list_item_imageView.getLocationOnScreen(location);
				int y = location[1];
				MyApplication.Y=y-150;
				MyApplication.Yurl= mList.get(position).get("image").toString();
				MyApplication.clickPosition = position;
		        String tid=mList.get(position).get("tid").toString();
		        Intent intent = new Intent(context, MainEventDetailActivity.class);
		        intent.putExtra("tid", tid);
		         activity.startActivity(intent);
		    }
		});
		 
		return convertView;
	}
	
    // 构造本类中使用的控件
	public final class ViewHolder {
		
		public ImageView index_life_list_item_imageView;// 商品图片
		public ImageView index_life_list_item_like;//喜欢
		public CircularImage index_life_list_item_photo;//头像
		public TextView index_life_list_item_shop_name;//商铺名称
		public TextView index_life_list_item_shop_addr;//商铺地址
		public TextView index_life_list_item_shop_desc;//描述
		public TextView index_life_list_item_shop_mark;//距离多远
		
	}
	
}

/*
 * Offers three shop categories, each opening CreateShopTwoActivity with its own fixed fid extra.
 * The screen enters and leaves with custom animations and sizes the three icons from the screen
 * width. On resume it closes itself when MyApplication's create-shop flag is set, clearing the
 * flag so it acts once.
 */
package com.mp.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mp.maoguo.R;
import com.mp.utils.MyApplication;

public class CreateShopActivity extends Activity {
	
	private MyApplication myApplication;
	
	private Button create_shop_back;//返回按钮
	private LinearLayout create_shop_bestshop;
	private LinearLayout create_shop_hd;
	private LinearLayout create_shop_zby;
	private ImageView create_shop_bestshop_image;
	private ImageView create_shop_hd_image;
	private ImageView create_shop_zby_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_shop);
	    this.overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
	    
	    myApplication=((MyApplication)this.getApplication());
	    
		initAttr();
	}

	private void initAttr() {
		create_shop_back=(Button)this.findViewById(R.id.create_shop_back);
		create_shop_bestshop=(LinearLayout)this.findViewById(R.id.create_shop_bestshop);
		create_shop_hd=(LinearLayout)this.findViewById(R.id.create_shop_hd);
		create_shop_zby=(LinearLayout)this.findViewById(R.id.create_shop_zby);
		
		create_shop_bestshop_image=(ImageView)this.findViewById(R.id.create_shop_bestshop_image);
		create_shop_hd_image=(ImageView)this.findViewById(R.id.create_shop_hd_image);
		create_shop_zby_image=(ImageView)this.findViewById(R.id.create_shop_zby_image);

		DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);   
	    int w=dm.widthPixels;
	    
	    ViewGroup.LayoutParams params = create_shop_bestshop_image.getLayoutParams();
	    // Icons are square at a third of the screen width minus 130 px; a 1080 px screen gives
	    // 1080 / 3 - 130 = 230 px, and integer division drops any remainder.
	    params.width = w / 3 - 130;
	    params.height = w / 3 - 130;
	    
	    ViewGroup.LayoutParams params1 = create_shop_hd_image.getLayoutParams();
	    params1.width = w / 3 - 130;
	    params1.height = w / 3 - 130;
	    
	    ViewGroup.LayoutParams params2 = create_shop_zby_image.getLayoutParams();
	    params2.width = w / 3 - 130;
	    params2.height = w / 3 - 130;
	    
		create_shop_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
				 // Called after finish so the exit uses center_to_bottom, pairing with the
				 // bottom_to_center animation used on entry.
				 CreateShopActivity.this.overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		create_shop_bestshop.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(CreateShopActivity.this,CreateShopTwoActivity.class);
				intent.putExtra("fid", "173");
				startActivity(intent);
			}
		});
		
		create_shop_hd.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(CreateShopActivity.this,CreateShopTwoActivity.class);
				intent.putExtra("fid", "165");
				startActivity(intent);
			}
		});
		
		create_shop_zby.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(CreateShopActivity.this,CreateShopTwoActivity.class);
				intent.putExtra("fid", "163");
				startActivity(intent);
			}
		});
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// The flag lives on the application object, so any screen that sets it makes this one
    	// close when the user returns here; resetting it keeps later visits open.
    	if(myApplication.isCreateShopState()){
    		this.finish();
    		myApplication.setCreateShopState(false);
    	}
    }

}

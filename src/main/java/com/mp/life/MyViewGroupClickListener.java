/*
 * Click handler for type tabs that opens LifeSearchResultActivity with the clicked TextView's
 * text, the formhash given at construction and the view's tag as typeid.
 */
package com.mp.life;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public class MyViewGroupClickListener implements View.OnClickListener {

	private Context context;
	private String formhash;

	public MyViewGroupClickListener(Context context,String formhash) {
		this.context = context;
		this.formhash = formhash;
	}

	// 点击选项卡
	@Override
	public void onClick(View v) {
		
		Intent intent = new Intent(context,LifeSearchResultActivity.class);
		// The clicked view must be a TextView with a non-null tag; otherwise the cast or the
		// toString call throws.
		TextView tv = (TextView)v;
		intent.putExtra("text", tv.getText().toString()); //控制选择tab的text
		
		intent.putExtra("formhash", formhash);
		intent.putExtra("typeid", v.getTag().toString());
		context.startActivity(intent);
	}
}

/*
 * Edits one profile field and returns the edited text to the caller. The caller passes the field
 * label, a hint and the current text as extras. Pressing the confirm button or back sends the text
 * back in the "result" extra with a result code from 11 to 16 chosen by label. A timer raises the
 * soft keyboard shortly after the screen opens.
 */
package com.mp.xiaoxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mp.maoguo.R;

import java.util.Timer;
import java.util.TimerTask;

public class MyFavorActivity extends Activity {
	private Button bt;
	private EditText et;
	private TextView tv;
	private TextView tvitem;
	private String itemText;
	private Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfavoriteedit);
		
		findViews();//加载控件
		init();     //初始化界面
	}
	/**
	 * Needs the launching intent to carry extras: item, words and content fill the title, the hint
	 * and the edit box.
	 */
	private void init() {
		//取值（编辑框的内容、顶部栏内容、提示词内容）
		itemText = getIntent().getExtras().getString("item");
		String wordsText = getIntent().getExtras().getString("words");
		String contentText = getIntent().getExtras().getString("content");
		tv.setText(wordsText);
		tvitem.setText(itemText);
		et.setText(contentText);
		
		//按钮确定事件，提交信息给父活动
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnMessage();
			}
		});
		
		//通过计时器延时加载一定时间执行输入法显示
		timer = new Timer();
		// The timer is cancelled after it fires or when the activity is destroyed.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread 998 ms after init, then cancels that Timer.
				InputMethodManager inputManager =(InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.showSoftInput(et, 0);
				timer.cancel();
		}
	}, 998);
		}

	@Override
	protected void onDestroy() {
		// Cancels a keyboard task that has not run yet, so it cannot run after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void findViews() {
		bt = (Button) findViewById(R.id.bt_myfavor);
		et = (EditText) findViewById(R.id.et_myfavor);
		tv = (TextView) findViewById(R.id.tv_myfavor);
		tvitem = (TextView) findViewById(R.id.tvitem_myfavor);
	}
	
	
	/**
	 * Each known label gets its own result code, so the label 公司 returns 14. Any other label sets
	 * no result, and the caller gets the default canceled result without the text.
	 */
	private void returnMessage() {
		//编辑框关闭时将信息传给父活动
		String returnText = et.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("result", returnText);
		if(itemText.equals("毕业学校")){
			setResult(11, intent);
		}else if(itemText.equals("专业方向")){
			setResult(12, intent);
		}else if(itemText.equals("职位")){
			setResult(13, intent);
		}else if(itemText.equals("公司")){
			setResult(14, intent);
		}else if(itemText.equals("自我介绍")){
			setResult(15, intent);
		}else if(itemText.equals("个人签名")){
			setResult(16, intent);
		}
		finish();//结束活动
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press returns the text, not auto-repeats. It is then marked handled,
		// so the default back handling does not run.
		boolean f = false;  
        //监听返回键事件  
        if (keyCode == KeyEvent.KEYCODE_BACK   
                && event.getRepeatCount() == 0) {
        	returnMessage();//回传编辑信息给页面显示  
            f = true;  
        } else {  
            f = super.onKeyDown(keyCode, event);  
        }  
        return f;  
	}

	/**
	 * Called for touches that no child view handles, such as taps on empty space, and hides the
	 * keyboard of the focused view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//隐藏键盘
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),0);
		}
		 return super.onTouchEvent(event); 
	}

}

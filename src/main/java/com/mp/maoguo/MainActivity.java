/*
 * Splash screen that prepares app-wide state and then forwards to the next screen after two
 * seconds. It sets fullscreen mode, creates the cache folder when external storage is mounted, and
 * stores a fixed city id and name in the application object. The delayed runnable records the day
 * in "appActivate", sends first-time users to WelcomeFirst, everyone else to IndexActivity, and
 * then closes the splash.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.mp.utils.CommonUtil;
import com.mp.utils.FileControl;
import com.mp.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

	/** 文件控制类 **/
	private FileControl fileControl = new FileControl();
	
	private Handler handler;
	private CommonUtil commonUtil=new CommonUtil(this);

	/**存储城市信息**/
	private  MyApplication myApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(true);
		
		myApplication=(MyApplication)this.getApplication();
		
		MyApplication myapplication = (MyApplication) getApplication();
        //保存全局变量的context
		MyApplication.mContext = getApplicationContext();
		
		//去掉顶部的状态栏
		Window window=getWindow();
	    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	  //判断SdCard是否存在
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    	// 创建缓存文件夹
	    	fileControl.createFolder();
		}
	    
	    //城市获得
	    SharedPreferences city=getSharedPreferences("getCity", 0);
	    // Set to the same fixed values on every launch.
	    myApplication.setCityid("240");
	    myApplication.setCityName("郑州");
	     
	    handler=new Handler();
	    //进入程序添加数据
	    handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				
				//判断是否会持续激活
				SharedPreferences ac = getSharedPreferences("appActivate", 0);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date curDate = new Date();
				String time = format.format(curDate);
				// The day strings are compared and written only when they differ, so there is at
				// most one write per day.
				String dayTime = ac.getString("dayTime", "");
				
				if(!dayTime.equals(time)){
					SharedPreferences.Editor editTime = ac.edit();
					editTime.putString("dayTime", time);
					editTime.commit();
				}
				
				SharedPreferences welocme = getSharedPreferences("welcome", 0);
				// A missing key counts as "false", so the welcome screen shows on first launch;
				// the flag is set to "true" before WelcomeFirst starts, so it appears only once.
				String state = welocme.getString("state", "false");
				//判断是否登陆
				SharedPreferences login = getSharedPreferences("idtext", 0);
				String name = login.getString("name", "");
				if(state.equals("false")){
					SharedPreferences.Editor edit = welocme.edit();
					edit.putString("state", "true");
					edit.commit();
					Intent intent = new Intent(MainActivity.this, WelcomeFirst.class);
					startActivity(intent);
				}else{
					// Both branches open IndexActivity, so the stored name does not change where
					// the user goes.
					if(name.equals("")){
						Intent intent = new Intent(MainActivity.this, IndexActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(MainActivity.this, IndexActivity.class);
						startActivity(intent);
					}
					
				}
				// Finishing after the start means back from the next screen does not return to the
				// splash.
				finish();
			}
		}, 2000);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 统计
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 结束
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			// Removes the pending runnable so that leaving early does not launch the next screen.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}

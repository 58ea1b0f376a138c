/*
 * Runs the settings screen: it shows the size of the external cache folder, clears that cache,
 * checks the server's app version, logs the user out, and opens about, feedback and share views.
 * onCreate binds the views and listeners through initAttr, then starts Version if the network is
 * up. Version writes the parsed server number into sVersion, which both its own badge update and
 * checkVersion compare against MyApplication.localVersion. The uid and username fields are shared
 * between logout, which empties them, and CancleClear, which writes them back into preferences
 * after deleting files.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.service.UpdateService;
import com.mp.utils.CommonUtil;
import com.mp.utils.FileControl;
import com.mp.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SetFunctionActivity extends Activity {

	private TextView cache;
	private ImageView version_new;
	private Button set_function_back;
	private LinearLayout set_cache,set_banben;
	private RelativeLayout set_feedback,set_aboutus,set_share;
	private CommonUtil commonUtil = new CommonUtil(this);
	private FileControl fileControl = new FileControl();
	private String fileCacheSize="";
	private RelativeLayout set_my_loginout;
	private ProgressDialog hostpDialog;
	private String uid="",username="";
	private MyApplication myApplication;
	/**
	 * Stays 0 until Version parses a reply, so before that, or after a failed fetch, any
	 * localVersion of 0 or more counts as up to date.
	 */
	private int sVersion = 0; // 服务器版本
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_function);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		myApplication=(MyApplication) getApplication();
		initAttr();
		//  网络请求
		if(commonUtil.isNetworkAvailable()){
			// Without network this is skipped, leaving sVersion at 0 and the badge in its layout's
			// default visibility.
			new Version().execute();
		}
	}
	
	private void initAttr() {
		// uid and username are kept in fields so CancleClear can restore them after its deletion
		// pass; an empty uid means nobody is logged in.
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid=sp.getString("uid", "");
		username=sp.getString("username", "");
		cache = (TextView) findViewById(R.id.cache);
		version_new = (ImageView) findViewById(R.id.version_new);
		set_cache = (LinearLayout) findViewById(R.id.set_cache);
		set_banben= (LinearLayout) findViewById(R.id.set_banben);
		set_feedback = (RelativeLayout) findViewById(R.id.set_feedback);
		set_aboutus = (RelativeLayout) findViewById(R.id.set_aboutus);
		set_function_back = (Button) findViewById(R.id.set_function_back);
		set_my_loginout = (RelativeLayout) findViewById(R.id.set_my_loginout);
		set_share=(RelativeLayout) findViewById(R.id.set_share);
	//登录后显示
		if(uid.equals("")){
			set_my_loginout.setVisibility(View.GONE);
		}else{
			set_my_loginout.setVisibility(View.VISIBLE);	
		}
		set_function_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		String folderPath = Environment.getExternalStorageDirectory().getPath() + CommonUtil.cache_folderPath;
		// 显示文件大小
		fileCacheSize=fileControl.getAutoFileOrFilesSize(folderPath);
		cache.setText(fileCacheSize);
		// 清除缓存
		set_cache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The decision rests on the displayed label, so it only works if
				// getAutoFileOrFilesSize renders an empty folder exactly as "0B".
				if(cache.getText().toString().equals("0B")){
					Toast.makeText(SetFunctionActivity.this, "暂无缓存可清理", Toast.LENGTH_SHORT).show();
				}else{
					new CancleClear().execute();
				}
			}
		});
		// 检测版本
		set_banben.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline, the tap does nothing and shows no message.
				if(commonUtil.isNetworkAvailable()){
					// Uses the value fetched at startup; no new request is made here.
					checkVersion();
				}
				
			}
		});
		// 关于我们
				set_aboutus.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SetFunctionActivity.this, AboutUsActivity.class);
						startActivity(intent);
						
					}
				});
				
		// 意见反馈
				set_feedback.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(SetFunctionActivity.this, FeedBackActivity.class);
						startActivity(intent);
						
					}
				});	
				set_my_loginout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						showLoginOutDialog();
					}
				});
				//分享
				set_share.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Title, text, image and link are fixed literals; the popup receives a
						// new, unattached View as its last argument.
						new SharePopup(SetFunctionActivity.this,"妈妈地图",
								"和100万名妈妈一起探索生活好去处", 
								"http://images.example/avatar_middle.jpg", 
								"http://share.example", new View(SetFunctionActivity.this));
						
					}
				});	
	}

      //物理返回键
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Confirming empties the whole userinfo preference file, resets the in-memory uid and
	 * username, overwrites cookie.txt with an empty string, and hides the logout row.
	 */
	public void showLoginOutDialog() {
		View inputDialog = LayoutInflater.from(this).inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
		exit_title.setText("妈妈地图");
		exit_message.setText("确定要退出登录？");
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				// clear() drops every key in userinfo, not just uid and username.
				editor.clear();
				editor.commit();
				// The fields must be reset too, or a later cache clear would write the old
				// identity back into preferences.
				uid="";
				username="";
				setCookie("");
				Toast.makeText(SetFunctionActivity.this, "退出成功！", Toast.LENGTH_SHORT).show();
				set_my_loginout.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
		
	}
	
	/**
	 * MODE_PRIVATE replaces any earlier content of cookie.txt; failures are only printed and the
	 * caller is not told.
	 */
	private void setCookie(String cookieStr) {
		FileOutputStream fos;
		try {
			fos = openFileOutput("cookie.txt", Context.MODE_PRIVATE);
			fos.write(cookieStr.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: localVersion 12 and sVersion 13 opens the upgrade dialog; sVersion 0, from an
	 * unfinished or failed fetch, shows the up-to-date toast instead.
	 */
	public void checkVersion() {
		//检查更新
				if (MyApplication.localVersion < sVersion) {
					// 发现新版本，提示用户更新
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle("软件升级")
							.setMessage("发现新版本,建议(在连接wifi的情况下)立即更新使用.")
							.setPositiveButton("更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 开启更新服务UpdateService
									Intent updateIntent = new Intent(SetFunctionActivity.this, UpdateService.class);
									updateIntent.putExtra("app_name",
											getResources().getString(R.string.app_name));
									updateIntent.setAction("com.mp.service.UpdateService");
									// The service receives the app's display name as the
									// "app_name" extra.
									startService(updateIntent);
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					alert.create().show();
				} else {
					
					// 当前版本已是最新版本
					Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
				}		
	}
	//清除缓存
	class CancleClear extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the activity field so onPostExecute can dismiss it.
			hostpDialog = new ProgressDialog(SetFunctionActivity.this);
			hostpDialog.setMessage("正在清理，请稍等...");
			hostpDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			String folderPath = Environment.getExternalStorageDirectory().getPath() + CommonUtil.cache_folderPath;
			String SharedPrePath="/momditu/momditu/"+SetFunctionActivity.this.getPackageName()+"/shared_prefs";
			// Both deletions run off the main thread; the second targets a path built from the
			// package name.
			fileControl.deleteAllFiles(folderPath);
			fileControl.deleteAllFiles(SharedPrePath);
			// Image loader memory and disk caches are cleared as well as the folders.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hostpDialog.dismiss();
			Toast.makeText(SetFunctionActivity.this, "清除成功！", 2000).show();
			// 恢复登录信息
			SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			Editor edit = sp.edit();
			edit.putString("uid", uid);
			edit.putString("username", username);
			edit.commit();
			// The welcome file's state is set to "true" after every clear.
			SharedPreferences welcome = getSharedPreferences("welcome", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor2 = welcome.edit();
			editor2.putString("state", "true");
			editor2.commit();
			// 显示文件大小
			String folderPath = Environment.getExternalStorageDirectory().getPath() + CommonUtil.cache_folderPath;
			// Recomputed so the label shows whatever remains; once it reads "0B", further taps
			// just show the nothing-to-clear toast.
			String size=fileControl.getAutoFileOrFilesSize(folderPath);
			cache.setText(size);
		}
	}
	//请求服务器版本
	class Version extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			 String versionUrl = "http://updates.example/version.txt";
			 URL url;
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				url = new URL(versionUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				is = conn.getInputStream();
				StringBuffer sb = new StringBuffer();
				// 读到流结束为止
				int c;
				while ((c = is.read()) != -1) {
					// Each byte is cast straight to a char, which holds for a reply of plain ASCII
					// digits.
					sb.append((char) c);
				}
				sVersion = Integer.parseInt(sb.toString().trim());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike; conn is checked because openConnection may
				// have thrown before assignment.
				CommonUtil.closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//检查更新
			if (MyApplication.localVersion < sVersion) {
				version_new.setVisibility(View.VISIBLE);
			} else {
				// 当前版本已是最新版本
				version_new.setVisibility(View.GONE);
			}		
		}
	}
}

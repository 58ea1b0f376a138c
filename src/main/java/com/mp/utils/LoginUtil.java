/*
 * Runs the login dialog flow. The constructor fetches login tokens (formhash, referer, loginhash)
 * in the background when the network is up. showLogin inflates the login layout and binds its
 * fields. Its login button validates the input, then doLogin posts the credentials with those
 * tokens. The numeric result in suc picks the failure toast or the success path, which saves
 * username and uid in "userinfo" preferences and then either starts the target class or writes
 * "login_from_tiezi" preferences. The register button hands over to RegisterUtil.
 */
package com.mp.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {

	private Context context;
	private JSONParser jsonParser;
	private Activity activity;
	private String USERNAME = "";
	private String USERPASS = "";
	/**
	 * Name of the JSON key that carries the numeric login result.
	 */
	private String SUCCESS = "success";
	private String UID = "";
	private String url = "";
	// 登录接口loginformhash
	private String loginformhash = "";
	// 登录接口loginreferer
	private String loginreferer = "";
	// 登录接口loginhash
	private String loginhash = "";
	// 注册接口名
	private String inputname = "";
	// 注册接口密码1
	private String inputpass1 = "";
	// 注册接口密码2
	private String inputpass2 = "";
	// 注册接口邮箱
	private String inputemail = "";
	/**
	 * Not reassigned in this class, so the register screen and the started activity both receive
	 * "".
	 */
	private String count = "";
	/**
	 * Result of the last login attempt: -1 means no tokens or an unreadable reply, and 0 means a
	 * wrong name or password. Any other value, such as 1, takes the success path in onPostExecute.
	 */
	private int suc = 0;
	private TextView LoginUid;
	private Class cla;
	private CommonUtil commonUtil;

	private EditText uname;
	private EditText upass;
	private ProgressDialog pDialog;
	
	/**
	 * Set by showLogin and dismissed by the register button or by a successful login, so showLogin
	 * must run before doLogin.
	 */
	AlertDialog dialog;

	public LoginUtil(Context context, Activity activity,Class cla) {
		this.context = context;
		this.activity = activity;
		this.cla=cla;
		commonUtil = new CommonUtil(context);
		jsonParser = new JSONParser(context);
		
		// The tokens are fetched only when the network check passes; that check shows a toast when
		// offline.
		if (commonUtil.isNetworkAvailable()) {
			new GetLoginFormHash().execute();
		}
	}

	/** 
    * 登录对话框
    * */
	@SuppressLint({  "ResourceAsColor", "NewApi" })
	public void showLogin() {
		LayoutInflater mInflater = activity.getLayoutInflater();
		View login = mInflater.inflate(R.layout.login, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		dialog = builder.create();
		dialog.setView(login, 0, 0, 0, 0);
		dialog.show();

		// 注册按钮变为登录
		Button register = (Button) login.findViewById(R.id.register);
		// The layout's register button is relabelled and restyled to act as login, and the dologin
		// button below becomes registration.
		register.setText("登录");
		register.setBackgroundResource(R.drawable.loginbtn);
		register.setTextColor(context.getResources().getColor(R.color.color_white));
		// 登录按钮变成注册
		Button dologin = (Button) login.findViewById(R.id.dologin);
		dologin.setText("新用户注册");
		dologin.setBackgroundResource(R.drawable.login_register_btn);
		dologin.setTextColor(context.getResources().getColor(R.color.color_aaa));
		// 返回按钮隐藏
		Button login_back = (Button) login.findViewById(R.id.login_back);
		login_back.setVisibility(View.GONE);
		

		// These views are kept in fields because doLoginVoid, doLogin and onPostExecute read them
		// later.
		LoginUid = (TextView) login.findViewById(R.id.LoginUid);
		uname = (EditText) login.findViewById(R.id.uname);
		upass = (EditText) login.findViewById(R.id.upass);
		
		// 登录
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty-field check runs first, so the network check, with its toast, runs
				// only after valid input.
				if ((doLoginVoid()) && commonUtil.isNetworkAvailable()) {
					// 开启doLogin 执行登录验证
					new doLogin().execute();
				}
			}
		});
		// 注册
		dologin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterUtil ru=new  RegisterUtil(context,activity,cla);
				// Passes count to the register dialog, then closes this dialog.
				ru.showRegister(count);
				dialog.dismiss();
			}
		});

	}
	
	// 内部类获取登录formhash、referer、loginhash
	class GetLoginFormHash extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// 建立参数
				List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
				// The tokens come from a GET request with no parameters. If a key is missing, the
				// JSONException is only logged, and fields read before it keep their new values.
				JSONObject json = jsonParser
						.makeHttpRequest(
								"http://app-server.example/member.php?mod=logging&action=login&androidflag=1&mobile=0",
								"GET", namevalue);
				Log.d("获得json字符串", json.toString());
				loginformhash = json.getString("formhash");
				loginreferer = json.getString("referer");
				loginhash = json.getString("loginhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
		}

	}

	// 验证
	private boolean doLoginVoid() {
		boolean flag = true;
		// Stores the raw input; USERNAME is what gets saved to preferences after a successful
		// login.
		USERNAME = uname.getText().toString();
		USERPASS = upass.getText().toString();
		// Input that is empty or only whitespace is rejected with a toast.
		if (USERNAME.trim().equals("") || USERPASS.trim().equals("")) {
			Toast.makeText(context, "用户名或密码不能为空!", Toast.LENGTH_LONG).show();
			flag = false;
		}
		return flag;
	}
	// 内部类登录实现
	class doLogin extends AsyncTask<String, String, String> {
		// 开始前执行
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is dismissed in onPostExecute, whatever the result.
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("数据处理中...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
			try {
				// Sleeps 500 ms on the main thread before the background work starts.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 执行登录
		@Override
		protected String doInBackground(String... args) {
			// Without loginhash the request is skipped and suc is -1, which makes onPostExecute
			// fetch the tokens again.
			if (loginhash.equals("")) {
				suc = -1;
				return null;
			}
			url = "https://app-server.example/member.php?mod=logging&androidflag=1&action=login&loginsubmit=yes&infloat=yes&lssubmit=yes&loginhash="
					+ loginhash;

			// 准备POST数据
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Reads the fields again, untrimmed, so surrounding whitespace is sent to the server.
			String name = uname.getText().toString();
			String pass = upass.getText().toString();
			params.add(new BasicNameValuePair("username", name));
			params.add(new BasicNameValuePair("password", pass));

			params.add(new BasicNameValuePair("formhash", loginformhash));
			params.add(new BasicNameValuePair("referer", loginreferer));
			
			
			// 获取json
			JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
			try {
				// The uid is read only when the result is 1. A missing or non-numeric result sets
				// suc to -1.
				suc = json.getInt(SUCCESS);
				if (suc == 1) {
					UID = json.getString("uid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				suc = -1;
			}
			return null;

		}

		// 登录完成后处理结果
		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			if (suc == -1) {
				Toast.makeText(context, "登录失败，请稍后重试！", Toast.LENGTH_LONG).show();
				// Fetches the tokens again only when the failure came from a missing loginhash.
				if (loginhash.equals("") && commonUtil.isNetworkAvailable()) {
					new GetLoginFormHash().execute();
				}
			} else if (suc == 0) {
				Toast.makeText(context, "用户名或密码错误！", Toast.LENGTH_LONG).show();
			} else {
				// UID goes into the LoginUid TextView and is read back from it as userid.
				LoginUid.setText(UID);
				// 存储在本地的用户名
				String userid = LoginUid.getText().toString();
				SharedPreferences sp = context.getSharedPreferences(
						"userinfo", 0);
				Editor editor = sp.edit(); // 获取
				editor.putString("username", USERNAME);
				editor.putString("uid", userid);
				editor.commit();  // 存储(切记，必须）

				dialog.dismiss();
				Toast.makeText(context, "登录成功！", Toast.LENGTH_LONG).show();
				// With a target class, that activity is started with the login data as extras.
				// With none, the data goes to separate "login_from_tiezi" preferences instead.
				if(cla!=null){
					Intent intent= new Intent(context,cla);
					intent.putExtra("count", count);
					// 存储在本地的用户名
					intent.putExtra("username", USERNAME);
					intent.putExtra("uid", userid);
					intent.putExtra("fid", "false");
					context.startActivity(intent);
				}else{
					SharedPreferences sp_LoginFromTiezi = context.getSharedPreferences("login_from_tiezi", 0);
					Editor editor21 = sp_LoginFromTiezi.edit(); // 获取
					editor21.putString("uid_login_from_tiezi", userid);
					editor21.putString("username_login_from_tiezi", USERNAME);
					
					editor21.commit();  // 存储(切记，必须）
				}
			}
		}
	}
}

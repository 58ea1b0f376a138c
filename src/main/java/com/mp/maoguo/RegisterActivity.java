/*
 * Collects a username, two password entries and an email, checks them locally, then posts them to
 * a registration endpoint from a background task and acts on the JSON reply. The form field names
 * and hidden values come from the launching Intent, so the caller must supply all seven of those
 * extras. The task writes the shared fields success, userId, uName and uId. onPostExecute then
 * reads them to choose an error toast, or to store the new user in the "userinfo" preferences and
 * close. Back navigation returns to LoginActivity with the received index.
 */
package com.mp.maoguo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	
	private static final int EMPTY = 1;
	private static final int NOT_EMPTY = 2;
	
	private Button reg_back;
	
	private Button do_register;
	private Button register_dologin;
	private String select;
	/**
	 * Read from the "index" extra (0 when absent) and handed back to LoginActivity by the back
	 * button and onBackPressed.
	 */
	private int index = 0;
	
	JSONParser jsonParser = new JSONParser(RegisterActivity.this);
	private ProgressDialog pDialog;
	private CommonUtil commonUtil = new CommonUtil(RegisterActivity.this);
	private EditText rname;
	private EditText rpass;
	private EditText rpass2;
	private EditText remail;
	private String username;
	private String userpass;
	private String userpass2;
	private String email;
	
	/**
	 * Written by doRegister.doInBackground and read by onPostExecute; success 0 means failure, and
	 * userId then carries the server's code.
	 */
	private int success;
	private int userId;
	private String uName;
	private String uId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		
		// init installs the StrictMode policies before any listener can start a network request.
		init();
		initAttr();
	}
	
	private void initAttr()
	{
		if(getIntent() != null)	
		{
			index = getIntent().getIntExtra("index", 0);
		}
		
		reg_back = (Button)findViewById(R.id.reg_back_activity);
		do_register = (Button)findViewById(R.id.do_register_activity);
		register_dologin = (Button)findViewById(R.id.register_dologin);
		register_dologin.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Unlike the back button and onBackPressed, this link passes no "index" extra to
				// LoginActivity.
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				finish();
			}
			
		});
		
		//init edittext
		rname = (EditText)findViewById(R.id.rname_activity);
		rpass = (EditText)findViewById(R.id.rpass_activity);
		rpass2 = (EditText)findViewById(R.id.rpass2_activity);
		remail = (EditText)findViewById(R.id.remail_activity);
		
		
		reg_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
				intent.putExtra("index", index);
				startActivity(intent);
				finish();
			}
		});

		//注册验证
		do_register.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// && short-circuits, so the network check runs only for a form that passed
				// doVolidate, and the task starts only when both hold.
				if(doVolidate() && commonUtil.isNetworkAvailable())
				{
					new doRegister().execute();
				}
			}
		});
	}
	
	/**
	 * Checks run in order and stop at the first failure, showing one toast: all-digit names, then
	 * names shorter than 2 or longer than 15 characters, then mismatched passwords. For example
	 * "12345" fails the first check, "a" fails the length check and "ab" passes it; the email
	 * field and blank passwords are not checked here.
	 */
	private boolean doVolidate()
	{
		boolean result = true;
		String rn = rname.getText().toString();
		String rp = rpass.getText().toString();
		String rp2 = rpass2.getText().toString();
		// matches needs the whole string to be digits; an empty name does not match [0-9]+, so it
		// falls through to the length check, which rejects it.
		result = rn.matches("[0-9]+");
		if(result)
		{
			Toast.makeText(getApplicationContext(), "用户名不能为纯数字组合！", Toast.LENGTH_SHORT).show();
			result = false;
		}else
		{
			if(rn.length() < 2 || rn.length() > 15)
			{
				Toast.makeText(getApplicationContext(), "用户名只能在3-15个字符之间！", Toast.LENGTH_SHORT).show();
				result = false;
			}else
			{
				if(!rp.equals(rp2))
				{
					Toast.makeText(getApplicationContext(), "密码与确认密码不相同！", Toast.LENGTH_SHORT).show();
					result = false;
				}
				else
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns false when the name, password or confirmation is blank after trimming (so "  "
	 * counts as empty), and shows no message.
	 */
	private boolean doVolidate1()
	{
		boolean result = true;
		String rn = rname.getText().toString();
		String rp = rpass.getText().toString();
		String rp2 = rpass2.getText().toString();
		
		if("".equals(rn.trim())
				|| "".equals(rp.trim())
				|| "".equals(rp2.trim()))
		{
			result = false;
		}
		
		return result;
	}

	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
		intent.putExtra("index", index);
		startActivity(intent);
		finish();
	}
	
	
	@SuppressLint("NewApi")
	private void init(){
		// Disk and network access on this thread are only logged, while a leaked SQLite object is
		// logged and then kills the process through penaltyDeath.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		
	}
	
	/**
	 * Shows a progress dialog, posts the form off the main thread, then handles the reply back on
	 * the main thread in onPostExecute.
	 */
	class doRegister extends AsyncTask<String, String, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			pDialog = new ProgressDialog(RegisterActivity.this);
			pDialog.setMessage("数据处理中...");
			pDialog.setIndeterminate(false);
			// Cancelling only dismisses the dialog; the AsyncTask keeps running and still reaches
			// onPostExecute.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			username = rname.getText().toString();
			userpass = rpass.getText().toString();
			userpass2 = rpass2.getText().toString();
			email = remail.getText().toString();

			//获取隐藏域的值
			Intent getintent=getIntent();
			// All seven extras are required: getStringExtra yields null for an absent key, and
			// calling toString on that throws.
			String formhash = getintent.getStringExtra("formhash").toString();
			String referer = getintent.getStringExtra("referer").toString();
			String regsubmit = getintent.getStringExtra("regsubmit").toString();
			String inputname = getintent.getStringExtra("inputname").toString();
			String inputpass1 = getintent.getStringExtra("inputpass1").toString();
			String inputpass2 = getintent.getStringExtra("inputpass2").toString();
			String inputemail = getintent.getStringExtra("inputemail").toString();
			
			String url="https://community.example/member.php?mod=register&androidflag=1&mobile=0";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The user's values are keyed by whatever field names the caller passed, while the
			// three hidden fields below use fixed keys.
			params.add(new BasicNameValuePair(inputname, username));
			params.add(new BasicNameValuePair(inputpass1, userpass));
			params.add(new BasicNameValuePair(inputpass2, userpass2));
			params.add(new BasicNameValuePair(inputemail, email));
			
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("regsubmit", regsubmit));

			JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
			try
			{
				// On success userId is set to -7, which is none of the codes the switch handles,
				// and uName and uId come from the nested "userinfo" object.
				success = json.getInt("success");
				if(success == 0)// registration failed, uid holds the error code
				{
					userId = json.getInt("uid");
				}else
				{
					userId = -7;
					JSONObject userinfo = json.getJSONObject("userinfo");
					uName = userinfo.getString("username");
					uId = userinfo.getString("uid");
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				// A reply that fails to parse is treated as failure with code 0, which the switch
				// sends to the generic message.
				success = 0;
				userId = 0;
			}
			
			
			return null;
		}

		@Override
		protected void onPostExecute(String file_url)
		{
			pDialog.dismiss();
			if(success == 0)
			{
				// Example: a reply of {"success":0,"uid":-3} shows the already-registered toast; 0
				// or any code outside -1 to -6 falls to default.
				switch (userId)
				{
					case -1://含有敏感字符
						Toast.makeText(getApplicationContext(), "用户名包含敏感字符", Toast.LENGTH_SHORT).show();
						break;
						
					case -2://包含系统屏蔽的字符
						Toast.makeText(getApplicationContext(), "用户名包含被系统屏蔽的字符", Toast.LENGTH_SHORT).show();
						break;
					
					case -3:
						Toast.makeText(getApplicationContext(), "该用户名已被注册", Toast.LENGTH_SHORT).show();
						break;
						
					case -4:
						Toast.makeText(getApplicationContext(), "Email 地址无效", Toast.LENGTH_SHORT).show();
						break;
						
					case -5:
						Toast.makeText(getApplicationContext(), "抱歉，Email 包含不可使用的邮箱域名", Toast.LENGTH_SHORT).show();
						break;
						
					case -6:
						Toast.makeText(getApplicationContext(), "该 Email 地址已被注册", Toast.LENGTH_SHORT).show();
						break;
		
					default:
						Toast.makeText(getApplicationContext(), "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
						break;
				}
			}else
			{
				// Stores the name, uid and a fixed tabCur of "2"; commit writes synchronously
				// before finish closes the screen.
				SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("username", uName);
				editor.putString("tabCur", "2");
				editor.putString("uid", uId);
				editor.commit();
				
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
}

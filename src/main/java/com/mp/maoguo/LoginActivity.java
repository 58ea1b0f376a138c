/*
 * Login screen that signs a user in to a forum over HTTP and keeps the returned uid. On creation
 * it starts GetLoginFormHash, which fills loginformhash, loginreferer and loginhash. The submit
 * button then runs doLogin, which posts the typed name and password with those values and passes
 * the outcome to its onPostExecute through suc and UID. On success the name and uid are written to
 * the "userinfo" preferences and the screen closes. The register button runs GetRegFormHash, whose
 * reply is forwarded as extras to RegisterActivity before this screen finishes.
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 *
 */
public class LoginActivity extends Activity
{
	private Button submit,register,login_back;
	private ImageView login_setting;
	private EditText uname,upass;
	private TextView LoginUid;
	private static final int EMPTY=1;
	private static final int NOT_EMPTY=2;
	/**
	 * SUCCESS is the JSON key doLogin reads from the login reply to decide the outcome.
	 */
	private String USERNAME="",USERPASS="",SUCCESS="success";
	private String UID="";
	
	// 进度条Dialog
	private ProgressDialog pDialog;
	
	/**
	 * Rebuilt on every login attempt so it carries the loginhash current at that moment.
	 */
	private String url = "";
	
	/**
	 * Registration values, filled by GetRegFormHash and only forwarded to RegisterActivity, never
	 * read here.
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	/**
	 * Login values, filled by GetLoginFormHash and read by doLogin; they stay "" until that reply
	 * has been parsed.
	 */
	private String loginformhash = "";
	private String loginreferer = "";
	private String loginhash="";
	
	private String inputname = "";
	private String inputpass1 = "";
	private String inputpass2 = "";
	private String inputemail = "";
	
	// 创建JSON解析类提交数据
	JSONParser jsonParser = new JSONParser(this);
	/**
	 * Shared by both fetch tasks, while jsonParser is used only for the login POST.
	 */
	JSONParser jParser_gethash = new JSONParser(this);
	
	//用于判断用户名密码是否正确
	private int suc = 0;
	
	//传入下标
	private int index = 0;
	
	//判断网络
	private CommonUtil commonUtil = new CommonUtil(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_activity);

		//跳转的时候动态切换效果
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		
		// init runs first so the StrictMode policies are already in place for the work set up by
		// initAttr.
		this.init();
		this.initAttr();
		
		//获得登陆模拟所需的数据
		if(commonUtil.isNetworkAvailable()){
			// Nothing waits for this task, so a login submitted before it finishes is sent with
			// loginhash still "".
			new GetLoginFormHash().execute();
		}
	}
	
	/**
	 * 需要做非空判断
	 * */
	private boolean doLoginVoid()
	{
		// These copies are only used for the empty check; doLogin reads the fields again itself.
		USERNAME = uname.getText().toString();
		USERPASS = upass.getText().toString();
		boolean sign = true;
		// The test uses trimmed text, so a name of "   " fails here and shows the toast, while
		// untrimmed text is what gets sent.
		if(USERNAME.trim().equals("") || USERPASS.trim().equals(""))
		{
			sign=false;
			Toast.makeText(LoginActivity.this, "用户名和密码都不能为空", 200).show();
		}
		return sign;
	}
	
	private void initAttr()
	{
		
		Intent intent = getIntent();
		if(intent != null){
			// Defaults to 0 when the extra is absent; it is not used here and is only handed on to
			// RegisterActivity.
			index = getIntent().getIntExtra("index", 0);
		}
		submit = (Button) this.findViewById(R.id.dologin2);
		register = (Button) this.findViewById(R.id.register2);
		login_back = (Button) this.findViewById(R.id.login_back2);
		uname=(EditText) this.findViewById(R.id.uname2);
		upass=(EditText) this.findViewById(R.id.upass2);
		LoginUid=(TextView) this.findViewById(R.id.LoginUid2);
		login_setting = (ImageView) this.findViewById(R.id.login_setting);
		
		// Shows the keyboard for the user-name field 500 ms after setup. The callback runs on the
		// Timer's own thread, and cancels the timer once it has run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		          {
		               @Override
		               public void run()
		               {
		                    InputMethodManager inputMager = (InputMethodManager) 
		                    	  uname.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		                    inputMager.showSoftInput(uname, 0);
		                    timer.cancel();
		               }
		           }, 500);
		
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(commonUtil.isNetworkAvailable()){
					new GetRegFormHash().execute();
				}
			}
		});
		
		//登录事件
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(commonUtil.isNetworkAvailable()){
					// The network check comes first, so with no network nothing happens and no
					// toast is shown, even for empty fields.
					if(doLoginVoid())
					{
						new doLogin().execute();
					}
				}
			}
		});
		
		//返回
		login_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				// 加入自定义动画
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		//设置
		login_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intentSet = new Intent(LoginActivity.this,SetFunctionActivity.class);
				startActivity(intentSet);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the default back handling so that leaving gets the same closing animation as
		// the back button.
		finish();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}

	@SuppressLint("NewApi")
	private void init() 
	{
	    // This thread policy only logs disk reads, disk writes and network access on the thread
	    // that calls init.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
		        .detectDiskWrites()
		        .detectNetwork() // or .detectAll() for all detectable problems
		        .penaltyLog()
		        .build();
	    StrictMode.setThreadPolicy(policy);
	    // Unlike the thread policy, the VM policy also ends the process when a leaked SQLite
	    // object is found.
	    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	     .detectLeakedSqlLiteObjects()
	     .penaltyLog()
	     .penaltyDeath()
	     .build());
	}

	/**
	 * 模拟登录请求参数
	 * */
	class GetLoginFormHash extends AsyncTask<String, String, String>
	{
		/**
		 * Before starting background thread
		 * */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		/**
		 * 登陆手机版获得请求参数
		 * */
		@Override
		protected String doInBackground(String... params)
		{
			// Building Parameters
			try
			{
				List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
				JSONObject json = jParser_gethash.makeHttpRequest("https://forum.example/member.php?mod=logging&action=login&androidflag=1&mobile=0", "GET", namevalue);
				Log.d("获得json字符串",json.toString());
				
				// getString throws when a key is missing, so the assignments before it stick and
				// the later fields keep their earlier values; a reply without "referer", for
				// example, sets loginformhash but leaves loginreferer and loginhash unchanged.
				loginformhash = json.getString("formhash");
				loginreferer = json.getString("referer");
				loginhash = json.getString("loginhash");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String file_url)
		{
		}
	}
	
	/**
	 * 注册用户请求参数
	 * */
	class GetRegFormHash extends AsyncTask<String, String, String>
	{
		/**
		 * Before starting background thread
		 * */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		/**
		 * 得到注册所需要的请求参数
		 * */
		@Override
		protected String doInBackground(String... params)
		{
			// Building Parameters
			try
			{
				List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
				JSONObject json = jParser_gethash.makeHttpRequest("http://forum.example/member.php?mod=register&androidflag=1&mobile=0", "GET", namevalue);
				Log.d("获得json字符串",json.toString());
				
				// Same partial-assignment pattern as the login fetch: the first missing key stops
				// the remaining fields from being updated.
				formhash = json.getString("formhash");
				referer = json.getString("referer");
				regsubmit = json.getString("regsubmit");
				inputname = json.getString("username");
				inputpass1 = json.getString("password");
				inputpass2 = json.getString("password2");
				inputemail = json.getString("email");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * After completing background task
		 * **/
		protected void onPostExecute(String file_url)
		{
			// Runs whether or not the fetch parsed, so RegisterActivity may get empty or earlier
			// values in these extras.
			Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
			intent.putExtra("formhash", formhash);
			intent.putExtra("referer", referer);
			intent.putExtra("regsubmit", regsubmit);
			intent.putExtra("inputname", inputname);
			intent.putExtra("inputpass1", inputpass1);
			intent.putExtra("inputpass2", inputpass2);
			intent.putExtra("inputemail", inputemail);
			intent.putExtra("index", index);
			startActivity(intent);
			
			// This screen closes, so returning from registration does not come back to the login
			// form.
			finish();
			// 添加自定义动画
			overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
		}
		
	}
	
	/**
	 * 执行登录过程
	 * */
	class doLogin extends AsyncTask<String, String, String>
	{
		/**
		 * Before starting background thread
		 * Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog stays up until onPostExecute dismisses it.
			pDialog = new ProgressDialog(LoginActivity.this);
			pDialog.setMessage("数据处理中...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
			
			try 
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * 模拟登陆
		 * */
		@Override
		protected String doInBackground(String... args) 
		{
			// loginhash goes in the query string, while formhash and referer go in the POST body.
			url = "https://forum.example/member.php?mod=logging&androidflag=1&action=login&mobile=0&&loginsubmit=yes&loginhash="+loginhash+"";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String name = uname.getText().toString();
			String pass = upass.getText().toString();
			params.add(new BasicNameValuePair("username", name));
			params.add(new BasicNameValuePair("password", pass));
			params.add(new BasicNameValuePair("formhash", loginformhash));
			params.add(new BasicNameValuePair("referer", loginreferer));
			
			// 把数据转换为json格式
			JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
			try
			{
				// suc carries the result to onPostExecute, where -1 means a reply that could not
				// be read, 0 a refused login and any other value success. UID is only filled in
				// when the value is exactly 1.
				int success = json.getInt(SUCCESS);
				// If getInt throws, the catch below sets suc to -1.
				suc = success;
				if(success==1)
				{
					UID = json.getString("uid");
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				suc = -1;
			}
			return null;
		}
		
		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) 
		{
			// suc was written in doInBackground, which finishes before this runs, so its value
			// here is the result of this attempt.
			pDialog.dismiss();
			if(suc==-1)
			{
				Toast.makeText(LoginActivity.this, "登录失败，请稍后重试！", Toast.LENGTH_LONG).show();
			}
			else if(suc==0)
			{
				Toast.makeText(LoginActivity.this, "用户名或密码错误！", Toast.LENGTH_LONG).show();
			}
			else
			{
				// 界面只能在主线程更新
				LoginUid.setText(UID);
				// userid always equals UID; for a success value other than 1, UID still holds an
				// earlier value, which is "" on the first attempt.
				String userid = LoginUid.getText().toString();
				// commit writes synchronously, so the name and uid are stored before finish closes
				// the screen.
				SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("username", uname.getText().toString());
				editor.putString("uid", userid);
				editor.commit();
				Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_LONG).show();
				
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		}
	}
}

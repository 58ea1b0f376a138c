package com.mp.maoguo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.mp.life.LifeQnCityListActivity;
import com.mp.service.UpdateService;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.mp.xiaoxi.IndexXiaoXiActivity;
import com.mp.xinyuandan.XyActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements AMapLocationListener,
		Runnable {
	private Button more_back;
	private RelativeLayout set_myinfo, set_my_comment, set_my_message,
			set_my_state, set_my_create;
	private View set_my_state_view;
	private LinearLayout set_my_more;
	private RelativeLayout set_my_function, set_changecity_layout;
	private RelativeLayout set_my_xinyuan,set_my_notice;
	private ImageView private_mes_news;
	private TextView set_myname, set_my_state_text,set_changecity_city;
	private CircularImage set_myphoto;
	private String uid = "", username = "";
	private CommonUtil commonUtil = new CommonUtil(this);
	private ProgressDialog pd;
	private MyApplication myApplication;

	/**
	 * Sent as the "state" extra until GetMyState replaces it with the server's momstatus.
	 */
	private String state = "0";

	private View more_show_view;// 需要显示popup的View，get小标
	private ImageView set_my_notice_news;// 有新通知显示
	private String count = "0";// 获得新通知数量

	private ImageView set_my_version_news;// 有新版本的显示
	/**
	 * Server version from version.txt; 0 until Version succeeds.
	 */
	private int sVersion = 0;

	private RelativeLayout set_share;

	private LocationManagerProxy aMapLocManager = null;
	private Handler handler = new Handler();
	private AMapLocation aMapLocation;

	private String city = "";
	private TextView set_changecity_cityname;

	/**
	 * City name last shown, compared in onResume against the application's current city.
	 */
	private String thisCityName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting2);

		myApplication = (MyApplication) getApplication();

		// The version check runs only with a network, so the badge stays in its layout state when
		// offline.
		if (commonUtil.isNetworkAvailable()) {
			new Version().execute(); // 获取版本号的网络类
		}

		initAttr();

		SharedPreferences sp = getSharedPreferences("qn_address", 0);
		// Locating runs only while no city is cached under "addrname". A successful fix writes
		// that key, so later visits show the stored city and skip the progress dialog.
		if (sp.getString("addrname", "").equals("")) {
			// 初始化定位
			aMapLocManager = LocationManagerProxy.getInstance(this);
			// 设置定位数据源;
			aMapLocManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
			pd = new ProgressDialog(this);
			pd.setMessage("定位中...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			// run() fires after 12 seconds and acts only if no fix has arrived by then, so a slow
			// fix still dismisses the dialog and stops updates.
			handler.postDelayed(this, 12000);// 设置超过12秒还没定位到就停止掉
		} else {
			city = sp.getString("addrname", "");
			set_changecity_city.setText(city);
		}
	}

	private void initAttr() {
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		private_mes_news = (ImageView) findViewById(R.id.private_mes_news);
		set_my_version_news = (ImageView) findViewById(R.id.set_my_version_news);

		set_share = (RelativeLayout) findViewById(R.id.set_share);
		
		set_changecity_city=(TextView) findViewById(R.id.set_changecity_city);
		set_changecity_layout=(RelativeLayout) findViewById(R.id.set_changecity_layout);
		
		set_myinfo = (RelativeLayout) findViewById(R.id.set_myinfo);
		set_my_comment = (RelativeLayout) findViewById(R.id.set_my_comment);
		set_my_message = (RelativeLayout) findViewById(R.id.set_my_message);
		set_my_state = (RelativeLayout) findViewById(R.id.set_my_state);
		set_my_create = (RelativeLayout) findViewById(R.id.set_my_create);
		set_my_state_view = findViewById(R.id.set_my_state_view);
		set_myname = (TextView) findViewById(R.id.set_myname);
		set_my_state_text = (TextView) findViewById(R.id.set_my_state_text);
		set_myphoto = (CircularImage) findViewById(R.id.set_myphoto);
		set_my_more = (LinearLayout) findViewById(R.id.set_my_more);
		set_my_function = (RelativeLayout) findViewById(R.id.set_my_function);

		more_show_view = findViewById(R.id.more_show_view);
		
		set_changecity_cityname=(TextView) findViewById(R.id.set_changecity_cityname);
		// thisCityName must be read after the label is set so onResume can tell when the city
		// changes.
		set_changecity_cityname.setText(myApplication.getCityName());
		thisCityName=set_changecity_cityname.getText().toString();
		more_back = (Button) findViewById(R.id.more_back);

		set_my_xinyuan = (RelativeLayout) findViewById(R.id.set_my_xinyuan);
		set_my_notice=(RelativeLayout) findViewById(R.id.set_my_notice);

		set_my_notice_news = (ImageView) findViewById(R.id.set_my_notice_news);
		set_myname.setText(username);
		// The avatar URL comes from uid. With uid empty the same call is still made here, and
		// onResume repeats it only for a logged-in user.
		String ImageUrl = commonUtil.getImageUrl(uid, "middle");
		ImageLoader.getInstance(this).addTask(ImageUrl,
				set_myphoto);

		more_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});



		set_myinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		set_changecity_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				startActivity(new Intent(SettingActivity.this,LifeQnCityListActivity.class));
			}
		});
		
		set_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new SharePopup(
						SettingActivity.this,
						"妈妈地图",
						"和100万名妈妈一起探索生活好去处",
						"http://avatar.example/ucenter/data/avatar/000/03/87/07_avatar_middle.jpg",
						"http://app.example", more_show_view);
			}
		});

		set_my_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						MyCommentListActivity.class));
			}
		});

		set_my_create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						MyCreateListActivity.class));
			}
		});

		set_my_message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the server to clear the unread flag only while the badge is showing. The
				// message screen opens either way and does not wait for the task.
				if (private_mes_news.getVisibility() == View.VISIBLE
						&& commonUtil.isNetworkAvailable()) {
					new DetelePrivateMessageNotice().execute();
				}
				startActivity(new Intent(SettingActivity.this,
						MyMessageActivity.class));
			}
		});

		set_my_state.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SettingActivity.this,
								RegisterMoreMessage.class);
						intent.putExtra("state", state);
						startActivity(intent);
					}
				});

		set_my_xinyuan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						XyActivity.class));

			}
		});

		//查看系统通知
		set_my_notice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						IndexXiaoXiActivity.class));

			}
		});
		
		set_my_function.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,
						SetFunctionActivity.class));
			}
		});
	}

	// 退出登录
	public void showDeleteDialog() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View inputDialog = inflater.inflate(R.layout.exit, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog
				.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog
				.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_ok);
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
				// Clearing "userinfo" removes uid and username together; the cookie file is then
				// emptied.
				SharedPreferences sp = getSharedPreferences("userinfo", 0);
				SharedPreferences.Editor editor = sp.edit();
				editor.clear();
				editor.commit();
				setCookie("");

				Toast.makeText(SettingActivity.this, "退出成功！",
						Toast.LENGTH_SHORT).show();
				// Hides the rows that need a logged-in user, so the page stays usable until it is
				// closed.
				set_myinfo.setVisibility(View.GONE);
				set_my_state.setVisibility(View.GONE);
				set_my_state_view.setVisibility(View.GONE);
				set_my_more.setVisibility(View.GONE);
				logout = true;
				dialog.dismiss();
			}
		});
	}

	private boolean logout = false;

	@Override
	public void onBackPressed() {
		// Calls finish before the default back handling.
		finish();
		super.onBackPressed();
	}

	class HaveNewNotice extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> pras = new ArrayList<NameValuePair>();
			String url = "http://app.example//api/appxq/myprompt.php?op=get";
			JSONParser jParser = new JSONParser(SettingActivity.this);
			JSONObject object = jParser.makeHttpRequest(url, "GET", pras);
			try {
				JSONObject jobj = object.getJSONObject("data");
				// count is a field, so a failed parse returns whatever count held before, "0" on
				// first use.
				count = jobj.get("count").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return count;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Only an exact "0" hides the notice badge.
			if (result.equals("0")) {// 没有通知者
				set_my_notice_news.setVisibility(View.GONE);
			} else {
				set_my_notice_news.setVisibility(View.VISIBLE);
			}
		}
	}

	// 当前是否有新的版本
	class Version extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String versionUrl = "http://download.example/androidAPK/app/version.txt";

			URL url = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				url = new URL(versionUrl);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				is = conn.getInputStream();
				// Reads bytes until the end of the response, widening each byte to one char. The
				// trimmed body must be a plain integer for parseInt to accept it.
				StringBuffer sb = new StringBuffer();
				int c;
				while ((c = is.read()) != -1) {
					sb.append((char) c);
				}
				// If the fetch throws an IOException or the body is not a number, sVersion keeps
				// its previous value, 0 on first run.
				sVersion = Integer.parseInt(sb.toString().trim());

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} finally {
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
			// Shows the new-version badge only when the server number is strictly greater than the
			// local one.
			if (MyApplication.localVersion < sVersion) {
				set_my_version_news.setVisibility(View.VISIBLE);
			} else {
				set_my_version_news.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Compares against sVersion as last set by Version. Until that task stores a value, sVersion
	 * is 0.
	 */
	public void checkVersion() {
		if (MyApplication.localVersion < sVersion) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("软件升级")
					.setMessage("发现新版本,建议(在连接wifi的情况下)立即更新使用.")
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent updateIntent = new Intent(
											SettingActivity.this,
											UpdateService.class);
									updateIntent.putExtra("app_name",
											getResources().getString(
													R.string.app_name));
									updateIntent
											.setAction("com.mp.service.UpdateService");
									startService(updateIntent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			alert.create().show();
		} else {
			Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	private void setCookie(String cookie) {
		FileOutputStream fos;
		try {
			// MODE_PRIVATE replaces the file contents, so writing "" leaves cookie.txt empty.
			fos = this.openFileOutput("cookie.txt", MODE_PRIVATE);
			fos.write(cookie.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the screen leaves the foreground, whether or not a fix
		// arrived.
		stopLocation();
		MobclickAgent.onPause(SettingActivity.this);
	}

	/**
	 * Nulling the manager makes repeat calls a no-op. This matters because onPause, a successful
	 * fix and the timeout can each call this.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private double small = 0;
	private double big = 0;

	// 当定位成功时要做什么
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				String citycode = locBundle.getString("citycode");
				String desc = locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")");
			Toast.makeText(
					this,
					"当前位置："+location.getProvince() + location.getCity()
							+ location.getDistrict(), Toast.LENGTH_SHORT)
					.show();

			// 城市为空时退而使用省份
			if (!"".equals(location.getCity())) {
				set_changecity_city.setText(location.getCity()
						.replace("市", ""));

			} else if (!"".equals(location.getProvince())) {
				set_changecity_city.setText(location.getProvince()
						.replace("市", ""));

			}

			SharedPreferences adres = getSharedPreferences("qn_address", 0);
			SharedPreferences.Editor adresEdit = adres.edit();
			// Saving here is what lets onCreate skip locating next time.
			adresEdit.putString("addrname", set_changecity_city.getText().toString());
			adresEdit.commit();

			// small takes the latitude and big the longitude. They are stored as strings under the
			// same names, next to a yyyyMMdd stamp of the day of the fix.
			small = geoLat;
			big = geoLng;

			city = set_changecity_city.getText().toString();

			SharedPreferences sp = getSharedPreferences("myPositionInfo", 0);
			SharedPreferences.Editor edit = sp.edit();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(System.currentTimeMillis());

			edit.putString("date", sdf.format(date));
			edit.putString("small", small + "");
			edit.putString("big", big + "");
			edit.commit();

			// Stop updates before closing the dialog. pd exists only on the path where updates
			// were requested, which is also the only path that delivers this callback.
			stopLocation();// 销毁掉定位
			pd.dismiss();// 关闭定位的progressDialog
		}
	}

	// 当定位超过12秒就停止
	@Override
	public void run() {
		// aMapLocation is set only by a successful fix, so null here means the 12-second wait ran
		// out.
		if (aMapLocation == null) {
			pd.dismiss();
			Toast.makeText(SettingActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
			stopLocation();// 销毁掉定位
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");
		// An empty uid ends the screen, which also covers the state right after logout clears
		// "userinfo".
		if (uid.equals("")) {
			finish();
		} else {
			String ImageUrl = commonUtil
					.getImageUrl(uid, "middle");
			ImageLoader.getInstance(this).addTask(ImageUrl, set_myphoto);
		}

		// Notices and status are fetched on every resume, and only for a logged-in user with a
		// network.
		if (!uid.equals("") && commonUtil.isNetworkAvailable()) {
			new GetPrivateMessageNotice().execute(); // 这是站内通知
			new GetMyState().execute(); // 得到状态
		}
		
		// Refreshes the label only when the application's city differs, for example after a choice
		// made in LifeQnCityListActivity.
		if(!thisCityName.equals(myApplication.getCityName())){//城市名刷新
			set_changecity_cityname.setText(myApplication.getCityName());
			thisCityName=set_changecity_cityname.getText().toString();
		}

		MobclickAgent.onResume(this);
	}

	class DetelePrivateMessageNotice extends
			AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pras = new ArrayList<NameValuePair>();
			String url = "http://app.example//api/appxq/mynewpm.php?op=update";
			JSONParser jParser = new JSONParser(SettingActivity.this);
			JSONObject json = jParser.makeHttpRequest(url, "GET", pras);
			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.get("success").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any reply but "1", including an empty result after a parse failure, leaves the badge
			// visible.
			if (result.equals("1")) {
				private_mes_news.setVisibility(View.GONE);
			} else {
				private_mes_news.setVisibility(View.VISIBLE);
			}
		}
	}

	class GetPrivateMessageNotice extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pras = new ArrayList<NameValuePair>();
			String url = "http://app.example//api/appxq/mynewpm.php?op=get";
			JSONParser jParser = new JSONParser(SettingActivity.this);
			JSONObject json = jParser.makeHttpRequest(url, "GET", pras);
			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				result = data.get("newpmnum").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only an exact "0" hides the badge. The empty string returned on a JSON failure shows
			// it.
			if (result.equals("0")) {
				private_mes_news.setVisibility(View.GONE);
			} else {
				private_mes_news.setVisibility(View.VISIBLE);
			}
		}
	}

	class GetMyState extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pras = new ArrayList<NameValuePair>();
			String url = "http://app.example/home.php?mod=space&do=profile&&from=space&androidflag=1";
			JSONParser jParser = new JSONParser(SettingActivity.this);
			JSONObject json = jParser.makeHttpRequest(url, "GET", pras);
			String result = "";
			try {
				JSONObject data = json.getJSONObject("data");
				// 标记妈妈的状态
				state = data.get("momstatus").toString();
				result = data.get("momstatus_desc").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			set_my_state_text.setText(result);
		}
	}


}

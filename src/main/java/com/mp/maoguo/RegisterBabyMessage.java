/*
 * Lets a user pick a baby's gender and birthday, then posts them with the formhash from the
 * launching Intent to a profile endpoint. Gender comes from a two-option dialog that sets the
 * display text and a tag of "1" or "2" on the gender view. The birthday comes from a
 * DatePickerDialog that fills birthyear, birthmonth and birthday. A "state" extra clears
 * register_boolean, so a successful submit only closes the screen instead of opening
 * IndexMainActivity, and back navigation sends state "1" to RegisterMoreMessage.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.IndexMainActivity;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterBabyMessage extends Activity {

	private TextView baby_message_gender,baby_message_birthday,baby_message_submit;
	private Calendar ca;
	private Button baby_message_back;
	/**
	 * Empty until a date is picked; volidate refuses to submit while the birthday still shows its
	 * initial text, so a pick always comes first.
	 */
	private String birthyear = "" , birthmonth = "", birthday = "";
	private String formhash = "";
	private CommonUtil commonUtil = new CommonUtil(RegisterBabyMessage.this);
	private JSONParser jp = new JSONParser(RegisterBabyMessage.this);
	/**
	 * Replaced by the "state" extra when one is present; register_boolean stays true only when it
	 * is absent.
	 */
	private String state = "0";
	private boolean register_boolean = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_baby_message);
		
		initAttr();
	}
	
	private void initAttr()
	{
		// get formhash
		formhash = getIntent().getStringExtra("formhash");
		if (getIntent().getStringExtra("state") != null)
		{
			register_boolean = false;
			state = getIntent().getStringExtra("state");
		}
		
		baby_message_gender = (TextView)findViewById(R.id.baby_message_gender);
		baby_message_birthday = (TextView)findViewById(R.id.baby_message_birthday);
		
		baby_message_submit = (TextView)findViewById(R.id.baby_message_submit);
		baby_message_back = (Button)findViewById(R.id.baby_message_back);
		
		baby_message_gender.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterBabyMessage.this);
				final AlertDialog dialog = builder.create();
				
				// Each option in this layout sets the text and tag on the gender view and then
				// dismisses the dialog.
				View inflater = LayoutInflater.from(RegisterBabyMessage.this).inflate(R.layout.register_baby_message_gender,null);
				TextView baby_gender_boy = (TextView)inflater.findViewById(R.id.baby_gender_boy);
				TextView baby_gender_girl = (TextView)inflater.findViewById(R.id.baby_gender_girl);
				
				dialog.setView(inflater);
				
				baby_gender_boy.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						baby_message_gender.setText("男孩");
						// The tag is what SubmitData sends as babygender, while volidate checks
						// only the displayed text.
						baby_message_gender.setTag("1");
						dialog.dismiss();
					}
				});
				baby_gender_girl.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						baby_message_gender.setText("女孩");
						baby_message_gender.setTag("2");
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
		
		baby_message_submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Short-circuits like the register form: no network check and no task unless both
				// selections were made.
				if (volidate() && commonUtil.isNetworkAvailable())
				{
					new SubmitData().execute();
				}
			}
		});
		
		baby_message_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterBabyMessage.this,RegisterMoreMessage.class);
				if (getIntent().getStringExtra("state") != null) {
					intent.putExtra("state", "1");
				}
				startActivity(intent);
				finish();
			}
		});
		
		//baby_message_birthday
		ca = Calendar.getInstance();
		birthdayTimeLoad();
	}
	
	/**
	 * Compares the shown text with the initial labels; the birthday is checked first, so with
	 * nothing chosen only the birthday toast appears.
	 */
	private boolean volidate(){
		boolean flag = false;
		String time = baby_message_birthday.getText().toString();
		String gender = baby_message_gender.getText().toString();
		
		if (time.equals("宝贝生日")) {
			Toast.makeText(this, "请选择宝贝生日", Toast.LENGTH_SHORT).show();
		}else if (gender.equals("宝贝性别")) {
			Toast.makeText(this, "请选择宝贝性别", Toast.LENGTH_SHORT).show();
		}else {
			flag = true;
		}
		return flag;
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity by default, and RegisterMoreMessage is still
		// started afterwards.
		super.onBackPressed();
		Intent intent = new Intent(RegisterBabyMessage.this,RegisterMoreMessage.class);
		if (getIntent().getStringExtra("state") != null) {
			intent.putExtra("state", "1");
		}
		startActivity(intent);
		finish();
	}
	
	// 宝贝生日时间加载
	private void birthdayTimeLoad()
	{
		String time = baby_message_birthday.getText().toString();

		// With the initial label, a year Y becomes "Y年0月1日", which parses to y=Y, m=0 and d=1.
		if (time.equals("宝贝生日"))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年");
			time = sdf.format(new Date()) + "0月1日";
		}

		String y = time.substring(0, time.indexOf("年"));

		String m = time.substring(time.indexOf("年") + 1, time.indexOf("月"));

		String d = time.substring(time.indexOf("月") + 1, time.indexOf("日"));

		int year = Integer.parseInt(y);
		int monthOfYear = Integer.parseInt(m);
		int dayOfMonth = Integer.parseInt(d);
		// Calendar months are 0-based, so the parsed month goes in unchanged; with m=0 ca becomes
		// January 1 of the current year.
		ca.set(year, monthOfYear, dayOfMonth);

		baby_message_birthday.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The picker opens on ca's date, and onDateSet updates ca, so after one pick the
				// dialog reopens on the chosen date.
				new DatePickerDialog(RegisterBabyMessage.this,new DatePickerDialog.OnDateSetListener()
				{

					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth)
					{
						// The picker's month is 0-based: picking March gives 2, which is shown and
						// stored as "3", and the subtraction below restores 2 for ca.
						monthOfYear++;
						baby_message_birthday.setText(year + "年"+ monthOfYear + "月" + dayOfMonth + "日");
						
						ca.set(year, monthOfYear - 1, dayOfMonth);
						
						birthyear = year+"";
						birthmonth = monthOfYear+"";
						birthday = dayOfMonth+"";
					}
				}, ca.get(Calendar.YEAR),ca.get(Calendar.MONTH),ca.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	class SubmitData extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {

			List<NameValuePair> parmas = new ArrayList<NameValuePair>();
			parmas.add(new BasicNameValuePair("formhash", formhash));
			// duedate and editsubmit are sent as fixed values on every submit.
			parmas.add(new BasicNameValuePair("duedate", "0"));
			parmas.add(new BasicNameValuePair("editsubmit", "1"));
			parmas.add(new BasicNameValuePair("babygender", baby_message_gender.getTag().toString()));
			
			if (birthmonth.length() == 1)
			{
				// int plus String concatenates, so "3" becomes "03"; a rerun leaves it unchanged
				// because the length is then 2.
				birthmonth = 0+ birthmonth;
			}

			if (birthday.length() == 1)
			{
				birthday = 0 + birthday;
			}
			
			// The date is joined as yyyyMMdd, e.g. March 5 of year Y gives "Y0305".
			parmas.add(new BasicNameValuePair("babybirthday",birthyear + birthmonth + birthday));

			String url = "http://community.example/home.php?mod=spacecp&ac=momstatus&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", parmas);

			// result stays "" when "data" or "result" is missing, and onPostExecute treats that as
			// failure.
			String result = "";
			try {
				JSONObject da = json.getJSONObject("data");
				result = da.getString("result");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || result.equals(""))
			{
				Toast.makeText(RegisterBabyMessage.this, "设置失败，请重试",Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(RegisterBabyMessage.this, "设置成功！",Toast.LENGTH_SHORT).show();
			// Only the registration flow, which has no "state" extra, goes on to the main screen;
			// in both cases this screen closes.
			if (register_boolean)
			{
				Intent intent = new Intent(RegisterBabyMessage.this,IndexMainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}
	
}

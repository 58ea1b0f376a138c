/*
 * Lets the user pick a due date and posts it to the server's mom-status endpoint with the form
 * token received from the launching screen. The date label is both what the user sees and what
 * birthdayTimeLoad parses to seed the picker. onDateSet fills the year, month and day fields that
 * SubmitData later zero-pads and joins. Both back paths reopen RegisterMoreMessage. A launch
 * without a "state" extra counts as registration, which ends on the main screen after a successful
 * post.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class RegisterGetBabyDayActivity extends Activity
{
	/**
	 * While this label still shows its default placeholder text, no date has been picked and the
	 * year, month and day fields are still empty.
	 */
	private TextView register_get_baby_date_time;
	/**
	 * Holds the date the picker opens on, with a zero-based month. It is seeded once by
	 * birthdayTimeLoad and moved on each pick.
	 */
	private Calendar ca;
	/**
	 * These three fields are filled only in onDateSet, with a one-based month. SubmitData pads
	 * them to two digits.
	 */
	private String birthyear = "";
	private String birthmonth = "";
	private String birthday = "";
	
	private TextView register_get_baby_date_submit;
	
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	
	private Button register_get_baby_date_back;
	
	private String formhash = "";
	private String state = "0";
	/**
	 * True only when no "state" extra arrived. onPostExecute uses it to decide whether to open the
	 * main screen.
	 */
	private boolean register_boolean = true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_get_baby_date);
		initAttr();
	}

	private void initAttr()
	{
		// This is the token posted back by SubmitData; getStringExtra gives null when the launcher
		// did not pass it.
		formhash = getIntent().getStringExtra("formhash");
		if (getIntent().getStringExtra("state")!= null)
		{
			register_boolean = false;
			state = getIntent().getStringExtra("state");
		}
		register_get_baby_date_time = (TextView) findViewById(R.id.register_get_baby_date_time);
		register_get_baby_date_submit = (TextView) findViewById(R.id.register_get_baby_date_submit);
		register_get_baby_date_back = (Button) findViewById(R.id.register_get_baby_date_back);
		
		register_get_baby_date_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The status screen finished itself after starting this one, so it is started
				// again rather than returned to. Passing "2" preselects its due-date choice.
				Intent intent = new Intent(RegisterGetBabyDayActivity.this, RegisterMoreMessage.class);
				if(getIntent().getStringExtra("state")!= null)
				{
					intent.putExtra("state", "2");
				}
				startActivity(intent);
				RegisterGetBabyDayActivity.this.finish();
			}
		});
		register_get_baby_date_submit.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Submitting is blocked until a date is picked, because before that the birth
				// fields are empty. With no network the click does nothing and shows no message.
				if (register_get_baby_date_time.getText().toString().equals("预产期"))
				{
					Toast.makeText(RegisterGetBabyDayActivity.this, "请选择预产期", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(commonUtil.isNetworkAvailable())
					{
						new SubmitData().execute();
					}
				}
			}
		});
		ca = Calendar.getInstance();
		birthdayTimeLoad();
	}
	
	@Override
	public void onBackPressed()
	{
		// After the default handling, this opens the status screen the same way the back button
		// does.
		super.onBackPressed();
		Intent intent = new Intent(this, RegisterMoreMessage.class);
		if(getIntent().getStringExtra("state")!= null)
		{
			intent.putExtra("state", "2");
		}
		startActivity(intent);
		this.finish();
	}
	
	private void birthdayTimeLoad()
	{
		SimpleDateFormat sdf = null;
		// On the placeholder, today's date is formatted in the same pattern the label uses, so the
		// parsing below only has to handle one format.
		String time = register_get_baby_date_time.getText().toString();
		if(time.equals("预产期"))
		{	
			sdf = new SimpleDateFormat("yyyy年MM月dd日");
			time = sdf.format(new Date());
		}
		// The text is split at the three unit characters. For month 3, day 7, this gives m = "3"
		// and d = "7", and ca then gets month index 2.
		String y = time.substring(0, time.indexOf("年"));
		String m = time.substring(time.indexOf("年") + 1, time.indexOf("月"));
		String d = time.substring(time.indexOf("月") + 1, time.indexOf("日"));
		int year = Integer.parseInt(y);
		int month = Integer.parseInt(m);
		int day = Integer.parseInt(d);
		// Calendar months are zero-based, the displayed month is not
		ca.set(year, month - 1, day);
		register_get_baby_date_time.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// ca already holds a zero-based month, which is what the picker expects for its
				// initial month.
				new DatePickerDialog(RegisterGetBabyDayActivity.this, new DatePickerDialog.OnDateSetListener()
				{
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						// monthOfYear is zero-based, so the label and birthmonth add 1 while ca
						// keeps the raw value. Picking the 7th of March gives monthOfYear 2, the
						// label shows 3, and birthmonth is "3".
						register_get_baby_date_time.setText(new StringBuilder().append(year).append("年")
								.append(monthOfYear + 1).append("月").append(dayOfMonth).append("日").toString());
						ca.set(year, monthOfYear, dayOfMonth);
						birthyear = new StringBuilder().append(year).toString();
						birthmonth = new StringBuilder().append(monthOfYear + 1).toString();
						birthday = new StringBuilder().append(dayOfMonth).toString();
					}
				}, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH),
						ca.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}
	
	class SubmitData extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("editsubmit", "1"));
			params.add(new BasicNameValuePair("babygender", "0"));
			params.add(new BasicNameValuePair("babybirthday", "0"));
			// "3" becomes "03" and "7" becomes "07", so duedate is the year followed by "0307".
			// Values already two digits long are left alone, so a retry does not pad them twice.
			if(birthmonth.length() == 1)
				birthmonth = "0" + birthmonth;
			if(birthday.length() == 1)
				birthday = "0" + birthday;
			params.add(new BasicNameValuePair("duedate", birthyear + birthmonth + birthday));
			String url = "http://app-server.example/home.php?mod=spacecp&ac=momstatus&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = "";
			try
			{
				// When a JSONException occurs, the result stays "", which onPostExecute reports as
				// a failure.
				result = json.getJSONObject("data").getString("result");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// An empty result means the reply could not be read. The screen stays open for another try.
			if (result == null || result.equals(""))
			{
				Toast.makeText(RegisterGetBabyDayActivity.this, "设置失败，请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			// In registration mode the success toast shows and the main screen opens. In edit mode
			// the activity just finishes.
			if (register_boolean)
			{
				Toast.makeText(RegisterGetBabyDayActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(RegisterGetBabyDayActivity.this, IndexMainActivity.class);
				startActivity(intent);
			}
			RegisterGetBabyDayActivity.this.finish();
		}
	}

}

/*
 * Asks the user to choose one of four states, posts the choice, and routes to the next screen.
 * onCreate starts GetHiddenData to fetch the form token into formhash, then binds the views.
 * Choosing a row highlights its icon and stores the status code "1"–"4" in the next button's tag.
 * SubmitData posts that tag and, on success, opens the baby-details screen for 1 or the due-date
 * screen for 2, passing the token along, or ends for 3 and 4. A "state" extra marks edit mode: the
 * matching row is preselected, the back button is shown, and the back key needs a double press.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.IndexMainActivity;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMoreMessage extends Activity
{
	/**
	 * Each row has an icon; the selected row's icon is set to list_edit1 and the others to
	 * list_edit.
	 */
	private LinearLayout layout_wyxbb;
	private LinearLayout layout_wyjhy;
	private LinearLayout layout_wzbyz;
	private LinearLayout layout_wdzgz;
	
	private ImageView image_wyxbb;
	private ImageView image_wyjhy;
	private ImageView image_wzbyz;
	private ImageView image_wdzgz;
	
	private TextView register_more_back;
	/**
	 * The tag holds the chosen status, "1" to "4", or "" when nothing is chosen. SubmitData sends
	 * it as momstatus, and onPostExecute routes on it.
	 */
	private TextView register_more_next;
	
	private JSONParser jp = new JSONParser(this);
	
	private CommonUtil commonUtil = new CommonUtil(this);
	
	/**
	 * Filled in by GetHiddenData. SubmitData sends whatever value is present when it runs, which
	 * may still be "".
	 */
	private String formhash = "";
	
	/**
	 * Time of the last back press that showed the exit hint, used for the 2000 ms double-press
	 * window.
	 */
	private long m_exitTime = 0;
	/**
	 * Stays "0" without a "state" extra. Any other value is forwarded to the next screens and
	 * switches the back key to double-press mode.
	 */
	private String state = "0";
	private boolean register_boolean = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_more_message);
		// The token fetch starts only when the network is available; otherwise formhash stays "".
		if (commonUtil.isNetworkAvailable())
		{
			GetHiddenData getHiddenData = new GetHiddenData();
			getHiddenData.execute();
		}
		initAttr();
	}

	private void initAttr()
	{
		layout_wyxbb = (LinearLayout) findViewById(R.id.layout_wyxbb);
		layout_wyjhy = (LinearLayout) findViewById(R.id.layout_wyjhy);
		layout_wzbyz = (LinearLayout) findViewById(R.id.layout_wzbyz);
		layout_wdzgz = (LinearLayout) findViewById(R.id.layout_wdzgz);
		
		image_wyxbb = (ImageView) findViewById(R.id.image_wyxbb);
		image_wyjhy = (ImageView) findViewById(R.id.image_wyjhy);
		image_wzbyz = (ImageView) findViewById(R.id.image_wzbyz);
		image_wdzgz = (ImageView) findViewById(R.id.image_wdzgz);
		
		register_more_back = (TextView) findViewById(R.id.register_more_back);
		register_more_next = (TextView) findViewById(R.id.register_more_next);
		// Without an initial tag, getTag() would return null and the toString() check on the next
		// button would throw.
		register_more_next.setTag("");
		
		layout_wyxbb.setOnClickListener(new click());
		layout_wyjhy.setOnClickListener(new click());
		layout_wzbyz.setOnClickListener(new click());
		layout_wdzgz.setOnClickListener(new click());
		register_more_next.setOnClickListener(new click());
		
		// Values outside "1"–"4" still set edit mode but select nothing, leaving the tag "". The
		// back button appears only in edit mode and just finishes.
		if (getIntent().getStringExtra("state") != null)
		{
			register_boolean = false;
			state = getIntent().getStringExtra("state");
			if (getIntent().getStringExtra("state").equals("1"))
			{
				image_wyxbb.setImageResource(R.drawable.list_edit1);
				register_more_next.setTag("1");
				register_more_next.setText("下一步");
			}
			else if (getIntent().getStringExtra("state").equals("2"))
			{
				image_wyjhy.setImageResource(R.drawable.list_edit1);
				register_more_next.setTag("2");
				register_more_next.setText("下一步");	
			}
			else if (getIntent().getStringExtra("state").equals("3"))
			{
				image_wzbyz.setImageResource(R.drawable.list_edit1);
				register_more_next.setTag("3");
				register_more_next.setText("完成");	
			}
			else if (getIntent().getStringExtra("state").equals("4"))
			{
				image_wdzgz.setImageResource(R.drawable.list_edit1);
				register_more_next.setTag("4");
				register_more_next.setText("完成");	
			}
			register_more_back.setVisibility(View.VISIBLE);
			register_more_back.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handle = true;
		// A back key-down is handled here and returns true so it is consumed. Every other event
		// goes to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// With state "0" the activity finishes at once. Otherwise the first press shows a hint
			// and records the time; since m_exitTime starts at 0, the first press always shows the
			// hint. A press 1500 ms later finishes; one 2500 ms later shows the hint again and
			// restarts the window.
			if(state.equals("0"))
			{
				finish();
			}
			else
			{
				if ((System.currentTimeMillis() - m_exitTime) > 2000)
				{
					Toast.makeText(RegisterMoreMessage.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					m_exitTime = System.currentTimeMillis();
				}
				else
				{
					finish();
				}
			}
		}
		else
		{
			handle = super.dispatchKeyEvent(event);
		}
		return handle;
	}

	/**
	 * One listener class serves the four rows and the next button, dispatching on the view id.
	 */
	class click implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.layout_wyxbb:
					image_wyxbb.setImageResource(R.drawable.list_edit1);
					image_wyjhy.setImageResource(R.drawable.list_edit);
					image_wzbyz.setImageResource(R.drawable.list_edit);
					image_wdzgz.setImageResource(R.drawable.list_edit);
					register_more_next.setTag("1");
					register_more_next.setText("下一步");
					break;
				case R.id.layout_wyjhy:
					image_wyxbb.setImageResource(R.drawable.list_edit);
					image_wyjhy.setImageResource(R.drawable.list_edit1);
					image_wzbyz.setImageResource(R.drawable.list_edit);
					image_wdzgz.setImageResource(R.drawable.list_edit);
					register_more_next.setTag("2");
					register_more_next.setText("下一步");
					break;
				case R.id.layout_wzbyz:
					image_wyxbb.setImageResource(R.drawable.list_edit);
					image_wyjhy.setImageResource(R.drawable.list_edit);
					image_wzbyz.setImageResource(R.drawable.list_edit1);
					image_wdzgz.setImageResource(R.drawable.list_edit);
					register_more_next.setTag("3");
					register_more_next.setText("完成");
					break;
				case R.id.layout_wdzgz:
					image_wyxbb.setImageResource(R.drawable.list_edit);
					image_wyjhy.setImageResource(R.drawable.list_edit);
					image_wzbyz.setImageResource(R.drawable.list_edit);
					image_wdzgz.setImageResource(R.drawable.list_edit1);
					register_more_next.setTag("4");
					register_more_next.setText("完成");
					break;
				// A status must be chosen first. With no network the click silently does nothing.
				case R.id.register_more_next:
					if (register_more_next.getTag().toString().equals(""))
					{
						Toast.makeText(RegisterMoreMessage.this, "请选择您现在的状态", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(commonUtil.isNetworkAvailable())
						{
							new SubmitData().execute();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sends a GET to the same endpoint and copies data.formhash into the field. A JSON failure
	 * leaves formhash unchanged, and there is no post-execute step.
	 */
	class GetHiddenData extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arg0)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://app-server.example/home.php?mod=spacecp&ac=momstatus&androidflag=1";
			JSONObject object = jp.makeHttpRequest(url, "GET", params);
			try
			{
				JSONObject secobj = object.getJSONObject("data");
				formhash = secobj.getString("formhash");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Posts the chosen status, with the gender, birthday and due-date fields sent as "0".
	 */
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
			params.add(new BasicNameValuePair("duedate", "0"));
			params.add(new BasicNameValuePair("momstatus", register_more_next.getTag().toString()));
			String url = "http://app-server.example/home.php?mod=spacecp&ac=momstatus&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = "";
			try
			{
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
			// Only "1" counts as success. An empty string from a JSON failure, or any other value,
			// shows the failure toast and keeps the screen open.
			if(result.equals("1"))
			{
				// The next screen receives formhash so it can post without fetching again. It
				// receives state only when it is not "0", so it can tell edit mode from
				// registration.
				if (register_more_next.getTag().toString().equals("1"))
				{
					Intent intent = new Intent(RegisterMoreMessage.this, RegisterBabyMessage.class);
					if(!state.equals("0"))
						intent.putExtra("state", state);
					intent.putExtra("formhash", formhash);
					startActivity(intent);
				}
				else if (register_more_next.getTag().toString().equals("2"))
				{
					Intent intent = new Intent(RegisterMoreMessage.this, RegisterGetBabyDayActivity.class);
					intent.putExtra("formhash", formhash);
					if(!state.equals("0"))
						intent.putExtra("state", state);
					startActivity(intent);
				}
				else
				{
					// Statuses 3 and 4 end the flow: registration mode opens the main screen, and
					// edit mode shows a completion toast.
					if (register_boolean )
					{
						Intent intent = new Intent(RegisterMoreMessage.this, IndexMainActivity.class);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(RegisterMoreMessage.this, "设置完成", Toast.LENGTH_SHORT).show();
					}
					
				}
				// The screen closes after every success. That is why the due-date screen starts
				// this one again when the user goes back.
				RegisterMoreMessage.this.finish();
			}
			else
			{
				Toast.makeText(RegisterMoreMessage.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

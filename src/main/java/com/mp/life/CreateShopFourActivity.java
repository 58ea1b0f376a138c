/*
 * Last step of creating a shop, event or nearby-trip place. initAttr fills the form from intent
 * extras, the saved address and the current coordinates, and wires the photo controls, the address
 * row and the save button. The address row opens a map dialog that can re-confirm the address.
 * Save checks the name and calls submit, whose background post() uploads the images and then sends
 * a new thread whose address field names depend on fid. On success posted() sets the application's
 * create-shop flag and closes the screen.
 */
package com.mp.life;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建商家、活动或周边游的最后一步：名称、介绍、图片和地址，发成 fid 版块的新帖。
 * extras（来自第二步的发帖表单）：formhash、posttime、searchText（名称）、fid、fromnofid。
 * 创建成功后置 createShopState，第三、二、一步回到前台时依次关闭。
 */
public class CreateShopFourActivity extends PhotoPostActivity {
	/**
	 * Source of the city id sent with the thread and holder of the create-shop flag set after
	 * success.
	 */
	private MyApplication myApplication;
	private TextView create_shop_four_addr;
	private EditText create_shop_four_name, create_shop_four_content;
	/**
	 * Filled from the intent extras; posttime comes from the earlier step's post form and is sent
	 * back unchanged.
	 */
	private String fid = "", posttime = "", fromnofid = "";
	// 地址和坐标（经度,纬度），默认是我的位置
	private String address = "", mapapimark = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_shop_four);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		myApplication = (MyApplication) this.getApplication();
		initAttr();
	}

	private void initAttr() {
		// Goes into the inherited formhash field, so this one hash from the earlier form serves
		// both the image upload URLs and the thread post.
		formhash = getIntent().getStringExtra("formhash");
		posttime = getIntent().getStringExtra("posttime");
		fid = getIntent().getStringExtra("fid");
		fromnofid = getIntent().getStringExtra("fromnofid");
		address = getSharedPreferences("myPositionInfo", 0).getString("addr", "");
		mapapimark = MyApplication.mybig + "," + MyApplication.mysmall;
		initPhotos(R.id.create_shop_four_back, R.id.create_shop_four_add, R.id.create_shop_four_delete,
				R.id.create_shop_four_gridView, R.id.create_shop_four_image_layout, R.id.create_shop_four_image);
		create_shop_four_name = (EditText) findViewById(R.id.create_shop_four_name);
		create_shop_four_content = (EditText) findViewById(R.id.create_shop_four_content);
		create_shop_four_addr = (TextView) findViewById(R.id.create_shop_four_addr);
		// Prefilled with the text searched in an earlier step; the user may still edit it before
		// saving.
		create_shop_four_name.setText(getIntent().getStringExtra("searchText"));
		create_shop_four_addr.setText(address);
		findViewById(R.id.create_shop_four_addr_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapDialog();
			}
		});
		findViewById(R.id.create_shop_four_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the name is required; content, photos and address may all be empty.
				if (create_shop_four_name.getText().toString().trim().equals("")) {
					ToastUtil.show(CreateShopFourActivity.this, "请输入名称");
				} else if (commonUtil.isNetworkAvailable()) {
					submit("正在创建...");
				}
			}
		});
	}

	/**
	 * 地图上确认位置：标出我的位置和地址，确定后用作这个地方的地址和坐标
	 */
	private void showMapDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
		dialog.setContentView(R.layout.create_four_map);
		final MapView mapView = (MapView) dialog.findViewById(R.id.create_four_map_mapview);
		final TextView textview = (TextView) dialog.findViewById(R.id.create_four_map_textview);
		// The MapView lives in a dialog, so its lifecycle is driven by hand: onCreate here,
		// onResume after show, and onPause then onDestroy when the dialog is dismissed.
		mapView.onCreate(null);
		AMap aMap = mapView.getMap();
		// LatLng takes latitude first, so mysmall is used as latitude and mybig as longitude.
		LatLng my = new LatLng(MyApplication.mysmall, MyApplication.mybig);
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(my).title("我的位置")
				.icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(my, 15));
		// The text shown is the saved address from preferences, not a lookup of the map position.
		textview.setText(getSharedPreferences("myPositionInfo", 0).getString("addr", ""));
		dialog.findViewById(R.id.create_four_map_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.create_four_map_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK takes the shown text and re-reads the current coordinates; nothing in this
				// dialog changes either, so both match the stored position.
				address = textview.getText().toString();
				mapapimark = MyApplication.mybig + "," + MyApplication.mysmall;
				create_shop_four_addr.setText(address);
				dialog.dismiss();
			}
		});
		// Runs on every dismissal, whether from back, from OK or from the system, so the map is
		// always released.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				mapView.onPause();
				mapView.onDestroy();
			}
		});
		dialog.show();
		mapView.onResume();
	}

	// 各版块帖子的地址字段前缀：173 商家、165 活动、163 周边游
	private String fieldPrefix() {
		// Any fid other than "165" or "163", including "173", falls through to goodshop. For
		// example, fid "165" yields the fields zmactivityaddress and zmactivitymapapimark.
		if (fid.equals("165")) {
			return "zmactivity";
		} else if (fid.equals("163")) {
			return "place";
		}
		return "goodshop";
	}

	@Override
	protected String post() {
		// Runs on the background thread before the thread post, so the returned attachment ids can
		// be sent with it.
		String attachnew = uploadImages("http://lifeapp.example", fid, "shop_");
		String prefix = fieldPrefix();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formhash", formhash));
		params.add(new BasicNameValuePair("posttime", posttime));
		params.add(new BasicNameValuePair("fromnofid", fromnofid));
		// The same fid is sent as newthfid, as fid and in the URL.
		params.add(new BasicNameValuePair("newthfid", fid));
		params.add(new BasicNameValuePair("fid", fid));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("subject", create_shop_four_name.getText().toString()));
		params.add(new BasicNameValuePair("message", create_shop_four_content.getText().toString()));
		params.add(new BasicNameValuePair("yuncityid", myApplication.getCityid()));
		params.add(new BasicNameValuePair(prefix + "address", address));
		params.add(new BasicNameValuePair(prefix + "mapapimark", mapapimark));
		params.add(new BasicNameValuePair("attachnew_android", attachnew));
		String url = "http://lifeapp.example/forum.php?mod=post&androidflag=1&action=newthread&topicsubmit=yes&fromapp=1&fid="
				+ fid + "&uid=" + uid;
		JSONObject json = jp.makeHttpRequest(url, "POST", params);
		// Stays empty when the reply has no success key, which posted() reports as failure.
		String res = "";
		try {
			res = json.getString("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void posted(String result) {
		// Only "1" counts as success here, whereas the card screens accept anything other than
		// "0".
		if (result.equals("1")) {
			Toast.makeText(this, "创建成功！", Toast.LENGTH_SHORT).show();
			// 前面三步回到前台时关闭
			myApplication.setCreateShopState(true);
			finish();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		} else {
			Toast.makeText(this, "创建失败", Toast.LENGTH_SHORT).show();
		}
	}
}

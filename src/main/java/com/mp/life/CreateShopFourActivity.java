package com.mp.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
public class CreateShopFourActivity extends Activity {
	private static final int PHOTOHRAPH = 1;// 拍照
	private static final int PHOTOZOOM = 2;// 相册
	private static final String IMAGE_UNSPECIFIED = "image/*";

	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private MyApplication myApplication;
	private Button create_shop_four_back, create_shop_four_add,
			create_shop_four_delete;
	private TextView create_shop_four_save, create_shop_four_addr;
	private EditText create_shop_four_name, create_shop_four_content;
	private LinearLayout create_shop_four_addr_layout;
	private GridView create_shop_four_gridView;
	private RelativeLayout create_shop_four_image_layout;
	private ImageView create_shop_four_image;
	private GridAdapter gridAdapter;
	// 选好的图片
	private List<Bitmap> bmpList = new ArrayList<Bitmap>();
	// 大图预览中的图片
	private int showPosition = -1;
	private String fid = "", uid = "", username = "";
	private String formhash = "", posttime = "", fromnofid = "";
	// 地址和坐标（经度,纬度），默认是我的位置
	private String address = "", mapapimark = "";
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_shop_four);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		myApplication = (MyApplication) this.getApplication();
		initAttr();
	}

	private void initAttr() {
		formhash = getIntent().getStringExtra("formhash");
		posttime = getIntent().getStringExtra("posttime");
		fid = getIntent().getStringExtra("fid");
		fromnofid = getIntent().getStringExtra("fromnofid");
		address = getSharedPreferences("myPositionInfo", 0).getString("addr", "");
		mapapimark = MyApplication.mybig + "," + MyApplication.mysmall;
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		create_shop_four_back = (Button) findViewById(R.id.create_shop_four_back);
		create_shop_four_save = (TextView) findViewById(R.id.create_shop_four_save);
		create_shop_four_name = (EditText) findViewById(R.id.create_shop_four_name);
		create_shop_four_content = (EditText) findViewById(R.id.create_shop_four_content);
		create_shop_four_addr_layout = (LinearLayout) findViewById(R.id.create_shop_four_addr_layout);
		create_shop_four_addr = (TextView) findViewById(R.id.create_shop_four_addr);
		create_shop_four_name.setText(getIntent().getStringExtra("searchText"));
		create_shop_four_addr.setText(address);
		create_shop_four_gridView = (GridView) findViewById(R.id.create_shop_four_gridView);
		create_shop_four_image_layout = (RelativeLayout) findViewById(R.id.create_shop_four_image_layout);
		create_shop_four_image = (ImageView) findViewById(R.id.create_shop_four_image);
		create_shop_four_add = (Button) findViewById(R.id.create_shop_four_add);
		create_shop_four_delete = (Button) findViewById(R.id.create_shop_four_delete);

		gridAdapter = new GridAdapter();
		create_shop_four_gridView.setAdapter(gridAdapter);
		// 点小图看大图
		create_shop_four_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPosition = position;
				create_shop_four_image.setImageBitmap(bmpList.get(position));
				create_shop_four_image_layout.setVisibility(View.VISIBLE);
			}
		});
		create_shop_four_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create_shop_four_image_layout.setVisibility(View.GONE);
			}
		});
		create_shop_four_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bmpList.remove(showPosition);
				gridAdapter.notifyDataSetChanged();
				create_shop_four_image_layout.setVisibility(View.GONE);
			}
		});
		create_shop_four_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadDialog();
			}
		});
		create_shop_four_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		create_shop_four_addr_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapDialog();
			}
		});
		create_shop_four_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (create_shop_four_name.getText().toString().trim().equals("")) {
					ToastUtil.show(CreateShopFourActivity.this, "请输入名称");
				} else if (commonUtil.isNetworkAvailable()) {
					new SubmitShop().execute();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	/**
	 * 地图上确认位置：标出我的位置和地址，确定后用作这个地方的地址和坐标
	 */
	private void showMapDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
		dialog.setContentView(R.layout.create_four_map);
		final MapView mapView = (MapView) dialog.findViewById(R.id.create_four_map_mapview);
		final TextView textview = (TextView) dialog.findViewById(R.id.create_four_map_textview);
		mapView.onCreate(null);
		AMap aMap = mapView.getMap();
		LatLng my = new LatLng(MyApplication.mysmall, MyApplication.mybig);
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(my).title("我的位置")
				.icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(my, 15));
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
				address = textview.getText().toString();
				mapapimark = MyApplication.mybig + "," + MyApplication.mysmall;
				create_shop_four_addr.setText(address);
				dialog.dismiss();
			}
		});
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

	// 再加一张：拍照或相册
	private void showUploadDialog() {
		View menu = LayoutInflater.from(this).inflate(R.layout.comment_card_menu, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(menu, 0, 0, 0, 0);
		dialog.show();
		menu.findViewById(R.id.comment_card_menu_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photo();
				dialog.dismiss();
			}
		});
		menu.findViewById(R.id.comment_card_menu_navite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				album();
				dialog.dismiss();
			}
		});
	}

	private void photo() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, PHOTOHRAPH);
	}

	private void album() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTOZOOM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap bm = null;
		if (requestCode == PHOTOHRAPH) {
			// 相机不带输出文件时，在 extras 的 "data" 里返回照片
			bm = (Bitmap) data.getExtras().get("data");
		} else if (requestCode == PHOTOZOOM) {
			try {
				bm = decodeUri(data.getData());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bm != null) {
			bmpList.add(bm);
			gridAdapter.notifyDataSetChanged();
		}
	}

	// 按长边不超过 1000 像素缩小读入
	private Bitmap decodeUri(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int scale = 1;
		while (options.outWidth / scale > 1000 || options.outHeight / scale > 1000) {
			scale *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		in = getContentResolver().openInputStream(uri);
		Bitmap bm = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bm;
	}

	class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bmpList.size();
		}

		@Override
		public Object getItem(int position) {
			return bmpList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CreateShopFourActivity.this).inflate(
						R.layout.item_published_grida, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			image.setImageBitmap(bmpList.get(position));
			return convertView;
		}
	}

	/**
	 * 上传一张图片：先把 JPEG 原样 POST 上去，得到 attachment，再登记成附件得到 aid。
	 * 失败时返回 ""，这张图片不带。
	 */
	private String uploadFile(Bitmap bm, String fileName) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		byte[] bytes = bos.toByteArray();
		String attachment = "";
		try {
			URL url = new URL("http://lifeapp.example/misc.php?mod=uploadandroid&formhash=" + formhash);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary=*****");
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.write(bytes);
			ds.flush();
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			attachment = b.toString().trim();
			ds.close();
		} catch (Exception e) {
			return "";
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("filename", fileName + ".jpg"));
		params.add(new BasicNameValuePair("width", bm.getWidth() + ""));
		params.add(new BasicNameValuePair("filesize", bytes.length + ""));
		params.add(new BasicNameValuePair("attachment", attachment));
		String insertUrl = "http://lifeapp.example/misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&androidflag=1&uid="
				+ uid + "&fid=" + fid;
		JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
		try {
			return json.getInt("aid") + "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	// 各版块帖子的地址字段前缀：173 商家、165 活动、163 周边游
	private String fieldPrefix() {
		if (fid.equals("165")) {
			return "zmactivity";
		} else if (fid.equals("163")) {
			return "place";
		}
		return "goodshop";
	}

	class SubmitShop extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(CreateShopFourActivity.this);
			pd.setMessage("正在创建...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// 逐张上传图片
			String attachnew = "";
			for (int i = 0; i < bmpList.size(); i++) {
				String aid = uploadFile(bmpList.get(i), "shop_" + System.currentTimeMillis() + "_" + i);
				if (!aid.equals("")) {
					attachnew += aid + ",";
				}
			}
			String prefix = fieldPrefix();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("fromnofid", fromnofid));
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
			String res = "";
			try {
				res = json.getString("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result.equals("1")) {
				Toast.makeText(CreateShopFourActivity.this, "创建成功！", Toast.LENGTH_SHORT).show();
				// 前面三步回到前台时关闭
				myApplication.setCreateShopState(true);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			} else {
				Toast.makeText(CreateShopFourActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

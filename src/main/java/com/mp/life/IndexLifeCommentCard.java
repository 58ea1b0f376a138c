package com.mp.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;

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
 * 给帖子添加卡片：拍照或从相册选图（extra type 为 "camera" 或 "native"），写几句话，
 * 作为带图片的回复发到帖子里。extras：hid_tid、hid_fid、hid_pid（主楼）、tid。
 */
public class IndexLifeCommentCard extends Activity {
	private static final int PHOTOHRAPH = 1;// 拍照
	private static final int PHOTOZOOM = 2;// 相册
	private static final String IMAGE_UNSPECIFIED = "image/*";

	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private Button index_life_comment_card_back, index_life_comment_card_add,
			index_life_comment_card_delete;
	private TextView index_life_comment_card_submit;
	private EditText index_life_comment_card_edit;
	private GridView index_life_comment_card_gridview;
	private RelativeLayout index_life_comment_card_image_layout;
	private ImageView index_life_comment_card_image;
	private GridAdapter gridAdapter;
	// 选好的图片
	private List<Bitmap> bmpList = new ArrayList<Bitmap>();
	// 大图预览中的图片
	private int showPosition = -1;
	private String hid_tid = "", hid_fid = "", uid = "", username = "";
	private String formhash = "", posttime = "";
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_comment_card);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		if ("camera".equals(getIntent().getStringExtra("type"))) {
			photo();
		} else {
			album();
		}
	}

	private void initAttr() {
		hid_tid = getIntent().getStringExtra("hid_tid");
		hid_fid = getIntent().getStringExtra("hid_fid");
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		index_life_comment_card_back = (Button) findViewById(R.id.index_life_comment_card_back);
		index_life_comment_card_submit = (TextView) findViewById(R.id.index_life_comment_card_submit);
		index_life_comment_card_edit = (EditText) findViewById(R.id.index_life_comment_card_edit);
		index_life_comment_card_gridview = (GridView) findViewById(R.id.index_life_comment_card_gridview);
		index_life_comment_card_image_layout = (RelativeLayout) findViewById(R.id.index_life_comment_card_image_layout);
		index_life_comment_card_image = (ImageView) findViewById(R.id.index_life_comment_card_image);
		index_life_comment_card_add = (Button) findViewById(R.id.index_life_comment_card_add);
		index_life_comment_card_delete = (Button) findViewById(R.id.index_life_comment_card_delete);

		gridAdapter = new GridAdapter();
		index_life_comment_card_gridview.setAdapter(gridAdapter);
		// 点小图看大图
		index_life_comment_card_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPosition = position;
				index_life_comment_card_image.setImageBitmap(bmpList.get(position));
				index_life_comment_card_image_layout.setVisibility(View.VISIBLE);
			}
		});
		index_life_comment_card_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index_life_comment_card_image_layout.setVisibility(View.GONE);
			}
		});
		index_life_comment_card_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bmpList.remove(showPosition);
				gridAdapter.notifyDataSetChanged();
				index_life_comment_card_image_layout.setVisibility(View.GONE);
			}
		});
		index_life_comment_card_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadDialog();
			}
		});
		index_life_comment_card_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		index_life_comment_card_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bmpList.size() == 0 && index_life_comment_card_edit.getText().toString().trim().equals("")) {
					Toast.makeText(IndexLifeCommentCard.this, "请添加图片或输入内容", Toast.LENGTH_SHORT).show();
				} else if (commonUtil.isNetworkAvailable()) {
					new SubmitCard().execute();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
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
				convertView = LayoutInflater.from(IndexLifeCommentCard.this).inflate(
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
			URL url = new URL("http://forum.example/misc.php?mod=uploadandroid&formhash=" + formhash);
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
		String insertUrl = "http://forum.example/misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&androidflag=1&uid="
				+ uid + "&fid=" + hid_fid;
		JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
		try {
			return json.getInt("aid") + "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	class SubmitCard extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(IndexLifeCommentCard.this);
			pd.setMessage("卡片上传中...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// 回复表单的 formhash、posttime
			List<NameValuePair> hidden = new ArrayList<NameValuePair>();
			String formUrl = "http://forum.example/forum.php?mod=post&action=reply&androidflag=1&fid="
					+ hid_fid + "&tid=" + hid_tid + "&uid=" + uid;
			JSONObject form = jp.makeHttpRequest(formUrl, "POST", hidden);
			try {
				formhash = form.getString("formhash");
				posttime = form.getString("posttime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 逐张上传图片
			String attachnew = "";
			for (int i = 0; i < bmpList.size(); i++) {
				String aid = uploadFile(bmpList.get(i), "card_" + System.currentTimeMillis() + "_" + i);
				if (!aid.equals("")) {
					attachnew += aid + ",";
				}
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("message", index_life_comment_card_edit.getText().toString()));
			params.add(new BasicNameValuePair("username", username));
			String url = "http://forum.example/forum.php?mod=post&action=reply&androidflag=1&fid=" + hid_fid
					+ "&tid=" + hid_tid + "&extra=page%3D1&replysubmit=yes&uid=" + uid
					+ "&attachnew_android=" + attachnew;
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String s = "";
			try {
				s = json.get("success").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result.equals("0")) {
				Toast.makeText(IndexLifeCommentCard.this, "发布失败!请重新发布！", Toast.LENGTH_LONG).show();
			} else {
				// 回到帖子详情，详情在 onResume 里重新加载，新卡片就显示出来
				Toast.makeText(IndexLifeCommentCard.this, "发布成功！", Toast.LENGTH_LONG).show();
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		}
	}
}

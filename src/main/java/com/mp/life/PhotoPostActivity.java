/*
 * Base activity for posting with photos. A subclass sets its layout, calls initPhotos with its
 * view ids, and implements post() and posted(). Photos enter bmpList from the camera or the
 * gallery through onActivityResult, show as thumbnails in a grid, and can be previewed full size
 * and deleted. submit() shows a progress dialog, runs post() on a background thread and passes its
 * string result to posted() on the UI thread; post() is expected to call uploadImages, which sends
 * each photo as an attachment.
 */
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
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
 * 带图片发帖的页面共用的部分：拍照或从相册添加图片，小图网格，点开大图预览和删除，
 * 返回键，发布时的进度框，以及把选好的图片逐张上传成附件。
 */
abstract class PhotoPostActivity extends Activity {
	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	private static final int PHOTOHRAPH = 1;// 拍照
	private static final int PHOTOZOOM = 2;// 相册
	private static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Created in field initializers with the activity as context, so they exist before onCreate
	 * runs.
	 */
	protected CommonUtil commonUtil = new CommonUtil(this);
	protected JSONParser jp = new JSONParser(this);
	private RelativeLayout imageLayout;
	private ImageView image;
	private GridAdapter gridAdapter;
	// 选好的图片
	protected List<Bitmap> bmpList = new ArrayList<Bitmap>();
	// 大图预览中的图片
	private int showPosition = -1;
	/**
	 * uid and username are read in initPhotos and go into the upload URLs. formhash must be set by
	 * the subclass before uploadImages, because every upload URL carries it.
	 */
	protected String uid = "", username = "", formhash = "";
	/**
	 * Shared between onPreExecute, which creates it, and onPostExecute, which dismisses it.
	 */
	private ProgressDialog pd;

	/**
	 * 读出登录用户，接上返回、添加图片、小图网格、大图预览（点大图关闭）和删除这几个控件
	 */
	protected void initPhotos(int backId, int addId, int deleteId, int gridId, int imageLayoutId, int imageId) {
		// User identity is read from the userinfo preferences on each initPhotos call and defaults
		// to "" when absent.
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		GridView gridView = (GridView) findViewById(gridId);
		imageLayout = (RelativeLayout) findViewById(imageLayoutId);
		image = (ImageView) findViewById(imageId);
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		// 点小图看大图
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembers which image is previewed so the delete button removes that one.
				showPosition = position;
				image.setImageBitmap(bmpList.get(position));
				imageLayout.setVisibility(View.VISIBLE);
			}
		});
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageLayout.setVisibility(View.GONE);
			}
		});
		findViewById(deleteId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the previewed image, refreshes the grid so its indexes shift down, and
				// hides the preview.
				bmpList.remove(showPosition);
				gridAdapter.notifyDataSetChanged();
				imageLayout.setVisibility(View.GONE);
			}
		});
		findViewById(addId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadDialog();
			}
		});
		findViewById(backId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as the back button wired in initPhotos.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	// 再加一张：拍照或相册
	private void showUploadDialog() {
		View menu = LayoutInflater.from(this).inflate(R.layout.comment_card_menu, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// Zero spacing lets the menu layout fill the dialog edge to edge.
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

	protected void photo() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, PHOTOHRAPH);
	}

	protected void album() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTOZOOM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no data, adds nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap bm = null;
		if (requestCode == PHOTOHRAPH) {
			// 相机不带输出文件时，在 extras 的 "data" 里返回照片
			bm = (Bitmap) data.getExtras().get("data");
		} else if (requestCode == PHOTOZOOM) {
			try {
				// Gallery images are decoded downscaled; an IOException leaves bm null, so nothing
				// is added.
				bm = decodeUri(data.getData());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bm != null) {
			// Each new image is appended and the grid is told to redraw, since the adapter reads
			// bmpList directly.
			bmpList.add(bm);
			gridAdapter.notifyDataSetChanged();
		}
	}

	// 按长边不超过 1000 像素缩小读入
	private Bitmap decodeUri(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image size, without allocating pixels.
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int scale = 1;
		// Doubles the sample size until both sides fit in 1000. For example, 4000x3000 tries 1 and
		// 2, stops at 4, and decodes to about 1000x750.
		while (options.outWidth / scale > 1000 || options.outHeight / scale > 1000) {
			scale *= 2;
		}
		// Fresh options so the second pass decodes pixels; the stream is reopened because the
		// first pass consumed it.
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		in = getContentResolver().openInputStream(uri);
		Bitmap bm = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bm;
	}

	/**
	 * Reads bmpList live, so every change to the list must be followed by notifyDataSetChanged.
	 */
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
			// Reuses a recycled cell when one is offered and inflates only otherwise.
			if (convertView == null) {
				convertView = LayoutInflater.from(PhotoPostActivity.this).inflate(
						R.layout.item_published_grida, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			image.setImageBitmap(bmpList.get(position));
			return convertView;
		}
	}

	/**
	 * 把选好的图片逐张上传到 site（如 "http://forum.example"）的 fid 版块，
	 * 文件名以 namePrefix 开头；返回上传成功的附件 aid，每个后面跟一个逗号。
	 */
	protected String uploadImages(String site, String fid, String namePrefix) {
		String attachnew = "";
		// Uploads run one after another; a failed image is skipped, so three images with the
		// second failing give, for example, "31,33,".
		for (int i = 0; i < bmpList.size(); i++) {
			// The name is the prefix, the current milliseconds and the index, for example
			// "card_<millis>_0", which keeps names distinct within one batch.
			String aid = uploadFile(site, fid, bmpList.get(i), namePrefix + System.currentTimeMillis() + "_" + i);
			if (!aid.equals("")) {
				attachnew += aid + ",";
			}
		}
		return attachnew;
	}

	/**
	 * 上传一张图片：先把 JPEG 原样 POST 上去，得到 attachment，再登记成附件得到 aid。
	 * 失败时返回 ""，这张图片不带。
	 */
	private String uploadFile(String site, String fid, Bitmap bm, String fileName) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Re-encodes the bitmap as JPEG at quality 80; the byte count becomes the reported
		// filesize.
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		byte[] bytes = bos.toByteArray();
		String attachment = "";
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		InputStream is = null;
		try {
			// First step: the raw JPEG bytes go to the uploadandroid endpoint, and the trimmed
			// response body is taken as the attachment name for the second step.
			URL url = new URL(site + "/misc.php?mod=uploadandroid&formhash=" + formhash);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary=*****");
			ds = new DataOutputStream(con.getOutputStream());
			ds.write(bytes);
			ds.flush();
			is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			attachment = b.toString().trim();
			ds.close();
		} catch (Exception e) {
			// Any failure in the first step returns "" at once; the finally block still closes the
			// streams and the connection.
			return "";
		} finally {
			CommonUtil.closeQuietly(is);
			CommonUtil.closeQuietly(ds);
			if (con != null) {
				con.disconnect();
			}
		}
		// Second step registers the uploaded file for the forum, sending its name, width, byte
		// size and the attachment name from the first step.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("filename", fileName + ".jpg"));
		params.add(new BasicNameValuePair("width", bm.getWidth() + ""));
		params.add(new BasicNameValuePair("filesize", bytes.length + ""));
		params.add(new BasicNameValuePair("attachment", attachment));
		String insertUrl = site + "/misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&androidflag=1&uid="
				+ uid + "&fid=" + fid;
		JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
		try {
			// The numeric aid becomes the result; a reply without aid gives "".
			return json.getInt("aid") + "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	// 发布：显示 message 的进度框，后台做 post()，完成后把它的结果交给 posted()
	protected void submit(final String message) {
		// A new task is built on each call. post() runs off the UI thread, and posted() runs back
		// on it after the progress dialog is closed.
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(PhotoPostActivity.this);
				pd.setMessage(message);
				// Touching outside the dialog does not close it while the post is in progress.
				pd.setCanceledOnTouchOutside(false);
				pd.show();
			}

			@Override
			protected String doInBackground(String... args) {
				return post();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pd.dismiss();
				posted(result);
			}
		}.execute();
	}

	// 在后台发帖（含上传图片），返回服务器的 success
	protected abstract String post();

	// 回到界面线程处理 post() 的结果
	protected abstract void posted(String result);
}

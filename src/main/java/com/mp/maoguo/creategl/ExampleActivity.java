/*
 * Lets the user compose a post from a background picture plus an ordered grid of text and image
 * items, then uploads the pictures and submits the post. Pictures are chosen in TestPicActivity,
 * whose paths land in the shared static Bimp.drr list. When this activity restarts, loading()
 * decodes each new path on a worker thread, saves a thumbnail through FileUtils, records it in
 * imageList, and posts to the handler, which either sets the background or appends a grid item
 * depending on bgflag. GetHidden fetches form fields at start that uploadFiles and SubmitComment
 * later send. SubmitComment uploads the background, then each image item in grid order, and builds
 * the message from the returned attachment ids.
 */
package com.mp.maoguo.creategl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.uploadimage.Bimp;
import com.mp.life.uploadimage.FileUtils;
import com.mp.life.uploadimage.TestPicActivity;
import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExampleActivity extends Activity implements OnClickListener {
	/**
	 * Static and rebuilt in initAttr; every read in this class uses pages.get(0), so the first
	 * page holds all post items in display order.
	 */
	public static List<Page> pages = new ArrayList<Page>();// 暂存网格列表信息
	public static int clickPosition = 0; // 点击网格位置
	/**
	 * Request code for the camera intent started in photo(); onActivityResult matches results
	 * against it.
	 */
	private static final int TAKE_PICTURE = 0x000000;// 拍照上传标识
	/**
	 * Each entry maps id, name and path; name is "<index>_<base file name>" and also names the
	 * saved thumbnail. The handler indexes this list and Bimp.bmp with the same arg1, so both must
	 * grow in step from empty.
	 */
	public static List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();// 网格图片
	/**
	 * Bundle key for the grid's current page, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private String CURRENT_PAGE_KEY = "CURRENT_PAGE_KEY";// 网格页信息
	private PagedDragDropGrid gridview; // 网格布局类
	private Button gl_back;// 返回按钮
	private TextView gl_create;// 创建按钮
	private EditText gl_title;// 标题
	private EditText gl_title2;// 副标题
	// 网格对象
	private ExamplePagedDragDropGridAdapter adapter;
	// 编译创建网格下标值
	private int pageItemId = 0;
	// 添加图片
	private RelativeLayout gl_addimage;
	// 添加文本
	private RelativeLayout gl_addtext;
	// 添加地址选项
	private RelativeLayout gl_addaddress;
	/**
	 * Shared by loading() and SubmitComment; each creates a new dialog only when none is showing.
	 */
	private ProgressDialog pDialog;// 加载器
	private JSONParser jp = new JSONParser(this);// 请求对象
	private CommonUtil commonUtil = new CommonUtil(this);// 公用类
	// 用户uid
	private String uid = "";
	// 用户名
	private String username = "";
	// 当前地址id
	private String data_tid = "";
	// 当前地址标题
	private String data_title = "";
	// 当前地址地址
	private String data_address = "";
	// 当前地址经纬度
	private String data_mapapimark = "";
	// 当前上传的图片在list中的位置
	private int uploadPostion = 0;
	// 标记背景图片是否设置
	private boolean bgflag = true;
	// 应用对象
	private MyApplication myApplication;
	// 显示地址
	private TextView gl_address_text;
	private ImageView test_image;
	private ImageView gl_clear_addr;
	/**
	 * Attachment id returned when the background picture is uploaded; sent as the strategyaid form
	 * field.
	 */
	private String strategyaid = "";
	/**
	 * Name of the imageList entry used as background. It keeps its initial value until a
	 * background is decoded, and loading() finishes the activity if nothing is pending and it is
	 * still unchanged.
	 */
	private String bgName = "1#1";
	private int bgId = 0;

	// 刷新UI
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 means the worker thread has caught up with Bimp.drr. Message 2 carries in
			// arg1 the index of a newly decoded picture.
			switch (msg.what) {
			case 1:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				break;
			case 2:
				// 设置图片背景
				if (Bimp.bmp.size() != 0) {
					if (pDialog != null) {
						pDialog.dismiss();
					}
					// arg1 is the Bimp.max value at decode time, so Bimp.bmp and imageList at that
					// index describe the same picture.
					Bitmap map = Bimp.bmp.get(msg.arg1);
					// 添加背景
					Drawable drawable = new BitmapDrawable(map);
					// The first decoded picture while bgflag is set becomes the background and
					// clears the flag, so the rest of the batch become grid items. For example,
					// picking three pictures at start makes index 0 the background and appends
					// items for 1 and 2.
					if (bgflag) {
						bgflag = false;
						bgName = imageList.get(msg.arg1).get(
								"name");
						test_image.setImageDrawable(drawable);
					} else {
						// Wrapping the thumbnail name in "-==-" marks the item as an image; text
						// items carry their text as the name. SubmitComment strips the markers to
						// find the picture again.
						Item item = new Item(pageItemId,
								"-==-"
										+ imageList.get(msg.arg1)
												.get("name") + "-==-", drawable);
						pages.get(0).addItem(item);
						// A fresh adapter is built over the same pages list each time an item is
						// added.
						gridview.setAdapter(new ExamplePagedDragDropGridAdapter(
								ExampleActivity.this, gridview, pages));
						gridview.notifyDataSetChanged();
						pageItemId++;
					}
				}
				break;
			case 3:
				Toast.makeText(ExampleActivity.this, "无法获取当前图片路径",
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example);
		myApplication = (MyApplication) this.getApplication();
		// 获取缓存
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// Both default to empty strings when no login data was stored; they are sent unchanged
		// with uploads and the post.
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		gridview = (PagedDragDropGrid) findViewById(R.id.gridview);
		test_image = (ImageView) findViewById(R.id.test_image);
		
		//用于重新选择背景
		test_image.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 重新选择背景图片
				myApplication.setUploadImageCount(Bimp.drr.size() + 1);
				// Setting bgflag makes the next decoded picture replace the background instead of
				// becoming a grid item. The limit allows one picture more than already picked.
				bgflag = true;
				Intent intent = new Intent(ExampleActivity.this,
						TestPicActivity.class);
				startActivity(intent);
			}
		});
		// 清除所有图片
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		// Removes thumbnails saved by earlier sessions so names and indexes in imageList start
		// fresh.
		FileUtils.deleteDir();
		// 初始化
		initAttr();
		// 获取表单隐藏元素
		if (commonUtil.isNetworkAvailable()) {
			// Without network the form fields stay empty, and every later request is sent with
			// them empty.
			new GetHidden().execute();
		}
	}

	/***
	 * 初始化
	 */
	private void initAttr() {
		// 初始化list
		imageList = new ArrayList<Map<String, String>>();
		// On the first call bgflag is still true, so the picker opens at once for the background.
		// Bimp.drr was just cleared, so the limit is 1.
		if (bgflag) {
			// 设置可上传文件数
			myApplication.setUploadImageCount(Bimp.drr.size() + 1);
			// 跳转到自定义选择图片
			Intent intent = new Intent(this, TestPicActivity.class);
			startActivity(intent);
		}
		pages = new ArrayList<Page>();
		Page page = new Page();
		List<Item> items = new ArrayList<Item>();
		// A blank text item with id 0 starts the grid, so pageItemId becomes 1 below and new items
		// continue from there.
		Item item = new Item(0, "", null);
		items.add(item);
		page.setItems(items);
		pages.add(page);
		pageItemId = items.size();
		adapter = new ExamplePagedDragDropGridAdapter(this, gridview, pages);
		gridview.setAdapter(adapter);

		gridview.setClickListener(this);
		gridview.setBackgroundColor(Color.LTGRAY);

		gl_back = (Button) findViewById(R.id.gl_back);
		gl_create = (TextView) findViewById(R.id.gl_create);

		gl_address_text = (TextView) findViewById(R.id.gl_address_text);

		gl_title = (EditText) findViewById(R.id.gl_title);
		gl_title2 = (EditText) findViewById(R.id.gl_title2);

		gl_addimage = (RelativeLayout) findViewById(R.id.gl_addimage);
		gl_addtext = (RelativeLayout) findViewById(R.id.gl_addtext);
		gl_addaddress = (RelativeLayout) findViewById(R.id.gl_addaddress);
		gl_clear_addr = (ImageView) findViewById(R.id.gl_clear_addr);

		gl_title.setHintTextColor(Color.parseColor("#f9ffffff"));
		gl_title2.setHintTextColor(Color.parseColor("#f9ffffff"));

		gl_clear_addr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only data_tid is cleared; SubmitComment ignores data_title whenever data_tid is
				// empty.
				data_tid = "";
				gl_clear_addr.setVisibility(View.GONE);
				gl_address_text.setVisibility(View.GONE);

			}
		});
		gl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Resets the picker limit and clears the shared Bimp state before leaving, the
				// same as onBackPressed, so the next screen using Bimp starts empty.
				myApplication.setUploadImageCount(1);
				Bimp.bmp.clear();
				Bimp.drr.clear();
				Bimp.max = 0;
				FileUtils.deleteDir();
				finish();
			}
		});
		gl_addimage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gridview.notifyDataSetChanged();
				// 设置可上传文件数
				myApplication.setUploadImageCount(20);
				// Cleared so pictures returning from the picker become grid items instead of
				// replacing the background.
				bgflag = false;
				// 跳转到自定义选择图片
				Intent intent = new Intent(ExampleActivity.this,
						TestPicActivity.class);
				startActivity(intent);
			}
		});
		// 添加文本项
		gl_addtext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A text item starts with an empty name and uses the next sequential id.
				Item item = new Item(pageItemId, "", null);
				pages.get(0).addItem(item);
				gridview.setAdapter(new ExamplePagedDragDropGridAdapter(
						ExampleActivity.this, gridview, pages));
				gridview.notifyDataSetChanged();
				pageItemId++;
			}
		});
		// 提交创建
		gl_create.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Validation runs first, so a missing title shows its toast even when offline.
				if (volidate() && commonUtil.isNetworkAvailable()) {
					new SubmitComment().execute();
				}
			}
		});
		// 地址选项
		gl_addaddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ExampleActivity.this,
						CreateGlAddress.class);
				// Request code 789 is handled in onActivityResult, which fills the data_* fields.
				startActivityForResult(intent, 789);
			}
		});
	}

	/**
	 * 验证标题
	 * 
	 * @return
	 */
	private boolean volidate() {
		// Checks the title first; the item check is reached only when a title exists, so at most
		// one toast is shown.
		boolean flag = true;
		String subject = gl_title.getText().toString().trim();
		if (subject.equals("")) {
			ToastUtil.show(this, "请填写标题");
			flag = false;
		} else {
			if (pages.get(0).getItems().size() == 0) {
				ToastUtil.show(this, "请填写攻略内容");
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 用户退出处理
	 */
	public void onBackPressed() {
		// 清空图片数据
		myApplication.setUploadImageCount(1);
		// Clears the shared picture state so the picker and later screens do not see this
		// session's paths or bitmaps.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		FileUtils.deleteDir();
		super.onBackPressed();
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt returns 0 when the key is absent, which restores the first page.
		int currentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
		gridview.restoreCurrentPage(currentPage);
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_PAGE_KEY, gridview.currentPage());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
	}

	private void showPop(View hostView, final String title) {
		View view = getLayoutInflater().inflate(R.layout.gl_pop, null);

		final PopupWindow itemPopupWindow = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, 100);
		// 点击外部可关闭弹出框
		itemPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		itemPopupWindow.setOutsideTouchable(true);
		itemPopupWindow.setFocusable(true);
		itemPopupWindow.showAsDropDown(hostView, 0, -hostView.getHeight() - 100);

		Button glpop_edit = (Button) view.findViewById(R.id.glpop_edit);
		Button glpop_detele = (Button) view.findViewById(R.id.glpop_detele);
		glpop_detele.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Toast.makeText(ExampleActivity.this, "删除", 1000).show();
				itemPopupWindow.dismiss();
			}
		});

	}

	@Override
	protected void onRestart() {
		// Runs when returning from the picker or the address screen, so loading() can decode any
		// paths the picker added to Bimp.drr.
		loading();
		super.onRestart();
	}

	private void createPopupWindow() {
		View menu = LayoutInflater.from(this).inflate(R.layout.image_menu, null);

		final PopupWindow pop = new PopupWindow(menu, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, false);
		// 让pop对象获取焦点并在dismiss之前一直处于显示
		pop.setFocusable(true);
		pop.showAtLocation(menu, Gravity.BOTTOM, 0, 0);
		// 获取按钮并添加事件
		TextView native_image = (TextView) menu.findViewById(R.id.native_image);
		TextView photo_image = (TextView) menu.findViewById(R.id.photo_image);
		TextView cancel_image = (TextView) menu.findViewById(R.id.cancel_image);
		// 实现单机事件
		photo_image.setOnClickListener(new OnClickListener() {

			@Override
		
			public void onClick(View v) {
				if (pop.isShowing()) {
					photo();
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
		native_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					Intent intent = new Intent(ExampleActivity.this,
							TestPicActivity.class);
					startActivity(intent);
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
		cancel_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					pop.showAsDropDown(v);
				}
			}
		});
		
	}

	// 拍照上传
	private String path = "";

	/**
	 * 拍照
	 */
	public void photo() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
			// The file is named after the current time in milliseconds, and its path is kept in
			// the path field so onActivityResult can add it to Bimp.drr.
			File file = new File(Environment.getExternalStorageDirectory()
					+ CommonUtil.cache_folderPath + "/" , String.valueOf(System
					.currentTimeMillis())
					+ ".jpg");
			path = file.getPath();
			Uri imageUri = Uri.fromFile(file);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(openCameraIntent, TAKE_PICTURE);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:
			// A camera photo is added only when the capture succeeded and the count is still below
			// the limit set before the picker or camera opened.
			if (Bimp.drr.size() < myApplication.getUploadImageCount()
					&& resultCode == RESULT_OK) {
				Bimp.drr.add(path);
			}
			break;
        case 789:
			if (data != null) {
				// The address screen returns its id, title, address and map mark as string extras;
				// the label becomes visible and tappable to pick again.
				data_tid = data.getStringExtra("tid").toString();
				data_title = data.getStringExtra("title").toString();
				data_address = data.getStringExtra("address").toString();
				data_mapapimark = data.getStringExtra("mapapimark").toString();
				gl_address_text.setVisibility(View.VISIBLE);
				gl_clear_addr.setVisibility(View.VISIBLE);
				// 设置
				gl_address_text.setText(data_title);
				// 点击地址重新选择
				gl_address_text.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(ExampleActivity.this,
								CreateGlAddress.class);
						startActivityForResult(intent, 789);
					}
				});
			}
			break;
		}
	}

	public void loading() {
		// 未加载完时显示加载器
		if (Bimp.max != Bimp.drr.size()) {
			// A dialog shows only while paths remain undecoded; the worker's message 1 dismisses
			// it.
			if (pDialog == null || !pDialog.isShowing()) {
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("加载中...");
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.show();
			}
		} else {
			// With nothing pending and no background ever set, the user came back from the first
			// picker without choosing, so the screen closes.
			if (bgName.equals("1#1")) {
				finish();
			}
		}
		new Thread(new Runnable() {
			public void run() {
				// Locking on Bimp.class makes overlapping loading() calls decode one at a time, so
				// two threads never take the same Bimp.max index.
				synchronized (Bimp.class) {
				while (true) {
					// Bimp.max counts decoded paths; the loop ends once it reaches Bimp.drr's
					// size.
					if (Bimp.max == Bimp.drr.size()) {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						break;
					} else {
						try {
							// Bimp.max is the index of the next undecoded path. With three paths
							// and max 1, indexes 1 and 2 are decoded and two message 2s are sent,
							// then one message 1.
							String path = Bimp.drr.get(Bimp.max);
							Bitmap bm = Bimp.revitionImageSize(path);
							if (bm != null) {
								Bimp.bmp.add(bm);
								// 保存缩略图
								String newStr = path.substring(
										path.lastIndexOf("/") + 1,
										path.lastIndexOf("."));
								// 将图片保存
								FileUtils.saveBitmap(bm,
										imageList.size() + "_" + newStr);
								// 将名称放入list
								Map<String, String> map = new HashMap<String, String>();
								// The id and name prefix use imageList's size before adding. For a
								// path ending in IMG_5.jpg with two entries present, the name is
								// "2_IMG_5".
								map.put("id", imageList.size()
										 + "");
								map.put("name", imageList.size() + "_" + newStr);
								map.put("path",path);
								imageList.add(map);
								// Recorded before Bimp.max advances, so the message carries the
								// index this picture occupies in Bimp.bmp and imageList.
								uploadPostion = Bimp.max;
								if (bgflag) {
									bgId = Bimp.max;
								}
								Bimp.max += 1;
								Message message = new Message();
								message.what = 2;
								message.arg1 = uploadPostion;
								handler.sendMessage(message);
							} else {
								// A path that fails to decode is removed without advancing
								// Bimp.max, so the next pass reads the following path at the same
								// index.
								Bimp.drr.remove(Bimp.max);
							}
						} catch (IOException e) {
							e.printStackTrace();
							Bimp.drr.remove(Bimp.max);
						}
					}
				}
				}
			}
		}).start();
	}

	private String attachment = "";
	private String uploadFile = Environment.getDataDirectory()
			+ "/data/com.mp.maoguo/temp.jpg";
	// 服务器的地址
	private String actionUrl = "http://app-server.example/misc.php?mod=uploadandroid";

	/**
	 * 上传文件
	 * 
	 * @param fileName
	 * @param fileWidth
	 */
	private void uploadFiles(String fileName, String fileWidth) {
		// The boundary appears only in a request header; the body is the raw file bytes with no
		// multipart framing.
		String boundary = "*****";
		String fileSize = "";
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		InputStream is = null;
		try {
			// formhash is filled by GetHidden, so uploads made before it finishes carry an empty
			// value.
			URL url = new URL(actionUrl + "&formhash=" + formhash);
			con = (HttpURLConnection) url.openConnection();

			/* 允许Input、Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			/* 设置传送的method=POST */
			con.setRequestMethod("POST");

			/* setRequestProperty */
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");

			con.setRequestProperty("enctype", "multipart/form-data;boundary="
					+ boundary);

			/* 设置DataOutputStream，getOutputStream中默认调用connect() */
			ds = new DataOutputStream(con.getOutputStream());

			/* 取得文件的FileInputStream */
			fStream = new FileInputStream(uploadFile);

			/* 取得文件的尺寸 */
			fileSize = fStream.available() + "";
			/* 设置每次写入1024bytes */
			int bufferSize = 1024;
			// The file is copied to the connection 1024 bytes at a time until read returns -1.
			byte[] buffer = new byte[bufferSize];

			int length = -1;

			/* 从文件读取数据到缓冲区 */
			while ((length = fStream.read(buffer)) != -1) {
				/* 将资料写入DataOutputStream中 */
				ds.write(buffer, 0, length);
			}

			fStream.close();
			ds.flush();

			/* 取得Response内容 */
			is = con.getInputStream();
			// The response is read byte by byte, each byte cast to a char, and kept trimmed as the
			// attachment token sent in the second request.
			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			attachment = b.toString().trim();
			/* 关闭DataOutputStream */
			ds.close();
		} catch (Exception e) {
			// A failure in the transfer sets uploadFailed and skips the second request, so
			// SubmitComment later returns "0" without posting.
			uploadFailed = true;
			return;
		} finally {
			CommonUtil.closeQuietly(fStream);
			CommonUtil.closeQuietly(ds);
			CommonUtil.closeQuietly(is);
			if (con != null) {
				con.disconnect();
			}
		}
		// The second request registers the upload using its file name, width, size and the token
		// from the first.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("filename", fileName + ".jpg"));
		params.add(new BasicNameValuePair("width", fileWidth));
		params.add(new BasicNameValuePair("filesize", fileSize));
		params.add(new BasicNameValuePair("attachment", attachment));
		String insertUrl = "http://app-server.example/misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&androidflag=1&uid="+uid+"&fid="+fid+"";
		JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
		try {
			// A missing aid throws JSONException and marks the upload failed.
			aid = json.getInt("aid");
			// The background's id goes to strategyaid; each other id is remembered by file name
			// and appended to attachnew, which becomes e.g. "12,15," after two uploads.
			if (!fileName.equals(bgName)) {
				Map<String, String> aidMap = new HashMap<String, String>();
				aidMap.put("aid", aid + "");
				aidMap.put("fileName", fileName);
				aidList.add(aidMap);
				attachnew += aid + ",";
			} else {
				strategyaid = aid + "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			uploadFailed = true;
		}
	}

	private String formhash = "";
	private String posttime = "";
	private String fromnofid = "";
	private String fid = "";

	/**
	 * 获取表单里面的隐藏元素
	 */
	class GetHidden extends AsyncTask<String, String, String> {
		/**
		 * Runs on a worker thread and only stores the four form fields that later requests send.
		 */
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://app-server.example/forum.php?mod=post&action=newthread&fid=181&androidflag=1";
			JSONObject object = jp.makeHttpRequest(url, "GET", params);
			// If the response lacks "data" or a field, the exception is logged and fields not yet
			// assigned keep their previous values.
			try {
				JSONObject data = object.getJSONObject("data");
				formhash = data.getString("formhash");
				posttime = data.getString("posttime");
				fromnofid = data.getString("fromnofid");
				fid = data.getString("fid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private int aid = 0;
	private boolean uploadFailed = false;
	private String attachnew = "";
	private List<Map<String, String>> aidList = new ArrayList<Map<String, String>>();

	/**
	 * 发表主题
	 */
	class SubmitComment extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 开始提交数据添加加载器
			if (pDialog == null || !pDialog.isShowing()) {
				pDialog = new ProgressDialog(ExampleActivity.this);
				pDialog.setMessage("正在创建...");
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Reset for this attempt; any failed upload or undecodable thumbnail sets it again.
			uploadFailed = false;
			// 循环找到背景图片
			for (int i = 0; i < imageList.size(); i++) {
				if (bgName.equals(imageList.get(i).get("name"))) {
					// 设置当前要上传的文件
					uploadFile = FileUtils.SDPATH
							+ imageList.get(i).get("name") + ".JPEG";
					String filename = imageList.get(i).get("name");
					// Decoding the thumbnail both confirms it is readable and gives the width sent
					// with the upload.
					Bitmap bm = BitmapFactory.decodeFile(uploadFile);
					if (bm == null) {
						uploadFailed = true;
						break;
					}
					// 取得图片的尺寸
					String fileWidth = bm.getWidth() + "";
					uploadFiles(filename, fileWidth);
					break;
				}
			}
			// Image items are uploaded in grid order, so aidList and attachnew follow the order
			// the user arranged.
			List<Item> pagesList = pages.get(0).getItems();
			for (int i = 0; i < pagesList.size(); i++) {
				String image_id = pagesList.get(i).getName();
				// Only items wrapped in "-==-" are images; text items are skipped here and used
				// when building the message.
				if (image_id.indexOf("-==-") != -1) {
					String imageName = pagesList.get(i).getName();
					imageName = imageName.replaceAll("-==-", "");
					for (int j = 0; j < imageList.size(); j++) {
						if (imageName.equals(imageList.get(j).get("name"))) {
							// 设置当前要上传的文件
							uploadFile = FileUtils.SDPATH
									+ imageList.get(j).get("name") + ".JPEG";
							String filename = imageList.get(j).get("name");
							Bitmap bm = BitmapFactory.decodeFile(uploadFile);
							if (bm == null) {
								uploadFailed = true;
								break;
							}
							// 取得图片的尺寸
							String fileWidth = bm.getWidth() + "";
							uploadFiles(filename, fileWidth);
							break;
						}
					}
				}
			}

			// Any failed upload stops here, before the post request is sent.
			if (uploadFailed) {
				return "0";
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("fromnofid", fromnofid));
			params.add(new BasicNameValuePair("newthfid", fid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("subject", gl_title.getText()
					.toString()));
			params.add(new BasicNameValuePair("strategyintro", gl_title2
					.getText().toString()));
			// 获取主题内容位置
			String message = "";
			// Builds "type^^^value" entries joined by "|||". For a text item "hi" followed by an
			// image whose aid is 15, the message is "text^^^hi|||image^^^15" after trimming.
			for (int i = 0; i < pagesList.size(); i++) {
				String str = pagesList.get(i).getName();
				// 判断是图片还是文字
				if (str.indexOf("-==-") == -1) {
					message += "text^^^" + str + "|||";
				} else {
					String aidname = str.replaceAll("-==-", "");
					// An image item whose upload produced no aid has no aidList entry and is left
					// out of the message.
					for (int j = 0; j < aidList.size(); j++) {
						if (aidList.get(j).get("fileName").equals(aidname)) {
							message += "image^^^" + aidList.get(j).get("aid")
									+ "|||";
							break;
						}
					}
				}
			}
			// 去除最后的“|||”
			if (message.length() > 3) {
				// Every entry ends with "|||", so the last three characters are removed; an empty
				// message stays empty.
				message = message.substring(0, message.length() - 3);
			}
			params.add(new BasicNameValuePair("message", message));
			params.add(new BasicNameValuePair("yuncityid", myApplication.getCityid()));
			params.add(new BasicNameValuePair("attachnew_android", attachnew));
			params.add(new BasicNameValuePair("strategyaid", strategyaid));

			// 获详细地址、经纬度数据
			SharedPreferences sp2 = ExampleActivity.this.getSharedPreferences(
					"myPositionInfo", Context.MODE_PRIVATE);
			String addr = sp2.getString("addr", "");
			params.add(new BasicNameValuePair("strategyaddress", addr));
			// The map mark is built from the two static MyApplication values joined by a comma.
			String strategymapapimark = MyApplication.mybig + ","
					+ MyApplication.mysmall;
			params.add(new BasicNameValuePair("strategymapapimark",
					strategymapapimark));

			// 关联地址选项
			if (data_tid.equals("")) {
				// Without a chosen address the server receives id "0" and an empty subject.
				params.add(new BasicNameValuePair("locationtid", "0"));
				params.add(new BasicNameValuePair("locationsubject", ""));
			} else {
				params.add(new BasicNameValuePair("locationtid", data_tid));
				params.add(new BasicNameValuePair("locationsubject", data_title));
			}
			String url = "http://app-server.example/forum.php?mod=post&androidflag=1&action=newthread&topicsubmit=yes&fromapp=1&fid=" + fid + "&uid=" + uid + "";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			// Stays "0" when the response has no success field; any other value counts as success.
			String s = "0";
			try {
				s = json.get("success").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Thumbnails are deleted only after a successful post, so a failed attempt can be
			// retried with the same files.
			if (!s.equals("0")) {
				// 清空缓存目录下图片
				FileUtils.deleteDir();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 提示语提示
			if (result.equals("0")) {
				// "0" covers both failed uploads and a failed post; the activity stays open with
				// its content so the user can retry.
				Toast.makeText(ExampleActivity.this, "创建失败!请重新创建！",
						Toast.LENGTH_LONG).show();
				pDialog.dismiss();
			} else {
				Toast.makeText(ExampleActivity.this, "创建成功！", Toast.LENGTH_LONG)
						.show();
				pDialog.dismiss();
				// On success the screen closes.
				finish();
			}
		}
	}
}

/*
 * Edits an existing guide post. onCreate clears the shared Bimp image buffers, and GetOldData
 * fetches the post's form fields, cover and content, then fills the single page of the
 * drag-and-drop grid with text items and image items. Images picked in TestPicActivity or taken
 * with the camera are decoded on a background thread in loading(), which runs from onRestart. The
 * Handler then either sets them as the cover, while bgflag is set, or appends them as image items.
 * On submit, SubmitComment uploads the new cover and new images through uploadFiles, turns the
 * grid order into one message string and posts the edit; the old cover is deleted by DeteleBg only
 * after the edit succeeds.
 */
package com.mp.maoguo.creategl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.life.GonglueDetailActivity;
import com.mp.life.uploadimage.Bimp;
import com.mp.life.uploadimage.FileUtils;
import com.mp.life.uploadimage.TestPicActivity;
import com.mp.maoguo.R;
import com.mp.map.ToastUtil;
import com.mp.utils.CommonUtil;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑已有攻略：标题、简介、封面图、地点以及可拖动排序的内容项
 */
public class GonglueEditActivity extends Activity implements OnClickListener {
	/**
	 * Only pages.get(0) is used, and the order of its items is the order that gets submitted;
	 * initAttr replaces this static list with a fresh one on each creation.
	 */
	public static List<Page> pages = new ArrayList<Page>();
	public static int clickPosition = 0;
	public static List<Map<String, String>> imageList = new ArrayList<Map<String,String>>();
	private JSONParser jp = new JSONParser(GonglueEditActivity.this);
	private CommonUtil commonUtil = new CommonUtil(GonglueEditActivity.this);
	private ExamplePagedDragDropGridAdapter adapter;
	private PagedDragDropGrid gridview;
	private ImageView test_image;
	private Button btn, btn2, btn3, btn4, gl_back;
	private TextView gl_address_text, gl_title_textview;
	private ImageView gl_clear_addr;
	private EditText gl_title, gl_title2;
	private RelativeLayout gl_addimage, gl_addtext, gl_addaddress;
	private TextView gl_create;
	private static final int TAKE_PICTURE=0;
	private ProgressDialog pDialog;
	private String CURRENT_PAGE_KEY = "CURRENT_PAGE_KEY";
	/**
	 * Id for the next new grid item; GetOldData resets it to the number of loaded items.
	 */
	private int pageItemId = 0;
	/**
	 * Fields filled by GetOldData are sent back unchanged on submit. The data_* fields hold the
	 * place picked in CreateGlAddress, which replaces locationtid/locationsubject when data_tid is
	 * non-empty.
	 */
	private String uid = "", username = "", data_tid = "", data_title = "", data_address = "", data_mapapimark = "", tid = "", pid = "", subject = "", strategyintro = "", 
			yuncityid = "", strategyaddress = "", strategymapapimark = "", bgaid = "", bgthumb = "", locationtid = "", locationsubject = "";
	/**
	 * Index in Bimp.bmp and imageList of the image just decoded, sent to the Handler as arg1.
	 */
	private int uploadPostion = 0;
	/**
	 * While true, the next decoded image becomes the cover. The cover tap sets it; the add-image
	 * tap and applying one cover clear it.
	 */
	private boolean bgflag = true;
	/**
	 * strategyaid stays empty until a new cover is uploaded. The starting bgName contains no
	 * underscore, so it never equals a generated "<index>_<name>" and no cover is uploaded until
	 * one is picked.
	 */
	private String strategyaid = "", bgName = "1#1";
	private MyApplication myApplication;
	private int bgId = 0;
	/**
	 * Target file given to the camera in photo(); added to Bimp.drr when the capture succeeds.
	 */
	private String path = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example);
		myApplication = (MyApplication) getApplication();
		SharedPreferences sp = getSharedPreferences("userinfo",0);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		gridview = (PagedDragDropGrid) findViewById(R.id.gridview);
		test_image = (ImageView) findViewById(R.id.test_image);
		test_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sets the limit to one more than the paths already in Bimp.drr, so only one new
				// image, the cover, can be added.
				myApplication.setUploadImageCount(Bimp.drr.size()+1);
				bgflag = true;
				Intent intent = new Intent(GonglueEditActivity.this, TestPicActivity.class);
				startActivity(intent);
			}
		});
		// Clears buffers left by an earlier screen, because loading() walks Bimp.drr from Bimp.max
		// and would otherwise decode and show stale images.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		FileUtils.deleteDir();
		initAttr();
		// Offline, the old post is never fetched and the form stays empty.
		if (commonUtil.isNetworkAvailable()) {
			new GetOldData().execute();
		}
	}

	private void initAttr() {
		Intent intent = getIntent();
		tid = intent.getStringExtra("tid");
		pid = intent.getStringExtra("pid");
		
		// page1 is the same Page object that GetOldData later fills with setItems, so the grid
		// built here and the one rebuilt later share it.
		imageList = new ArrayList<Map<String,String>>();
		pages = new ArrayList<Page>();
		page1 = new Page();
		List<Item> items = new ArrayList<Item>();
		page1.setItems(items);
		pages.add(page1);

		pageItemId = items.size();
		adapter = new ExamplePagedDragDropGridAdapter(this, gridview, pages);
		gridview.setAdapter(adapter);
		// Grid clicks go to this activity's onClick, which is empty.
		gridview.setClickListener((OnClickListener) GonglueEditActivity.this);
		gridview.setBackgroundColor(Color.LTGRAY);
		gl_back = (Button) findViewById(R.id.gl_back);
		gl_create = (TextView) findViewById(R.id.gl_create);
		gl_title_textview = (TextView) findViewById(R.id.gl_title_textview);
		gl_create.setText("完成");
		gl_title_textview.setText("攻略编辑");
		gl_address_text = (TextView) findViewById(R.id.gl_address_text);
		gl_clear_addr = (ImageView) findViewById(R.id.gl_clear_addr);
		gl_title = (EditText) findViewById(R.id.gl_title);
		gl_title2 = (EditText) findViewById(R.id.gl_title2);
		gl_addimage = (RelativeLayout) findViewById(R.id.gl_addimage);
		gl_addtext = (RelativeLayout) findViewById(R.id.gl_addtext);
		gl_addaddress = (RelativeLayout) findViewById(R.id.gl_addaddress);
		
		gl_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Same cleanup as onBackPressed: resets the upload limit and the shared image
				// buffers before leaving.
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
				// Allows up to 20 images; clearing bgflag makes the decoded images become grid
				// items, not the cover.
				myApplication.setUploadImageCount(20);
				bgflag = false;
				Intent intent = new Intent(GonglueEditActivity.this, TestPicActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * 添加文字
		 */
		gl_addtext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A name with neither marker is submitted as a text item, so an empty name starts
				// a blank text block.
				Item item = new Item(pageItemId, "", null);
				pages.get(0).addItem(item);
				// The adapter is rebuilt from pages so the new item shows; pageItemId is then
				// raised so later items get a different id.
				gridview.setAdapter(new ExamplePagedDragDropGridAdapter(GonglueEditActivity.this, gridview, pages));
				gridview.notifyDataSetChanged();
				pageItemId++;
			}
		});
		/**
		 * 取消地点
		 */
		gl_clear_addr.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With data_tid empty, submit falls back to locationtid with locationsubject "0",
				// the value GetOldData's display also treats as no location.
				data_tid = "";
				locationsubject = "0";
				gl_clear_addr.setVisibility(View.GONE);
				gl_address_text.setVisibility(View.GONE);
			}
		});
		/**
		 * 完成编辑
		 */
		gl_create.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Submits only when the title is filled in and there is at least one item;
				// offline, nothing is sent and nothing is shown.
				if (volidate()) {
					if (commonUtil.isNetworkAvailable()) {
						new SubmitComment().execute();
					}
				}
			}
		});
		/**
		 * 选择地点
		 */
		gl_addaddress.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(GonglueEditActivity.this, CreateGlAddress.class);
				intent.putExtra("from", "edit");
				// 789 is the request code that onActivityResult matches for the picked place.
				startActivityForResult(intent, 789);
			}
		});
	 }
	
	/**
	 * 验证表单
	 */
	private boolean volidate() {
		boolean flag = true;
		// A title of only spaces trims to empty and fails; the content check runs only once a
		// title is present.
		if (gl_title.getText().toString().trim().equals("")) {
			ToastUtil.show(GonglueEditActivity.this, "请填写标题");
			flag = false;
		} else if (pages.get(0).getItems().size() == 0) {
			ToastUtil.show(GonglueEditActivity.this, "请填写攻略内容");
			flag = false;
		}
		return flag;
	}

	@Override
	public void onClick(View arg0) {
		
	}

	@Override
	public void onBackPressed() {
		myApplication.setUploadImageCount(1);
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		FileUtils.deleteDir();
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private Page page1;
	
	/**
	 * Restores the grid page saved by onSaveInstanceState under the same key.
	 */
	public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int savedPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
		gridview.restoreCurrentPage(savedPage);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_PAGE_KEY, this.gridview.currentPage());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestart() {
		// Returning from the picker or the camera brings this activity through onRestart, so the
		// newly added Bimp.drr paths are decoded here.
		loading();
		super.onRestart();
	}
	
	/**
	 * Runs on the main thread: what 2 means the image at index arg1 is decoded, 1 means decoding
	 * has finished, and 3 shows a path error.
	 */
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (Bimp.bmp.size() != 0) {
					if (pDialog != null) {
						pDialog.dismiss();
					}
					// arg1 indexes both Bimp.bmp and imageList, because loading() adds to both in
					// the same step.
					Bitmap bitmap = Bimp.bmp.get(msg.arg1);
					Drawable drawable = new BitmapDrawable(bitmap);
					
					// The first image decoded while bgflag is set becomes the cover and clears the
					// flag; any later images in the batch become grid items.
					if (bgflag) {
						bgflag = false;
						bgName = imageList.get(msg.arg1).get("name");
						test_image.setImageDrawable(drawable);
					} else {
						// The "-==-" wrapping marks a newly picked image; SubmitComment strips it
						// to find the matching imageList entry to upload.
						Item item = new Item(pageItemId, "-==-" + imageList.get(msg.arg1).get("name") + "-==-", drawable);
						pages.get(0).addItem(item);
						gridview.setAdapter(new ExamplePagedDragDropGridAdapter(GonglueEditActivity.this, gridview, pages));
						gridview.notifyDataSetChanged();
						pageItemId++;
						
					}
				}
				break;
			case 1:
				if (pDialog != null) {
					pDialog.dismiss();
				}
				break;
			case 3:
				Toast.makeText(GonglueEditActivity.this, "无法获取当前图片路径", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * uploadFile is reassigned in SubmitComment before each uploadFiles call.
	 */
	private String formhash = "", posttime = "", fromnofid = "", fid = "", uploadFile = Environment.getDataDirectory() + "/data/com.mp.maoguo/temp.jpg",
			actionUrl = "http://forum.example/misc.php?mod=uploadandroid";
	private int aid = 0;
	/**
	 * attachment is the raw body returned by the byte upload; attachnew is a comma-terminated list
	 * of attachment ids, both new and already existing.
	 */
	private String attachment = "", attachnew = "";
	/**
	 * Set by any failed upload or undecodable image; SubmitComment resets it first and skips the
	 * edit post if it is set.
	 */
	private boolean uploadFailed = false;
	/**
	 * Uploads in two steps. It writes uploadFile's bytes as the POST body and keeps the response
	 * text as attachment, then registers the file through JSONParser with its filename, width,
	 * size and attachment to get an aid. The aid becomes strategyaid when fileName equals bgName;
	 * otherwise it goes into aidList and attachnew.
	 */
	private void uploadFiles(String fileName, String fileWidth){
		String boundary = "*****";
		String fileSize;
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		InputStream is = null;
		try{
			URL url= new URL(actionUrl + "&formhash=" + formhash);  
			con=(HttpURLConnection)url.openConnection();
			con.setDoInput(true);  
			con.setDoOutput(true);  
			con.setUseCaches(false);  
			con.setRequestMethod("POST");  
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;"+"boundary="+boundary);
				
			  ds = new DataOutputStream(con.getOutputStream());  
			  fStream=new FileInputStream(uploadFile);  
			  // The size comes from available() before the file is read.
			  fileSize = fStream.available() + "";
			  int bufferSize=1024;  
			  byte[] buffer=new byte[bufferSize];  
			  int length=-1;  
			  while((length=fStream.read(buffer))!=-1) {
				  ds.write(buffer,0,length);  
			  }  
			  fStream.close();  
			  ds.flush();  
			  is=con.getInputStream();
			  int ch;  
			  StringBuffer b=new StringBuffer();  
			  while ((ch = is.read()) != -1) {  
			   b.append((char) ch);  
			  }  
			  attachment = b.toString().trim();
			  ds.close();
			 } catch(Exception e) {
			  // Returning here skips the registration step, so no aid is recorded for this file.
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
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("filename", fileName +".jpg"));
			params.add(new BasicNameValuePair("width", fileWidth));
			params.add(new BasicNameValuePair("filesize", fileSize));
			params.add(new BasicNameValuePair("attachment", attachment));

			String insertUrl = "http://forum.example/misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&androidflag=1" + "&uid=" + uid + "&fid=" + fid;
			JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
			try {
				aid = json.getInt("aid");
				// Example: with bgName "0_abc", uploading "0_abc" sets strategyaid, while "1_def"
				// adds {aid, fileName "1_def"} to aidList and appends "aid," to attachnew.
				if (!fileName.equals(bgName)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("aid", aid + "");
					map.put("fileName", fileName);
					aidList.add(map);
					attachnew += aid + ",";
				} else {
					strategyaid = aid + "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				uploadFailed = true;
			}
	}
	/**
	 * 删除原封面图
	 */
	class DeteleBg extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			String url = "http://forum.example/" + "forum.php?mod=ajax&androidflag=1&action=deleteattach&inajax=yes&uid=" + uid + "&aids[]=" + bgaid + "&tid=" + tid + "&pid=" + pid;
			jp.makeHttpRequest(url, "GET", list);
			bgaid = "";
			return null;
		}
	}
	/**
	 * Points the camera at a timestamped file in the cache folder and keeps its path for
	 * onActivityResult.
	 */
	public void photo(){  
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file=new File(Environment.getExternalStorageDirectory() + CommonUtil.cache_folderPath + "/", String.valueOf(System.currentTimeMillis()) + ".jpg");
        path = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    } 
	/**
	 * 处理拍照和选择地点的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case TAKE_PICTURE:
	    	// Adds the photo only on RESULT_OK and while below the current upload limit; decoding
	    	// happens later in loading().
	    	if (Bimp.drr.size() < myApplication.getUploadImageCount() && resultCode == RESULT_OK) {
	            Bimp.drr.add(path);
	        }
		    break;
	    case 789:
	    	if (data != null) {
	    		// The picked place takes priority over the old location at submit, and the address
	    		// text becomes tappable to pick again.
	    		data_tid = data.getStringExtra("tid").toString();
	    		data_title = data.getStringExtra("title").toString();
	    		data_address = data.getStringExtra("address").toString();
	    		data_mapapimark = data.getStringExtra("mapapimark").toString();
	    		locationsubject = data_title;
	    		gl_address_text.setVisibility(View.VISIBLE);
	    		gl_clear_addr.setVisibility(View.VISIBLE);
	    		gl_address_text.setText(data_title);
	    		gl_address_text.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GonglueEditActivity.this, CreateGlAddress.class);
	    				intent.putExtra("from", "edit");
	    				startActivityForResult(intent, 789);
					}
				});
	    	}
	    	break;
	    }
	}
	/**
	 * Shows a dialog only when some paths are not decoded yet. The thread then decodes Bimp.drr
	 * from Bimp.max to the end while holding the Bimp.class lock.
	 */
	public void loading() {
        if (Bimp.max != Bimp.drr.size()) {
        	if (pDialog == null || !pDialog.isShowing()) {
        		pDialog = new ProgressDialog(GonglueEditActivity.this);
                pDialog.setMessage("加载中...");
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
        	}
        }
        new Thread(new Runnable() {
            public void run() {
                synchronized (Bimp.class) {
                // Each pass makes progress: success raises Bimp.max, and failure removes the path
                // so the size shrinks, which ends the loop.
                while (Bimp.max != Bimp.drr.size()) {
                    try {
                    	String newStr = "";
            			String path = Bimp.drr.get(Bimp.max);
            			Bitmap bm = Bimp.revitionImageSize(path);
            			if (bm != null) {
            				Bimp.bmp.add(bm);
            				newStr = path.substring(path.lastIndexOf("/") + 1,
            						path.lastIndexOf("."));
            				// Example: with imageList holding 2 entries, "/sdcard/DCIM/IMG_1.jpg"
            				// is saved as "2_IMG_1", which SubmitComment later reads back as
            				// SDPATH + "2_IMG_1.JPEG".
            				FileUtils.saveBitmap(bm,imageList.size() + "_" + newStr);
            				
            				Map<String, String> map = new HashMap<String, String>();
            				map.put("id", imageList.size() + "");
            				map.put("name", imageList.size() + "_" + newStr);
            				map.put("path", path);
            				imageList.add(map);
            				// The index is taken before Bimp.max++ so the message points at the
            				// bitmap just added.
            				uploadPostion = Bimp.max;
            				if (bgflag){
                				bgId = Bimp.max;
                			}
            				Bimp.max++;
            				Message message = new Message();
            				message.what = 2;
            				message.arg1 = uploadPostion;
            				handler.sendMessage(message);
            			} else {
            				Bimp.drr.remove(Bimp.max);
            			}
                    } catch (IOException e) {
                        e.printStackTrace();
                        Bimp.drr.remove(Bimp.max);
                    }
                }
                }
                // Sent even when nothing was decoded, so any open dialog is dismissed.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }
	/**
	 * 上传图片并提交修改
	 */
	class SubmitComment extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A dialog that is still showing is reused, not stacked.
			if (pDialog == null || !pDialog.isShowing()) {
				pDialog = new ProgressDialog(GonglueEditActivity.this);
				pDialog.setMessage("正在修改...");
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			int i;
			uploadFailed = false;
			// The cover is uploaded first, and only if bgName matches an imageList entry. If no
			// new cover was picked, strategyaid stays empty and the old bgaid is submitted.
			for (i = 0; i < imageList.size(); i++) {
				if (bgName.equals(imageList.get(i).get("name"))) {
					uploadFile = FileUtils.SDPATH + imageList.get(i).get("name") + ".JPEG";
					String bgFile = imageList.get(i).get("name");
					Bitmap myBitmap = BitmapFactory.decodeFile(uploadFile);
					if (myBitmap == null) {
						uploadFailed = true;
						break;
					}
					String picWidth = myBitmap.getWidth() + "";
					uploadFiles(bgFile, picWidth);
					break;
				}
			}
			// Walks the grid in order. Only "-==-" items are uploaded; "=--=" items are already on
			// the server, so their aid goes straight into attachnew.
			List<Item> pagesList = pages.get(0).getItems();
			for (i = 0; i < pagesList.size(); i++) {
				if (pagesList.get(i).getName().indexOf("-==-") != -1) {
					String imageName = pagesList.get(i).getName().replaceAll("-==-", "");
					for (int j = 0; j < imageList.size(); j++) {
						if (imageName.equals(imageList.get(j).get("name"))){
							uploadFile = FileUtils.SDPATH + imageList.get(j).get("name") + ".JPEG";
							String filename = imageList.get(j).get("name");
							Bitmap myBitmap = BitmapFactory.decodeFile(uploadFile);
							if (myBitmap == null) {
								uploadFailed = true;
								break;
							}
							String picWidth = myBitmap.getWidth() + "";
							uploadFiles(filename, picWidth);
							break;
						}
					}
				} else if (pagesList.get(i).getName().indexOf("=--=") != -1) {
					String image_id = pagesList.get(i).getName().replaceAll("=--=", "");
					attachnew += image_id + ",";
				}
			}
			// Any failure stops here before the edit post; "0" makes onPostExecute report failure.
			if (uploadFailed) {
				return "0";
			}
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("formhash", formhash));
			list.add(new BasicNameValuePair("posttime", posttime));
			list.add(new BasicNameValuePair("fromnofid", fromnofid));
			list.add(new BasicNameValuePair("newthfid", fid));
			list.add(new BasicNameValuePair("fid", fid));
			list.add(new BasicNameValuePair("delattachop", "0"));
			list.add(new BasicNameValuePair("tid", tid));
			list.add(new BasicNameValuePair("pid", pid));
			list.add(new BasicNameValuePair("page", "1"));
			list.add(new BasicNameValuePair("special", "18"));
			list.add(new BasicNameValuePair("subject", gl_title.getText().toString()));
			list.add(new BasicNameValuePair("strategyintro", gl_title2.getText().toString()));
			String message = "";
			// Example: items "hello", "-==-1_x-==-" and "=--=55=--=", with aidList mapping 1_x to
			// 77, give "text^^^hello|||image^^^77|||image^^^55". A new image with no aidList entry
			// adds nothing.
			for (i = 0; i < pagesList.size(); i++) {
				String n = pagesList.get(i).getName();
				if (n.indexOf("-==-") != -1) {
					String aidname = n.replaceAll("-==-", "");
					for (int j = 0; j < aidList.size(); j++) {
						if (aidList.get(j).get("fileName").equals(aidname)) {
							message += "image^^^" + aidList.get(j).get("aid") + "|||";
							break;
						}
					}
				} else if (n.indexOf("=--=") != -1) {
					message += "image^^^" + n.replaceAll("=--=", "") + "|||";
				} else {
					message += "text^^^" + n + "|||";
				}
			}
			// Removes the trailing "|||"; the length guard leaves an empty message as it is.
			if (message.length() > 3) {
				message = message.substring(0, message.length()-3);
			}
			list.add(new BasicNameValuePair("message", message));
			list.add(new BasicNameValuePair("yuncityid", yuncityid));
			list.add(new BasicNameValuePair("attachnew_android", attachnew));
			// With no new cover uploaded, the old cover's aid is sent back.
			if (strategyaid.equals("")) {
				list.add(new BasicNameValuePair("strategyaid", bgaid));
			} else {
				list.add(new BasicNameValuePair("strategyaid", strategyaid));
			}
			SharedPreferences sp2 = GonglueEditActivity.this.getSharedPreferences("myPositionInfo", 0);
			sp2.getString("addr", "");
			list.add(new BasicNameValuePair("strategyaddress", strategyaddress));
			list.add(new BasicNameValuePair("strategymapapimark", strategymapapimark));
			// data_tid is empty when no place was picked or it was cleared; after clearing,
			// locationsubject is "0".
			if (data_tid.equals("")) {
				list.add(new BasicNameValuePair("locationtid", locationtid));
				list.add(new BasicNameValuePair("locationsubject", locationsubject));
			} else {
				list.add(new BasicNameValuePair("locationtid", data_tid));
				list.add(new BasicNameValuePair("locationsubject", data_title));
			}
			String url = "http://forum.example/forum.php?mod=post&action=edit&editsubmit=yes&fromapp=1&androidflag=1";
			// A missing success field counts as "0". Any other value counts as success and deletes
			// the temporary image folder.
			JSONObject json = jp.makeHttpRequest(url, "POST", list);
			String success = "";
			try {
				success = json.get("success").toString();
			} catch (JSONException e) {
				success = "0";
				e.printStackTrace();
			}
			if (!success.equals("0")) {
				FileUtils.deleteDir();
			}
			return success;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("0")) {
				Toast.makeText(GonglueEditActivity.this, "修改失败!请重新修改！", Toast.LENGTH_LONG).show();
				if (pDialog != null) {
					pDialog.dismiss();
				}
			} else {
				Toast.makeText(GonglueEditActivity.this, "修改成功！", Toast.LENGTH_LONG).show();
				pDialog.dismiss();
				// The old cover goes only once the new one is saved in its place.
				if (!strategyaid.equals("") && commonUtil.isNetworkAvailable()) {
					new DeteleBg().execute();
				}
				Intent intent = new Intent(GonglueEditActivity.this, GonglueDetailActivity.class);
				// Returns result code 521 to the caller before finishing.
				setResult(521, intent);
				finish();
			}
		}
	}
	/**
	 * Maps each uploaded new image's name to its aid, for building the message.
	 */
	private List<Map<String, String>> aidList = new ArrayList<Map<String,String>>();
	/**
	 * 获取原始帖子数据
	 */
	class GetOldData extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = "";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// The fid in this URL is fixed; the fid read from the response is the one used on
			// submit.
			url = "http://forum.example/forum.php?mod=post&action=edit&fid=181&tid=" + tid + "&pid=" + pid + "&page=1&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", list);
			JSONObject c;
			try {
				c = json.getJSONObject("data");
				formhash = c.getString("formhash");
				posttime = c.getString("posttime");
				fromnofid = c.getString("fromnofid");
				fid = c.getString("fid");
				subject = c.getString("subject");
				strategyintro = c.getString("strategyintro");
				yuncityid = c.getString("yuncityid");
				strategyaddress = c.getString("strategyaddress");
				strategymapapimark = c.getString("strategymapapimark");
				JSONObject c1 = c.getJSONObject("relatedlocation");
				locationtid = c1.getString("locationtid");
				locationsubject = c1.getString("locationsubject");
				JSONObject c2 = c.getJSONObject("imagecover");
				bgaid = c2.getString("aid");
				bgthumb = c2.getString("thumb");
				JSONArray message_array = c.getJSONArray("message_array");
				JSONArray image_array = c.getJSONArray("imagelist");
				List<Item> items = new ArrayList<Item>();
				// message_array gives the content order. A non-text entry's value is matched to an
				// imagelist aid, its thumbnail is loaded synchronously on this background thread,
				// and the item is named "=--=aid=--=". Entries with no match are skipped.
				for (int i = 0; i < message_array.length(); i++) {
					JSONObject c3 = message_array.getJSONObject(i);
					if (!c3.getString("type").equals("text")) {
						for (int j = 0; j < image_array.length(); j++) {
							JSONObject c4 = image_array.getJSONObject(j);
							if (c4.getString("aid").equals(c3.getString("value"))) {
								BitmapDrawable bd = new BitmapDrawable(ImageLoader.getInstance().loadImageSync("http://forum.example/" + c4.getString("thumb")));  
								items.add(new Item(i, "=--=" + c4.getString("aid") + "=--=", bd));
								break;
							}
						}
					} else {
						items.add(new Item(i, c3.getString("value"), null));
					}
					
				}
				// page1 is pages.get(0), so the adapter rebuilt in onPostExecute shows these
				// items. A JSONException leaves the fields parsed up to that point and the page
				// unchanged.
				page1.setItems(items);
				pageItemId = items.size();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Shows a placeholder until the old cover thumbnail loads.
			test_image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage("http://forum.example/" + bgthumb, test_image);
			gl_title.setText(Html.fromHtml(subject));
			gl_title2.setText(Html.fromHtml(strategyintro));
			// An empty or "0" subject means no linked location.
			if (locationsubject.equals("") || locationsubject.equals("0")) {
				gl_address_text.setVisibility(View.GONE);
				gl_clear_addr.setVisibility(View.GONE);
			} else {
				gl_address_text.setText(locationsubject);
				gl_address_text.setVisibility(View.VISIBLE);
				gl_clear_addr.setVisibility(View.VISIBLE);
				gl_address_text.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GonglueEditActivity.this, CreateGlAddress.class);
	    				intent.putExtra("from", "edit");
	    				startActivityForResult(intent, 789);
					}
				});
			}
			// Rebuilds the adapter so the grid shows the page that was just filled.
			adapter = new ExamplePagedDragDropGridAdapter(GonglueEditActivity.this, gridview, pages);
			gridview.setAdapter(adapter);
			gridview.notifyDataSetChanged();
			gridview.setClickListener((OnClickListener) GonglueEditActivity.this);
			gridview.setBackgroundColor(Color.LTGRAY);
			
		}
	}
}

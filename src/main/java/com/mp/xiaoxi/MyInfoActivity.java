/*
 * Shows a member's profile page. A single header with avatar, name, registration info and card
 * count sits above two switchable feeds of that member's posts, one list style and one card style,
 * and the GetInfoList task loads them page by page from the server. onCreate installs StrictMode
 * and then wires the views from the intent's uid and username. onResume reloads page 1 and
 * onLoadMore fetches the next page; both write into the shared page, mapList, regdate, count and
 * nextpage fields, which onPostExecute pushes into both adapters. On the signed-in user's own
 * profile, tapping the header offers to pick or shoot a photo, which is cropped, saved as JPEG,
 * posted by uploadFiles and then shown as the avatar.
 */
package com.mp.xiaoxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.life.IndexLifeDetailAdapter;
import com.mp.life.IndexLifeDetailAdapterByCard;
import com.mp.maoguo.LoginActivity;
import com.mp.maoguo.MessageListActivity2;
import com.mp.maoguo.R;
import com.mp.utils.CircularImage;
import com.mp.utils.CommonUtil;
import com.mp.utils.DragListViewNoRefresh;
import com.mp.utils.ImageFileCache;
import com.mp.utils.ImageLoader;
import com.mp.utils.JSONParser;
import com.mp.utils.MyApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener{
	private List<Map<String, String>>myinfoList = new ArrayList<Map<String, String>>();
	private Button myInfo_back;
	private TextView myInfo_name,myinfo_sendmessage,myinfo_update;
    private CircularImage Myinfo_Pic;
    private ImageView myinfo_head_my_image_bg;
	private String ImageUrl,uname;
	private PopupWindow pw;
	private DragListViewNoRefresh myinfo_listview,myinfo_listview_card;
	private ListView myInfoListView;
	private IndexLifeDetailAdapter indexLifeDetailAdapter;
	private IndexLifeDetailAdapterByCard indexLifeDetailAdapterByCard;
	private List<Map<String,Object>>mapList = new ArrayList<Map<String,Object>>();
	View rl_myInfo ;
	private String uid = "";
	/**
	 * DRAG_INDEX and DRAG_MORE tell GetInfoList whether to reload from page 1 or fetch page+1;
	 * page holds the last requested page number and is shared by every task.
	 */
	private int DRAG_INDEX =1,DRAG_MORE = 2,page=1;
	private TextView myinfohead_registertime,myinfo_header_card_count;
	private ImageView myinfo_header_list_image,myinfo_header_card_image;
	/**
	 * Request codes for startActivityForResult: PHOTOHRAPH for a camera shot, PHOTOZOOM for a
	 * gallery pick that still needs cropping, PHOTORESOULT for the cropped bitmap.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int  PHOTOZOOM= 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private Button native_image,photo_image,cancle_image;
	/**
	 * Path of the JPEG that uploadFiles streams to the server; it is built by plain concatenation,
	 * so CommonUtil.UPDATA_PHOTO supplies any separator before the file name.
	 */
	private String uploadFile = Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO + "temp.jpg";
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Cropped bitmap from the last PHOTORESOULT, kept so uploadFiles can show it in the avatar
	 * once the upload's response has been read.
	 */
	private Bitmap lastPhoto;
	JSONParser jParser = new JSONParser(this);
	/**
	 * Filled by GetInfoList in the background and read in onPostExecute: formhash goes to the
	 * adapters, regdate and count to the header, and nextpage "0" marks the last page.
	 */
	private String formhash = "",regdate="",nextpage="",count="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myinfo);
        // init runs first so the StrictMode policies are in place before initAttr and every later
        // callback on this thread.
        init();
        initAttr();
  
    }
    private void initAttr(){
        Intent intent = getIntent();
        // uid picks whose profile is shown and is compared with myId below, so the caller must
        // pass it as an extra.
        uid = intent.getStringExtra("uid");
        uname = intent.getStringExtra("username");
    	 // myId is the signed-in user's id from the userinfo preferences, or an empty string when
    	 // nobody is signed in.
    	 SharedPreferences prefs = getSharedPreferences("userinfo", 0);
    	 String myId = prefs.getString("uid", "");
    	myInfoListView =   (ListView) findViewById(R.id.myInfoListView);
        TextView footerView = new TextView(this);
        footerView.setText("");
        myInfoListView.addFooterView(footerView);
        myInfo_back = (Button)findViewById(R.id.myInfo_back);
        myinfo_update = (TextView)findViewById(R.id.myinfo_update);
        myinfo_sendmessage = (TextView)findViewById(R.id.myinfo_sendmessage);
        myinfo_listview = (DragListViewNoRefresh)findViewById(R.id.myinfo_listview);
        myinfo_listview.setOnRefreshListener(this);
        myinfo_listview_card = (DragListViewNoRefresh)findViewById(R.id.myinfo_listview_card);
        myinfo_listview_card.setOnRefreshListener(this);
        // One header view, inflated without a parent, is added to all three lists below, so the
        // same avatar and labels sit on top of whichever feed is visible.
        rl_myInfo = getLayoutInflater().inflate(R.layout.myinfohead, null); 
        myInfo_name = (TextView)rl_myInfo.findViewById(R.id.myInfo_name);
        myInfo_name.setText(uname);
        Myinfo_Pic = (CircularImage)rl_myInfo.findViewById(R.id.Myinfo_Pic);
        myinfo_head_my_image_bg = (ImageView)rl_myInfo.findViewById(R.id.myinfo_head_my_image_bg);
        myinfohead_registertime = (TextView)rl_myInfo.findViewById(R.id.myinfohead_registertime);
        myinfo_header_card_count = (TextView)rl_myInfo.findViewById(R.id.myinfo_header_card_count);
        myinfo_header_list_image = (ImageView)rl_myInfo.findViewById(R.id.myinfo_header_list_image);
        myinfo_header_card_image = (ImageView)rl_myInfo.findViewById(R.id.myinfo_header_card_image);
        // The two header icons work as a toggle: each shows its own feed, hides the other and
        // swaps both icons so that only the selected one uses its alternate drawable.
        myinfo_header_list_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myinfo_listview.setVisibility(View.VISIBLE);
				myinfo_listview_card.setVisibility(View.GONE);
				myinfo_header_list_image.setImageResource(R.drawable.list_image1);
				myinfo_header_card_image.setImageResource(R.drawable.card_image);
			}
		});
        myinfo_header_card_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				myinfo_listview.setVisibility(View.GONE);
				myinfo_listview_card.setVisibility(View.VISIBLE);
				myinfo_header_list_image.setImageResource(R.drawable.list_image);
				myinfo_header_card_image.setImageResource(R.drawable.card_image1);
			}
		});
        // Shows regdate, which holds the last myInfo value from the server, rendered as HTML in a
        // borderless white-on-black dialog.
        myinfohead_registertime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		    	TextView asdf = new TextView(MyInfoActivity.this);
		    	asdf.setTextSize(16);
		    	asdf.setTextColor(Color.parseColor("#ffffff"));
		    	asdf.setBackgroundColor(Color.parseColor("#000000"));
		    	asdf.setText(Html.fromHtml(regdate));
		    	AlertDialog.Builder builder = new AlertDialog.Builder(MyInfoActivity.this);
		    	AlertDialog dialog = builder.create();
		    	dialog.setView(asdf, 0, 0, 0, 0);
		    	dialog.show();
			}
		});
        myInfoListView.addHeaderView(rl_myInfo);
        myinfo_listview.addHeaderView(rl_myInfo);
        myinfo_listview_card.addHeaderView(rl_myInfo);
        // Both avatar sizes come from the same uid: the middle one fills the round picture and the
        // small one fills the header background. Placeholders are set first so something shows
        // until ImageLoader finishes.
        ImageUrl = commonUtil.getImageUrl(uid, "middle");
        String ImageUrl2 = commonUtil.getImageUrl(uid, "small");
        Myinfo_Pic.setImageResource(R.drawable.noavatar_small);
        myinfo_head_my_image_bg.setImageResource(R.drawable.my_home_bg_image);
        ImageLoader.getInstance(this).addTask(ImageUrl, Myinfo_Pic);
        ImageLoader.getInstance(this).addTask(ImageUrl2, myinfo_head_my_image_bg);
       
        // The edit screen opens only while a network is available, and it receives the middle
        // avatar URL and the current name.
        myinfo_update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(commonUtil.isNetworkAvailable()){
            		Intent intent = new Intent(MyInfoActivity.this,MyInfoUpdateActivity.class);
            		intent.putExtra("imageUrl", ImageUrl);
            		intent.putExtra("name", uname);
            		startActivity(intent);
            	}
            }
        });
        myInfo_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // On the user's own profile the edit button is shown and getMenu enables changing the
        // avatar. On another member's profile edit is hidden, and send-message appears only when
        // someone is signed in; it opens a conversation addressed to this uid and name.
        if(uid.equals(myId)){
        	myinfo_update.setVisibility(View.VISIBLE);
        	getMenu();
        }else{
        	if(myId.equals(""))myinfo_sendmessage.setVisibility(View.GONE);else
               myinfo_sendmessage.setVisibility(View.VISIBLE);
        	myinfo_update.setVisibility(View.GONE);
        	myinfo_sendmessage.setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
	        		Intent intent = new Intent(MyInfoActivity.this,MessageListActivity2.class);
					intent.putExtra("touid", uid);
					intent.putExtra("tousername", uname);
					startActivity(intent);
    			}
    		});

        }

    }
    
	/**
	 * Builds a popup holding the image menu, as wide as the screen and a third of its height, that
	 * closes on an outside touch; on a 1080x1920 screen that is 1080 by 640 pixels. It also hooks
	 * the header so that a tap opens the same menu inside a dialog.
	 */
	private void getMenu(){
		View view2 = getLayoutInflater().inflate(R.layout.image_menu, null);
		DisplayMetrics dm2 = new DisplayMetrics();
		dm2 = getResources().getDisplayMetrics();
		int screenWidthPx = dm2.widthPixels;
		int screenHeightPx = dm2.heightPixels;
		
		pw = new PopupWindow(view2,screenWidthPx,screenHeightPx/3);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		// Each tap inflates a fresh menu and dialog. With a network and a non-empty uid the dialog
		// opens; with an empty uid the login screen opens and this screen finishes; without a
		// network nothing is shown.
		rl_myInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View view2 = getLayoutInflater().inflate(R.layout.image_menu, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(MyInfoActivity.this);
				final AlertDialog dialog = builder.create();
				dialog.setView(view2, 0, 0, 0, 0);
				if(commonUtil.isNetworkAvailable()){
					if(!uid.equals("")){
						dialog.show();
					}
					else{
						Intent intent = new Intent(MyInfoActivity.this,LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
                // The gallery pick returns under PHOTOZOOM, so onActivityResult sends the chosen
                // image on to cropping. The camera writes temp.jpg on external storage and returns
                // under PHOTOHRAPH. Both buttons close the dialog.
                Button native_image = (Button)view2.findViewById(R.id.native_image);
                native_image.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_PICK,null);  
                        // 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"  
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);   
                        startActivityForResult(intent, PHOTOZOOM);
                        dialog.dismiss();
                    }
                });
                Button photo_image = (Button)view2.findViewById(R.id.photo_image);
                photo_image.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
                        intent2.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
                        startActivityForResult(intent2, PHOTOHRAPH);
                        dialog.dismiss();
                    }
                });
                
				
			}
		});
		// The popup window's buttons start the same two actions, but they dismiss pw instead of a
		// dialog.
		native_image = (Button)view2.findViewById(R.id.native_image);
        native_image.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,null);  
                // 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg 、 image/png等的类型"  
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);   
                startActivityForResult(intent, PHOTOZOOM);
                pw.dismiss();
            }
        });
        photo_image = (Button)view2.findViewById(R.id.photo_image);
        photo_image.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
                intent2.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
                startActivityForResult(intent2, PHOTOHRAPH);
                pw.dismiss();
            }
        });

	}
	
	/**
	 * Runs off the UI thread, started by the AsyncTask in onActivityResult. It posts the bytes of
	 * uploadFile as the request body for this uid with the stored cookie attached, then reads the
	 * whole response. After that it deletes the cached middle-size avatar file and shows lastPhoto
	 * in the avatar. Any exception skips the remaining steps, and finally closes each stream and
	 * disconnects.
	 */
	private void uploadFiles(){
	        String boundary ="*****";
	        URL url;
	        HttpURLConnection con = null;
	        DataOutputStream ds = null;
	        FileInputStream fStream = null;
	        InputStream is = null;
			try {
				url = new URL("https://www.forum.example/forum.php?mod=uploadphoto_android&uid="+uid);
				con =(HttpURLConnection) url.openConnection();
		        /* 允許Input、Output，不使用Cache */
		        con.setDoInput(true);
		        con.setDoOutput(true);
		        con.setUseCaches(false);
		        /* 設定傳送的method=POST */
		        con.setRequestMethod("POST");
		        /* setRequestProperty */
		        con.setRequestProperty("Connection", "Keep-Alive");
		        con.setRequestProperty("Charset", "UTF-8");
		        con.setRequestProperty("enctype", "multipart/form-data;boundary="+boundary);
		        con.setRequestProperty("Cookie",getCookie2());
		        /* 設定DataOutputStream */
		        ds =new DataOutputStream(con.getOutputStream());
		        // Copies the file in 1024-byte chunks; the last chunk may be shorter, so only
		        // length bytes are written each time.
		        fStream = new FileInputStream(uploadFile);
		        /* 設定每次寫入1024bytes */
		        int bufferSize = 1024;
		        byte[] buffer = new byte[bufferSize];
		        int length = -1;

		        /* 從檔案讀取資料到Buffer 準備傳送 */
		                while ((length = fStream.read(buffer)) != -1) {
		                        ds.write(buffer, 0, length);
		                }
		                fStream.close();
		                ds.flush();
		        is = con.getInputStream();
		        int ch;
		        StringBuffer b = new StringBuffer();
		        while ((ch = is.read()) != -1) {
		            b.append((char) ch);
		        }
		        ImageFileCache cache = new ImageFileCache();
				String userImageUrl = commonUtil.getImageUrl(uid,"middle");
				// Derives the cache file name from the middle-size avatar URL and deletes that
				// file from the cache folder on external storage.
				String md5Name = cache.convertUrlToFileName(userImageUrl);
				String filepath = Environment.getExternalStorageDirectory().getPath()+CommonUtil.cache_folderPath+"/" + md5Name;
				File cachedFile = new File(filepath);
				cachedFile.delete();
				
				// Views may only be changed on the UI thread, so the new bitmap is posted there
				// from this worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Myinfo_Pic.setImageBitmap(lastPhoto);
					}
				});
				ds.close();
		        
			}catch(Exception e){
				
			}finally{
				CommonUtil.closeQuietly(fStream);
				CommonUtil.closeQuietly(ds);
				CommonUtil.closeQuietly(is);
				if (con != null) {
					con.disconnect();
				}
			}

	}
    /**
     * Drives the photo chain: a camera result goes to cropping, a gallery result goes to cropping,
     * and a crop result is saved and uploaded. A cancelled step does nothing, which ends the
     * chain.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {  
        
		if(resultCode==RESULT_CANCELED){
			
		}else{
		        // The camera result is handled before the data null check because, with
		        // EXTRA_OUTPUT set, the photo is read from temp.jpg on external storage rather
		        // than from data.
		        if (requestCode == PHOTOHRAPH) {  
		             //设置文件保存路径这里放在跟目录下  
		                File picture = new File(Environment.getExternalStorageDirectory() +"/temp.jpg");  
		                startPhotoZoom(Uri.fromFile(picture));  
		              } 
		        if(data != null){
			        if (requestCode == PHOTOZOOM) {    
			        	
			                startPhotoZoom(data.getData());    
			              }   
		            // The crop returns the bitmap itself in the data extra because startPhotoZoom
		            // sets return-data. It is compressed to JPEG at quality 75, written to
		            // temp.jpg in the UPDATA_PHOTO folder and then uploaded in the background. A
		            // write failure is only logged, and the upload still starts.
		            if (requestCode == PHOTORESOULT) {    
		            	
		               Bundle extras = data.getExtras();    
		                if (extras != null && extras.getParcelable("data") != null) {    
		                     lastPhoto = extras.getParcelable("data");
		                    extras.getParcelable("data");
					         ByteArrayOutputStream stream = new ByteArrayOutputStream();
					         BufferedOutputStream bos = null;
					         FileOutputStream fos = null;

						         lastPhoto.compress(Bitmap.CompressFormat.JPEG, 75, stream);
						         byte[] byteArray = stream.toByteArray();
						         File file = new File(Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO, "temp.jpg");

						         try {
										fos = new FileOutputStream(file);
										bos = new BufferedOutputStream(fos);
										bos.write(byteArray);
				    				if (stream != null){stream.close();}
				    				if (bos != null){bos.close();}
				    				if (fos != null){fos.close();}
						         } catch (FileNotFoundException e) {
										e.printStackTrace();
						         } catch (IOException e) {
										e.printStackTrace();
						         }   
						       // 上传在后台线程执行，不阻塞界面
						       new AsyncTask<String, String, String>() {
						       	@Override
						       	protected String doInBackground(String... params) {
						       		uploadFiles();
						       		return null;
						       	}
						       }.execute();
		                }    
		              }  
		        super.onActivityResult(requestCode, resultCode, data);  
		           }
		        }
    	}  
	/**
	 * Asks a crop activity for a square 1:1 selection scaled to 200 by 200 pixels and returned as
	 * a bitmap under PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {  
	            Intent intent = new Intent("com.android.camera.action.CROP");  
	            intent.setDataAndType(uri, "image/*");  
	           // 设置裁剪  
	           intent.putExtra("crop", "true");  
	            // aspectX aspectY 是宽高的比例  
	            intent.putExtra("aspectX", 1);  
	            intent.putExtra("aspectY", 1);  
	            // outputX outputY 是裁剪图片宽高  
	            intent.putExtra("outputX", 200);  
	              intent.putExtra("outputY", 200);  
	           intent.putExtra("return-data", true);  
	          startActivityForResult(intent,PHOTORESOULT);  
	        } 
 
    /**
     * The thread policy logs disk reads, disk writes and network use on the calling thread. The VM
     * policy logs leaked SQLite objects and then kills the process.
     */
    @SuppressLint("NewApi")
	private void init(){
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()    
        .detectDiskReads()    
        .detectDiskWrites()    
        .detectNetwork()   // or .detectAll() for all detectable problems    
        .penaltyLog()    
        .build();    
        	StrictMode.setThreadPolicy(policy);    
        StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder()    
        .detectLeakedSqlLiteObjects()    
        .penaltyLog()    
        .penaltyDeath()    
        .build();    
        StrictMode.setVmPolicy(vmpolicy);   
    }
	  /**
	   * Returns the contents of cookie.txt from the app's private files as the Cookie header
	   * value, or an empty string when the file is missing or cannot be read.
	   */
	  private String getCookie2(){
		  		String cauthid = "";
		  		try {
		  			FileInputStream inputStream = MyApplication.mContext.openFileInput("cookie.txt");  
		  			cauthid = readInputStream(inputStream);
		  		} catch (FileNotFoundException e) {
		  			
		  			e.printStackTrace();
		  		} catch (IOException e) {
		  
		  			e.printStackTrace();
		  		}
		  	return cauthid;
	  }
		 /**
		  * Reads in 1024-byte chunks until read returns no more bytes, closes the input, and
		  * decodes the collected bytes with the platform default charset.
		  */
		 private String readInputStream(InputStream inStream) throws IOException{
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while( (len=inStream.read(buffer)) > 0 ){
					outStream.write(buffer, 0, len);
				}
				outStream.flush();
				inStream.close();
				outStream.close();
				return outStream.toString();
			}
   /**
    * Reloads page 1 on every resume while online, so returning from the edit screen shows fresh
    * data.
    */
   @Override
protected void onResume() {
	super.onResume();
	if(commonUtil.isNetworkAvailable()){

		new GetInfoList(DRAG_INDEX).execute();
	}
	
}
/**
 * Called by the drag lists when more rows are wanted; while online it fetches the following page.
 */
@Override
public void onLoadMore() {
	if(commonUtil.isNetworkAvailable()){
		new GetInfoList(DRAG_MORE).execute();
	}
	
}
/**
 * Fetches one page of the profile and its posts. A DRAG_INDEX task resets page to 1 and any other
 * index advances it: after the first load page is 1, two load-mores make it 3, and the next resume
 * sets it back to 1.
 */
class GetInfoList extends AsyncTask<String, String, String> {
	private int index;
	
	public GetInfoList(int index){
		this.index = index;
	}

	@Override
	protected String doInBackground(String... params) {
		

		if(index == DRAG_INDEX){
			
		   page = 1;
		}
		else{
			page = page +1;
		}
		
		// A fresh list is made on each run, so a refresh replaces the rows and a load-more hands
		// only the new page to onPostExecute. If parsing throws, the items added before the error
		// are kept.
		mapList = new ArrayList<Map<String,Object>>();
		try{

			List<NameValuePair> namevalue = new ArrayList<NameValuePair>();

			JSONObject json = jParser.makeHttpRequest("http://www.forum.example/home.php?mod=space&do=profile&from=space&androidflag=1&uid="+uid+"&page="+page, "GET",
					namevalue);

			JSONObject jsonObject = json.getJSONObject("data");
			JSONArray myinfo = jsonObject.getJSONArray("myInfo");
			formhash = jsonObject.getString("formhash");
			// Only the last myInfo entry survives the loop: with three entries, regdate ends as
			// the third one's value.
			for(int i=0;i<myinfo.length();i++){
				JSONObject c = myinfo.getJSONObject(i);
				regdate = c.getString("value");
			}
			JSONObject postlist = jsonObject.getJSONObject("postlist");
			nextpage = postlist.getString("nextpage");
			count = postlist.getString("count");
			JSONArray list = postlist.getJSONArray("list");
			// Each post becomes a map the adapters read. The author's avatar URL is built from
			// authorid, the image path is prefixed with the site root, and comments start as an
			// empty list with count "0".
			for(int i=0;i<list.length();i++){
				JSONObject c = list.getJSONObject(i);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pid", c.get("pid"));
				map.put("fid", c.get("fid"));
				map.put("tid", c.get("tid"));
				map.put("author", c.get("author"));
				map.put("authorid", c.get("authorid"));
				String ImageUrl = commonUtil.getImageUrl(c.get("authorid").toString(), "middle");
				map.put("imageurl", ImageUrl);
				map.put("dateline", c.get("dateline"));
				map.put("image", "http://www.forum.example/"+c.get("image"));
				map.put("message", c.get("message"));
				map.put("views", c.get("views"));
				map.put("likes", c.get("likes"));
				map.put("isliked",c.get("isliked"));
				List<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
				map.put("commentlist", commentList);
				map.put("commentcount", "0");
				// An image value of "0" means the post has no picture, so strArray_thumb is empty
				// and list is empty. Otherwise list holds one entry whose path_thumb is the full
				// image URL.
				if( c.get("image")!=null&& !c.getString("image").equals("0")){

					List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
					Map<String, Object> aa = new HashMap<String, Object>();
					aa.put("path_thumb", "http://www.forum.example/"+c.get("image"));
					pathList.add(aa);
					map.put("strArray_thumb", "http://www.forum.example/"+c.get("image"));
					map.put("list", pathList);

				}
				else{
					map.put("strArray_thumb","");
					List<Map<String, Object>> pathList = new ArrayList<Map<String, Object>>();
					map.put("list", pathList);

				}

				mapList.add(map);
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
					


		return null;
	}

	@Override
	protected void onPostExecute(String file_url) {
		// A first page updates the header, where a count of "12" shows as 12张卡片, and hands mapList
		// to both adapters, creating each adapter on first use. When nextpage is "0", both lists
		// get true from onLoadMoreComplete.
		if(index == DRAG_INDEX){
			
			myinfo_header_card_count.setText(count+"张卡片");
			myinfohead_registertime.setText(regdate);
				if(indexLifeDetailAdapterByCard!=null){
					indexLifeDetailAdapterByCard.mList =mapList;
					indexLifeDetailAdapterByCard.notifyDataSetChanged();
				}else{
					indexLifeDetailAdapterByCard = new IndexLifeDetailAdapterByCard(MyInfoActivity.this, mapList,MyInfoActivity.this,formhash,new RelativeLayout(MyInfoActivity.this), new EditText(MyInfoActivity.this));
					myinfo_listview_card.setAdapter(indexLifeDetailAdapterByCard);
				}
				myinfo_listview_card.onRefreshComplete();
				if(nextpage.equals("0"))
					myinfo_listview_card.onLoadMoreComplete(true);
				else
					myinfo_listview_card.onLoadMoreComplete(false);
				
				if(indexLifeDetailAdapter!=null){
					indexLifeDetailAdapter.mList =mapList;
					indexLifeDetailAdapter.notifyDataSetChanged();
				}else{
					indexLifeDetailAdapter = new IndexLifeDetailAdapter(MyInfoActivity.this, mapList,MyInfoActivity.this,formhash,new RelativeLayout(MyInfoActivity.this), new EditText(MyInfoActivity.this));
					myinfo_listview.setAdapter(indexLifeDetailAdapter);
				}
				myinfo_listview.onRefreshComplete();
				if(nextpage.equals("0"))
					myinfo_listview.onLoadMoreComplete(true);
				else
					myinfo_listview.onLoadMoreComplete(false);

			

		}
		else{


				// A further page is appended only to the card adapter's list, and the list adapter
				// is just notified. It shows the new rows only while its mList is that same list
				// object, as the refresh branch sets it. Both adapters are expected to exist from
				// an earlier first-page load.
				indexLifeDetailAdapterByCard.mList.addAll(mapList);
				indexLifeDetailAdapterByCard.notifyDataSetChanged();
				indexLifeDetailAdapter.notifyDataSetChanged();
				
				if(nextpage.equals("0"))
					myinfo_listview_card.onLoadMoreComplete(true);
				else
					myinfo_listview_card.onLoadMoreComplete(false);
				if(nextpage.equals("0"))
					myinfo_listview.onLoadMoreComplete(true);
				else
					myinfo_listview.onLoadMoreComplete(false);

			

		}

	}

}

}

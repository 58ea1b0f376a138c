/*
 * Shared helpers for the app: server and storage path constants, network checks, avatar URL
 * building, MD5 hex digests, a fade-in image listener, opening the image pager, closing streams,
 * soft keyboard control and a blocking "deleted" dialog. The instance methods and
 * hiddenSoftKeyBoard all use one static context, which only the constructor sets, so a CommonUtil
 * must be constructed before they are called. The most recent construction decides which context
 * they use.
 */
package com.mp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.maoguo.R;
import com.mp.photoview.ImagePagerActivity;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtil {
	//服务器域名
	public static final String SERVER_IP = "http://app-server.example/";
	
	// 缓存文件夹
	public static final String CREATE_FOLDER="/momditu";
	/**
	 * Built from CREATE_FOLDER, so it resolves to "/momditu/ImgCach".
	 */
	public static final String cache_folderPath = CREATE_FOLDER+"/ImgCach";
	// 检查版本地址
	public static final String SERVER_VERSION = "http://files-host.example/androidAPK/momditu/version.txt";
	//apk下载地址
	public static final String SERVER_APK = "http://files-host.example/androidAPK/momditu/momditu.apk";
	 //存放apk路径
	public static final String CREATE_APK = CREATE_FOLDER+"/momditu.apk";
	 //头像更新后存放路径
	public static final String UPDATA_PHOTO = "/data/com.mp.maoguo/";
	
	/**
	 * Static, so it is shared by every instance, and each new CommonUtil replaces it. The static
	 * hiddenSoftKeyBoard reads it too, so it stays null until some instance has been constructed.
	 */
	private static Context context;

	/**
	 * Writes the static field, so contexts passed to earlier instances are replaced as well.
	 */
	public CommonUtil(Context context) {
		this.context = context;
	}

	/**
	 * 判断网络是否可用,不可用时弹出提示信息
	 */
	public boolean isNetworkAvailable() {
		// Never reassigned, so every path that does not return true inside the loop returns false.
		boolean flag = false;
		 //连接管理器
        ConnectivityManager connectivityManager
                	= (ConnectivityManager)context.getApplicationContext()
                	.getSystemService(Context.CONNECTIVITY_SERVICE);  
        //如果连接为空，或者网络状态不为CONNECTED，则提示无法访问网络
        if(connectivityManager == null){  
        	// Covers the case where the system gives back no ConnectivityManager. The user is told
        	// the network is unavailable and false is returned.
        	Toast.makeText(context, "当前网络不可用！", Toast.LENGTH_SHORT).show();;
        }else{  
            //检测网络可用性
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if(null != networkInfo){  
                // Returns true as soon as any network reports CONNECTED; one connected entry is
                // enough.
                for(int i = 0; i < networkInfo.length; i ++){
                    if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED){
                    	return true;
                    }
                }
            }
            // Reached when the array is null or no entry is CONNECTED, so the user sees the same
            // toast as when there is no manager.
            Toast.makeText(context, "当前网络不可用！", Toast.LENGTH_SHORT).show();;
        }
		return flag;
	}
	
	/**
	 * 判断网络是否可用
	 */
	public boolean isNetworkAvailable2() {
		// Same check as isNetworkAvailable, but with no toast. It suits callers that handle the
		// offline case themselves.
		boolean flag = false;
		 //连接管理器
        ConnectivityManager connectivityManager
                	= (ConnectivityManager)context.getApplicationContext()
                	.getSystemService(Context.CONNECTIVITY_SERVICE);  
        //如果连接为空，或者网络状态不为CONNECTED，则返回false
        if(connectivityManager != null){  
            //检测网络可用性
            
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if(null != networkInfo){  
                for(int i = 0; i < networkInfo.length; i ++){
                    if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED){
                    	return true;
                    }
                }
            }
        }
		return flag;
	}

	//头像的路径
	public String getImageUrl(String authorid,String size){

		// Four path segments default to "/000", "/00", "/00" and "/00". The switch replaces them
		// from the right with pieces of the id.
		String a = "/000",aa = a;
		String b = "/00",bb = b;
		String c = "/00",cc = c;
		String dd = "/00";
		
		// Splits the id into two-digit pieces from the right and zero-pads the leftmost piece. For
		// example, "12345" (length 5) gives bb "/01", cc "/23" and dd "/45", and aa stays "/000",
		// so the path is avatar/000/01/23/45. Lengths 0 or over 9 match no case and keep all the
		// defaults. A null id throws.
		switch(authorid.length()){
			case 1:	
					dd = "/0"+authorid;
					break;
			case 2: 
				dd = "/"+authorid;
				break;
			case 3: 
				cc = "/0"+authorid.substring(0, 1);
				dd = "/"+authorid.substring(1);
				break;
			case 4:
				cc = "/"+authorid.substring(0, 2);
				dd = "/"+authorid.substring(2);
				break;
			case 5: 
				bb = "/0"+authorid.substring(0, 1);
				cc = "/"+authorid.substring(1, 3);
				dd = "/"+authorid.substring(3);
				break;
			case 6: 
				bb = "/"+authorid.substring(0, 2);
				cc = "/"+authorid.substring(2, 4);
				dd = "/"+authorid.substring(4);
				break;
			case 7: 
				aa = "/00"+authorid.substring(0, 1);
				bb = "/"+authorid.substring(1, 3);
				cc = "/"+authorid.substring(3, 5);
				dd = "/"+authorid.substring(5);
				break;
			case 8: 
				aa = "/0"+authorid.substring(0, 2);
				bb = "/"+authorid.substring(2, 4);
				cc = "/"+authorid.substring(4, 6);
				dd = "/"+authorid.substring(6);
				break;
			case 9: 
				aa = "/0"+authorid.substring(0, 3);
				bb = "/"+authorid.substring(3, 5);
				cc = "/"+authorid.substring(5, 7);
				dd = "/"+authorid.substring(7);
				break;
		}
		// The size string is inserted unchanged between "_avatar_" and ".jpg".
		return SERVER_IP+"ucenter/data/avatar"+aa+bb+cc+dd+"_avatar_"+size+".jpg";
	}
	
	// 计算MD5，返回32位小写十六进制字符串
	public static String md5(String sourceStr) {
		// getBytes() uses the platform default charset, so non-ASCII input hashes as that charset
		// encodes it.
		byte[] source = sourceStr.getBytes();
		String s = null;
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };   
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source);
            byte[] tmp = md.digest();
            // An MD5 digest has 16 bytes, and each byte becomes two hex characters, giving 32.
            char[] str = new char[32];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = tmp[i];
                // The byte is sign-extended to int before the shift, and "& 0xf" keeps only the
                // high nibble. The next line takes the low nibble; for example, the byte 0xAB
                // gives 'a' then 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            s = new String(str); 
        } catch (Exception e) { 
        }
        // Stays null if getInstance or hashing throws, because the exception is swallowed.
        return s;
	}
	
	/**
	 * An image loading listener that fades an image in over 500 ms only the first time its URI
	 * finishes loading. Later loads of the same URI show without animation.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		/**
		 * Static, so every listener instance shares one record of URIs already animated. It is
		 * wrapped in a synchronized list.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				// The cast expects the target view to be an ImageView.
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Opens ImagePagerActivity on the given URL array, starting at the given index, using the
	 * shared static context.
	 */
	public void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		// 图片url
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		context.startActivity(intent);
	}
	/** Closes a stream or connection part, if there is one; a failure to close is only logged. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	//显示软键盘
	public static void showSoftKeyBoard(final EditText et){
		  
		// Waits 500 ms before asking for the keyboard. The timer cancels itself after its single
		// run so that its thread ends. The request runs on the timer thread.
		final Timer timer = new Timer();  
		  
		timer.schedule(new TimerTask() {  
			  
			    @Override  
			  
			    public void run() {  
			  
					    	InputMethodManager inputManager =
					                (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					            inputManager.showSoftInput(et, 0);
					            timer.cancel();
			  
			    }  
			  
			}, 500);  
	}
	//隐藏软键盘
	public static void hiddenSoftKeyBoard(final EditText et){
		// Uses the static context rather than the EditText's own context, so a CommonUtil must
		// have been constructed first.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	
	 //已被删除提示对话框，返回后关闭当前页面
	public void showBackDialog(final Activity activity) {
		 LayoutInflater mInflater = LayoutInflater.from(activity);
		 View inputDialog = mInflater.inflate(R.layout.exit, null);
		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 // Created from a builder with no title or buttons. All content comes from the inflated
		 // exit layout, which is set with zero padding.
		 final AlertDialog dialog = builder.create();
		 dialog.setView(inputDialog,0,0,0,0);
		 dialog.setCanceledOnTouchOutside(false);
		 // 屏蔽所有按键
		 dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            // Returns true for every key, including Back. Together with
	            // setCanceledOnTouchOutside(false), this means only the return button can close
	            // the dialog.
	            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
	                if (i == KeyEvent.KEYCODE_HOME|| i == KeyEvent.KEYCODE_BACK) {
	                    return true;
	                } else {
	                    return true;
	                }

	            }
	        });
		dialog.show();
		 TextView exit_title=(TextView) inputDialog.findViewById(R.id.exit_title);
		 TextView exit_message=(TextView) inputDialog.findViewById(R.id.exit_message);
		 TextView my_list_detail_detele_cancel=(TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		 TextView my_list_detail_detele_ok=(TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
		 View my_list_detail_detele_view=inputDialog.findViewById(R.id.my_list_detail_detele_view);
		 // Hides the confirm button and its divider so that only the single return button remains.
		 my_list_detail_detele_view.setVisibility(View.GONE);
		 my_list_detail_detele_ok.setVisibility(View.GONE);
		 my_list_detail_detele_cancel.setText("返回");
		 exit_title.setText("妈妈地图");
		 exit_message.setText("已被删除，请返回上一层");
		 //返回
		 my_list_detail_detele_cancel.setOnClickListener(new android.view.View.OnClickListener() {
		        @Override
			    public void onClick(View view) {
	        	 // Finishes the owning activity, then dismisses the dialog, sending the user back
	        	 // to the previous screen.
	        	 activity.finish();
		         dialog.dismiss();
		         
		       }
         });

	}
}

/*
 * Holds app-wide state: static fields for the application context, the installed version, my
 * position and the hand-off between a list row and its detail page, plus instance fields for the
 * chosen city and a few page flags. The instance fields are reached through the MyApplication
 * object, the statics directly by class name. onCreate fills in the context and version and sets
 * up the shared image loader once at process start, so code that reads mContext or displays images
 * must run after it. None of the fields is synchronized; they are plain mutable globals.
 */
package com.mp.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局变量:当前城市,定位位置,列表点击的行,版本号等
 */
public class MyApplication extends Application {

	// 全局的context(读取cookie.txt等)
	public static Context mContext;

	// 本地版本号、版本名
	public static int localVersion = 0;
	public static String localVersionName = "";

	// 我的位置:mysmall纬度,mybig经度
	public static double mysmall = 0;
	/**
	 * Both stay 0 until something writes a position; the tests assign them directly to place the
	 * user.
	 */
	public static double mybig = 0;

	// 列表中点击的行(-1没有),详情里改变后的收藏状态("-1"没有改变)
	public static int clickPosition = -1;
	/**
	 * A String rather than a boolean, so the "-1" sentinel can sit beside the "0"/"1" collected
	 * values the lists compare against.
	 */
	public static String clickIscollected = "-1";

	// 详情页是否从列表进入
	public static boolean isList = true;

	// 列表中点击图片的Y位置和图片地址,详情页用来做动画
	public static int Y = 0;
	/**
	 * Set together with Y when a list image is tapped; stays "" until then.
	 */
	public static String Yurl = "";

	// 当前城市,默认郑州
	public String cityid = "240";
	/**
	 * Unlike the statics above, these live on the instance, and every new process starts them at
	 * 240/郑州 again.
	 */
	public String cityName = "郑州";

	// 我的卡片页面是否打开
	private boolean mycardState = false;
	// 创建商家是否完成(完成后关闭前面的页面)
	private boolean createShopState = false;
	// 可以选择上传的图片数
	private int uploadImageCount = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept statically so classes without a Context of their own can use it; it is null until
		// this line runs.
		mContext = getApplicationContext();

		// 版本
		try {
			// Flag 0 requests no extra package details; only versionCode and versionName are read.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = info.versionCode;
			localVersionName = info.versionName;
		} catch (NameNotFoundException e) {
			// If the lookup fails, the version fields keep their initial 0 and "" values.
			e.printStackTrace();
		}

		// 初始化图片加载
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// The display options built above (memory and disk caching) become the default for every
		// display call that passes none.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(options)
				.build();
		// ImageLoader must be initialized before its first use, so doing it here makes it ready
		// before any activity starts.
		ImageLoader.getInstance().init(config);
	}

	public String getCityid() {
		return cityid;
	}

	public void setCityid(String cityid) {
		this.cityid = cityid;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public boolean isMycardState() {
		return mycardState;
	}

	public void setMycardState(boolean mycardState) {
		this.mycardState = mycardState;
	}

	public boolean isCreateShopState() {
		return createShopState;
	}

	public void setCreateShopState(boolean createShopState) {
		this.createShopState = createShopState;
	}

	public int getUploadImageCount() {
		return uploadImageCount;
	}

	public void setUploadImageCount(int uploadImageCount) {
		this.uploadImageCount = uploadImageCount;
	}
}

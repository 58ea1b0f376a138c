/*
 * Builds and shows a full-screen share panel as soon as it is constructed. Each share button
 * passes title, text and link to the system, either as an SMS draft or through an ACTION_SEND
 * chooser, and then dismisses the panel. The listeners all close over the popup field.
 */
package com.mp.maoguo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * 分享面板：从底部弹出，每个分享目标把内容交给系统（短信或 ACTION_SEND）。
 * 构造即显示，调用方不再持有它。
 */
public class SharePopup {
	private Context context;
	private String title;
	private String text;
	private String linkUrl;
	private PopupWindow pop;

	/**
	 * anchor 可能是一个没有挂到窗口上的 View（SetFunctionActivity 传 new View(this)），
	 * 所以面板显示在所在 Activity 的窗口上。分享交给系统时只带文字，imageUrl 不发送。
	 */
	public SharePopup(Context context, String title, String text, String imageUrl, String linkUrl, View anchor) {
		this.context = context;
		this.title = title;
		this.text = text;
		this.linkUrl = linkUrl;

		View view = LayoutInflater.from(context).inflate(R.layout.share_pop, null);
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		// A PopupWindow needs a non-null background drawable to dismiss on an outside touch or the
		// back key. setFocusable(true) lets the back key reach it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// Casts context to Activity, so callers must pass an Activity, or this throws
		// ClassCastException.
		pop.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

		// 点击半透明背景或返回关闭
		View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		};
		view.findViewById(R.id.share_pop_layout_bg).setOnClickListener(dismiss);
		view.findViewById(R.id.share_back).setOnClickListener(dismiss);
		// 面板本身不响应背景的关闭
		view.findViewById(R.id.share_pop_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		sendOnClick(view.findViewById(R.id.share_wxhy), "分享到微信好友");
		sendOnClick(view.findViewById(R.id.share_wxpy), "分享到微信朋友圈");
		sendOnClick(view.findViewById(R.id.share_qq), "分享到QQ");
		sendOnClick(view.findViewById(R.id.share_qqzone), "分享到QQ空间");
		view.findViewById(R.id.share_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "smsto:" with no number opens an SMS composer with the text filled in and no
				// recipient.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				intent.putExtra("sms_body", shareText());
				context.startActivity(intent);
				pop.dismiss();
			}
		});
	}

	// 分享的文字：标题、内容和链接
	private String shareText() {
		// Title "A", text "B" and link "L" give "A\nB\nL". A null field appears as "null".
		return title + "\n" + text + "\n" + linkUrl;
	}

	// 点 target 时交给系统分享，选择框的标题为 chooserTitle
	private void sendOnClick(View target, final String chooserTitle) {
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(chooserTitle);
			}
		});
	}

	private void send(String chooserTitle) {
		// All four buttons send the same plain-text intent; only the chooser title differs, and
		// the user picks the app.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, shareText());
		context.startActivity(Intent.createChooser(intent, chooserTitle));
		pop.dismiss();
	}
}

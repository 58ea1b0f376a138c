/*
 * Html.TagHandler that makes inline images in Html.fromHtml output clickable. For each img tag, it
 * finds the ImageSpans on the last character written and adds a click span unless the source
 * contains ".gif". A click builds thumbnail URLs from the attachment maps, picks the index of the
 * clicked image and opens ImagePagerActivity there.
 */
package com.mp.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.mp.photoview.ImagePagerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.XMLReader;

public class MTagHandler implements Html.TagHandler {

	private final Context mContext;
	private final List<Map<String, String>> mlist;
	
	public MTagHandler(Context context,List<Map<String, String>> plist) {
		// when a TagHandler is needed, the calling high-level object
		// should provide a Context for us to work with
		mContext = context;
		// A null list becomes an empty one, so onClick can read its size and then opens the pager
		// with an empty array.
		if(plist!=null){
			mlist = plist;
		}else{
			mlist = new ArrayList<Map<String,String>>();
		}
		
		
	}
	
	/*
	 *  Triggered by the Html.fromHtml parser when it encounters a 
	 *  tag it doesn't understand (e.g. <span>)
	 */
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		
		// The tag name is compared lowercased, so "IMG" matches too.
		if (tag.toLowerCase().equals("img")) {
			/**
			 * 这里不区分开标签还是关闭标签
			 */
			int len = output.length();  
			// Only spans covering the last character are checked; that is where the image just
			// written by fromHtml sits.
			ImageSpan[] images = output.getSpans(len-1, len, ImageSpan.class);  
			for(int i=0; i<images.length; i++)  
			{  
			    String imgURL = ((ImageSpan)images[i]).getSource();
			    // 非gif图片增加点击处理
			    if(imgURL.indexOf(".gif") == -1){
			    	//增加点击处理函数
			    	output.setSpan(new ImageClick(mContext,imgURL), len-1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			    }
			} 
		}
	}
	/*
	 *  点击图片时打开图片浏览
	 */

	private class ImageClick extends ClickableSpan{
	    private Context context;
	    private String url;
	    public ImageClick(Context context,String url){
	    	this.context = context;
	        this.url = url;
	    }
	    @Override
	    public void onClick(View widget) {
	    	// Each map supplies "atta", a path, and "aid". urls[i] is SERVER_IP + atta +
	    	// ".thumb.jpg". url2 switches to map i's thumbnail when the clicked URL contains
	    	// "aid=<aid>", or, while x is still 0, contains atta. x becomes i when url2 equals
	    	// urls[i]. For example, a URL containing "aid=7", where map 2 has aid "7", gives x =
	    	// 2. If nothing matches, x stays 0.
	    	int x=0;
	    	String url2 = CommonUtil.SERVER_IP+url;
	    	String urls[]= new String[mlist.size()];
			for(int i=0;i<mlist.size();i++){
				urls[i] = CommonUtil.SERVER_IP+mlist.get(i).get("atta")+".thumb.jpg";
				if(url.indexOf("aid="+mlist.get(i).get("aid"))!=-1){
					url2 = CommonUtil.SERVER_IP+mlist.get(i).get("atta")+".thumb.jpg";
					
				}
				if(x==0){
					if(url.indexOf(mlist.get(i).get("atta"))!=-1){
						url2 = CommonUtil.SERVER_IP+mlist.get(i).get("atta")+".thumb.jpg";
						
					}
				}
				if(url2.equals(urls[i])){x=i;}
			}
	        imageBrower(x,urls);
	    }
	    
    /**
     * Uses the outer handler's mContext, not the context stored in this span.
     */
    private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		// 图片url
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}
	}
}

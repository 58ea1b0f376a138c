/*
 * A BitmapDrawable that acts as a swappable placeholder. draw paints only the inner drawable, and
 * setDrawable resizes both that drawable and this one through fittedSize, which scales an image to
 * fit the screen minus a margin. The constructor sizes the default image the same way. The context
 * given must be an Activity, because both fittedSize and getDefaultImageBounds cast it to read the
 * display size.
 */
package com.mp.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;

public class URLDrawable extends BitmapDrawable{
    // the drawable that you need to set, you could set the initial drawing
    // with the loading image if you need to
	private Context context;
    protected Drawable drawable;

    @SuppressWarnings("deprecation")
	public URLDrawable(Drawable defaultDraw,Context cont) { 
    	context = cont;
        // set the default drawable
        setDrawable(defaultDraw);  
    }
   
    @Override
    public void draw(Canvas canvas) {
        // Only the wrapped drawable is painted; the BitmapDrawable's own bitmap is never drawn.
        if(drawable != null) {
            drawable.draw(canvas);
        }
    }
   
    /**
     * nDrawable must not be null, because setBounds is called on it. Both bounds get the same
     * fitted size, so the host view reserves exactly the inner image's area.
     */
    public void setDrawable(Drawable nDrawable) {
        this.drawable = nDrawable;
        int[] size = fittedSize(this.drawable);
        int width = size[0];
        int height = size[1];
        this.drawable.setBounds(0, 0, width, height);
        setBounds(0, 0, width,
        		height);
    }
    
    
    public Rect getDefaultImageBounds(Context context) {
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		// The height is three quarters of the screen width, for example 720 → 540.
		int width = display.getWidth();  
		int height = width * 3 / 4;  
		Rect bounds = new Rect(0, 0, width, height);
		return bounds;
	}
    
	/**
	 * getIntrinsicHeight获得变量的本身高度
	 * getHeight获得变量实体的高度
	 * */
	public int[] fittedSize(Drawable drawable) {
		// The intrinsic size is doubled, then fitted into a box of the screen width minus 100 and
		// the screen height minus a proportional margin. On a 720×1280 screen, height_del =
		// 1280·100/720 = 177, so the box is 620×1103. A 400×300 image becomes 800×600, which
		// matches case 1, giving 620 × 620·600/800 = 620×465. When the image overflows in both
		// directions, the larger overshoot decides the scaling. Equal overshoots take the full
		// box, which does not keep the aspect ratio. An image that fits in both directions keeps
		// its doubled size. If anything in the try throws, the array stays {0, 0}.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		int window_height = display.getHeight();
		int window_width = display.getWidth();
		int widthAndHeight[] = new int[2];
		try {
			int picWidth = drawable.getIntrinsicWidth()*2;//图片本身的宽度
			int picHeight = drawable.getIntrinsicHeight()*2;//图片本身的高度
			int width_del = 100;
			int height_del = window_height * width_del / window_width;
			//1、宽度》=屏幕,高度《=屏幕
			if (picWidth >= window_width-width_del && picHeight <= window_height-height_del) {
				int width = window_width-width_del;// 新图片的宽度  
				int height = (width * picHeight) / picWidth;// 新图片的长度
				widthAndHeight[0] = width;
				widthAndHeight[1] = height;
			}
			//2、宽度《=屏幕,高度》=屏幕
			else if(picWidth <= window_width-width_del && picHeight >= window_height-height_del){
				int height = window_height-height_del;// 新图片的长度  
				int width = (height * picWidth) / picHeight;// 新图片的宽度  
				widthAndHeight[0] = width;
				widthAndHeight[1] = height;
			}
			//3、宽度》=屏幕,高度》=屏幕
			else if(picWidth >= window_width-width_del && picHeight >= window_height-height_del){
				//宽度差》高度差,取宽度
				if((picWidth-(window_width-width_del)) > (picHeight-(window_height-height_del))){
					int width = window_width-width_del;// 新图片的宽度  
					int height = (width * picHeight) / picWidth;// 新图片的长度 
					widthAndHeight[0] = width;
					widthAndHeight[1] = height;
				}else if((picWidth-(window_width-width_del)) == (picHeight-(window_height-height_del))){
					//相等,都取最大
					int width = window_width-width_del;// 新图片的宽度  
					int height = window_height-height_del;// 新图片的长度 
					widthAndHeight[0] = width;
					widthAndHeight[1] = height;
				}else if((picWidth-(window_width-width_del)) < (picHeight-(window_height-height_del))){
					//高度差》宽度差,取高度
					int height = window_height-height_del;// 新图片的长度  
					int width = (height * picWidth) / picHeight;// 新图片的宽度  
					widthAndHeight[0] = width;
					widthAndHeight[1] = height;
				}
			}
			//4、宽度《=屏幕,高度《=屏幕
			else{
				widthAndHeight[0] = drawable.getIntrinsicWidth()*2;
				widthAndHeight[1] = drawable.getIntrinsicHeight()*2;
			}
		} catch (Exception e) {
		}
				return widthAndHeight;
	}
}

/*
 * Groups a list of image items under a bucket name with a count.
 */
package com.mp.life.uploadimage;

import java.util.List;

/**
 * 图片类
 * 
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}

/*
 * Serializable record of one image's id, thumbnail path, full path and selection flag.
 */
package com.mp.life.uploadimage;

import java.io.Serializable;

/**
 * 照片图片
 * 
 */
public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}

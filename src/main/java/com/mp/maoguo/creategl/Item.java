/*
 * Holds one grid entry: an id, a name that text items update while the user types, and an optional
 * Drawable whose presence marks an image item.
 */
package com.mp.maoguo.creategl;

import android.graphics.drawable.Drawable;

/**
 * 攻略网格中的一项：文字项的 drawable 为 null，name 即文字内容；
 * 图片项的 name 为 "-==-本地文件名-==-"（新图）或 "=--=aid=--="（已上传的附件）
 */
public class Item {

	private int id;
	private String name;
	private Drawable drawable;

	public Item(int id, String name, Drawable drawable) {
		this.id = id;
		this.name = name;
		this.drawable = drawable;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getDrawable() {
		return drawable;
	}
}

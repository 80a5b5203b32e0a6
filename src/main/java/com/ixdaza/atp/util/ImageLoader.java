/*
 * Hands each request straight to ImageUtil.setImageSource with the address, the view and a null
 * third argument.
 */
package com.ixdaza.atp.util;

import android.widget.ImageView;

/**
 * 按地址异步加载图片到ImageView（内存、磁盘、网络三级缓存由ImageUtil完成）
 */
public class ImageLoader {

	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		ImageUtil.setImageSource(imageView, url, null);
	}
}

/*
 * Hands each banner image to Universal Image Loader's shared instance; paths must be Strings
 * because of the cast.
 */
package com.xd.xystudy.ui.component;

import android.content.Context;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

/**
 * 广告图片加载:用应用的图片加载器把每个图片地址显示到轮播图
 */
public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage((String) path, imageView);
    }
}

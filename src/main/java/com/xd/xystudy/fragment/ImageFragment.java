/*
 * Shows one handout page image in a zoomable PhotoView and loads it with Universal Image Loader
 * from the server base URL plus the handout's relative url. The constructor stores the handout in
 * the argument bundle, and onCreateView reads it back from there, so a page rebuilt through the
 * no-argument constructor can still find it. The loading listener sets loaded and switches the
 * loading controller to success, or records the failed URL and shows failure. Memory caching
 * depends on the device check, and disc caching is always on.
 */
package com.xd.xystudy.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.xd.xystudy.R;
import com.xd.xystudy.activity.HandoutCourseActivity;
import com.xd.xystudy.bean.HandoutDto;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.timer.DeviceUtil;
import com.xd.xystudy.ui.component.LoadingController;

import uk.co.senab.photoview.PhotoView;

@SuppressLint("ValidFragment")
public class ImageFragment extends BaseFragment{

	/**
	 * 展示页面的布局及特性
	 */
	public PhotoView photoView;
	private LoadingController loadingView;

	
	/**
	 * 页面展示的资源相关
	 */
	private String failedUrl = null;
	public boolean loaded = false;
	
	/**
	 * 所属讲义实体对象
	 */
	private HandoutDto handout;
	
	private DisplayImageOptions displayOptions;

	private HandoutCourseActivity activity;
	
	/**
	 * Used when the system recreates the page; the handout comes back from the arguments.
	 */
	public ImageFragment(){
		this(null);
	}

	/**
	 * 构造函数、初始化资源属性
	 * @param handout
	 */
	public ImageFragment(HandoutDto handout){
		this.handout = handout;
		// Putting the handout in the arguments, not only in the field, lets it survive when the
		// fragment is recreated.
		Bundle args = new Bundle();
		args.putSerializable("handout", handout);
		setArguments(args);
		
		//缓存机制
		if (DeviceUtil.canCacheInMemory())
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		else 
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true).build();
	}
	
	/**
	 * 页面图片加载监听器
	 */
	SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener(){
		
		/**
		 * 加载完成
		 */
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A completion with a null bitmap does not count as loaded, so the loading controller
			// keeps its current state.
			if (loadedImage != null){
				loaded = true;
				loadingView.success();
			}
		}
		
		/**
		 * 加载失败
		 */
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// Remembers which address failed, so this page's failed load can be identified later.
			failedUrl = imageUri;
			loadingView.fail();
		}
	};
	
	/**
	 * 创建页面
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// With a null root the attach flag has no effect, and the inflated layout itself is
		// returned.
		View view = inflater.inflate(R.layout.fragment_image, null, true);
		photoView = (PhotoView)view.findViewById(R.id.fragment_image);
		loadingView = (LoadingController)view.findViewById(R.id.image_loading);
		
		//初始化加载
		if (getActivity() instanceof HandoutCourseActivity)
			activity = (HandoutCourseActivity)getActivity();
		
		// Reads from the arguments instead of the field, which is null after recreation through
		// the no-argument constructor.
		handout = (HandoutDto) getArguments().getSerializable("handout");
		if (handout != null){
			// The result of RequestFactory.serverUrl is joined directly to handout.url with no
			// separator added; when the handout is null, nothing is requested and the loader stays
			// as inflated.
			ImageLoader.getInstance().displayImage(String.format("%s%s",  RequestFactory.serverUrl("http://study.example/"), handout.url), photoView, displayOptions, loadingListener);
		}
		
		return view;
	}
	
	/**
	 * 页面销毁释放资源属性
	 */
	public void onDestroy(){
		super.onDestroy();
		
		// Clears the drawable so the view no longer holds the loaded bitmap once the fragment is
		// destroyed.
		photoView.setImageDrawable(null);
	}
}

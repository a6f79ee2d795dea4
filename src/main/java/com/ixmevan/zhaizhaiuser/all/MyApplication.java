/*
 * Runs once per process before any screen. It sets up the shared image loader, fills the four
 * booking days in Const and creates the app folder on external storage.
 */
package com.ixmevan.zhaizhaiuser.all;

import android.app.Application;

import com.ixmevan.zhaizhaiuser.utils.OrderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 图片加载器必须先初始化，各列表和详情页才能 displayImage
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 订单详情等页面不经过选择时间页面也会读取这四天
		OrderUtils.getDays();
		new File(Const.APP_FOLD).mkdirs();
	}
}

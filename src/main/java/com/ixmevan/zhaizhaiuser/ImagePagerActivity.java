/*
 * Full-screen image viewer: a ViewPager pages through the image_urls extra, starting at
 * image_index, and a text indicator shows the 1-based position over the total. The adapter
 * inflates one page per position and hands its address to the shared ImageLoader, which the
 * application must already have initialised. Pages are removed from the container when the pager
 * discards them.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 全屏查看图片：图片地址 "image_urls"，从第 "image_index" 张开始
 */
public class ImagePagerActivity extends Activity {
	private String[] urls;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		urls = getIntent().getStringArrayExtra("image_urls");
		// Defaults to 0, the first image, when the extra is absent.
		int index = getIntent().getIntExtra("image_index", 0);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		pager.setCurrentItem(index);
		// The listener only reports later page changes, so the indicator is also set directly
		// here; with index 0, for example, the pager is already on page 0.
		showIndicator(index);
	}

	private void showIndicator(int position) {
		// For position 2 with 5 urls this shows "3/5".
		indicator.setText((position + 1) + "/" + urls.length);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own root view, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// attachToRoot is false because the view is added to the container explicitly two
			// lines below.
			View view = getLayoutInflater().inflate(R.layout.image_detail_fragment, container, false);
			ImageLoader.getInstance().displayImage(urls[position], (ImageView) view.findViewById(R.id.image));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}

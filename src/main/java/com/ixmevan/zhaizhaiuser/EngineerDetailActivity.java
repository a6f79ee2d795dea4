/*
 * Shows one engineer's profile, taken from an EngineerBean passed in the Intent, in a header above
 * a two-page ViewPager. The pages are a ShopServiceFragment and a ShopCommentFragment, each built
 * with the engineer's id as a string. Two listeners keep the pager and the RadioGroup tabs in
 * step: swiping checks the matching tab, and checking a tab moves the pager. A separate row opens
 * CertificationActivity for the same engineer id.
 */
package com.ixmevan.zhaizhaiuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;
import com.ixmevan.zhaizhaiuser.fragment.ShopCommentFragment;
import com.ixmevan.zhaizhaiuser.fragment.ShopServiceFragment;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/*
 * 类描述：工程师详情
 */
public class EngineerDetailActivity extends FragmentActivity implements View.OnClickListener {
	private RelativeLayout rl_back;// 返回键
	private TextView tv_title;// 标题
	private CircleImageView civ_engineer_img;
	private TextView tv_engineer_name;
	private TextView tv_engineer_level;
	private TextView tv_engineer_distance;
	private TextView tv_engineer_order_count;// 订单数
	private RelativeLayout rl_check_file;
	private String name;
	private String[] engineerlevel;
	public EngineerBean engineerBean;
	/**
	 * Stays "" when no bean was passed; this value goes to both fragments and to
	 * CertificationActivity.
	 */
	private String engineerId = "";

	private ViewPager vp_shop;
	public List<ServiceTimeBean> list_domain;
	private RadioGroup rg_shop;
	private MyFragmentPagerAdapter adapter;
	private ShopServiceFragment shopService;
	private ShopCommentFragment shopComment;
	private List<Fragment> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engineer_detail);
		// initData must run before initView, because the fragments are built with engineerId.
		// settext reads engineerBean and engineerlevel, both set by initData.
		initData();
		initView();
		settext();
	}

	private void initData() {
		Intent intent = this.getIntent();
		name = intent.getStringExtra("name");
		engineerBean = (EngineerBean) intent.getSerializableExtra("engineerBean");
		if (engineerBean != null) {
			// Converts the numeric Id to the string form that the fragments and the "eid" extra
			// take.
			engineerId = engineerBean.Id + "";
		}
		MyLog.i("main", "技师bean" + engineerBean);
		list_domain = new ArrayList<ServiceTimeBean>();
		engineerlevel = this.getResources().getStringArray(R.array.array_engineer_level);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_check_file = (RelativeLayout) findViewById(R.id.rl_check_file);
		tv_title = (TextView) findViewById(R.id.tv_title);
		vp_shop = (ViewPager) findViewById(R.id.vp_shop);
		rg_shop = (RadioGroup) findViewById(R.id.rg_shop);
		civ_engineer_img = (CircleImageView) findViewById(R.id.civ_engineer_img);
		tv_engineer_name = (TextView) findViewById(R.id.tv_engineer_name);
		tv_engineer_level = (TextView) findViewById(R.id.tv_engineer_level);
		tv_engineer_distance = (TextView) findViewById(R.id.tv_engineer_distance);
		tv_engineer_order_count = (TextView) findViewById(R.id.tv_engineer_order_count);
		rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.title_engineer_detail);

		// The order of this list fixes the page indices: 0 is the service page and 1 is the
		// comment page, matching rb_shop_0 and rb_shop_1.
		list = new ArrayList<Fragment>();
		shopService = new ShopServiceFragment(0, engineerId);
		shopComment = new ShopCommentFragment(0, engineerId);
		list.add(shopService);
		list.add(shopComment);
		// 适配器
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		vp_shop.setAdapter(adapter);

		rl_back.setOnClickListener(this);
		rl_check_file.setOnClickListener(this);

		vp_shop.setOnPageChangeListener(mChangeListener);
		rg_shop.setOnCheckedChangeListener(mCheckedListener);

	}

	/**
	 * 设置技师信息
	 */

	private void settext() {

		// 图片的加载
		ImageLoader.getInstance().displayImage(engineerBean.ImgUrl, civ_engineer_img);
		tv_engineer_name.setText(engineerBean.UserName);
		// For example, an OrderCount of 12 shows "12单" and a Distance of 1.5 shows "1.5Km".
		tv_engineer_order_count.setText(engineerBean.OrderCount + "单");
		tv_engineer_distance.setText(engineerBean.Distance + "Km");
		// LevelNum is used directly as an index into the level-name array.
		tv_engineer_level.setText(engineerlevel[engineerBean.LevelNum]);

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rl_check_file:
			intent = new Intent(this, CertificationActivity.class);
			intent.putExtra("eid", engineerId);
			startActivity(intent);
			break;

		case R.id.rl_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 描述：Fragment的适配器
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {

			super(fm);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int arg0) {
			// Returns the fragment instances built in initView rather than creating new ones.
			return list.get(arg0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {

			return list.size();
		}
	}

	private ViewPager.OnPageChangeListener mChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			// Maps a page index to the RadioGroup child at the same index, so the tab buttons must
			// be laid out in page order. Checking the tab fires mCheckedListener, which sets the
			// pager to the page it is already on.
			rg_shop.check(rg_shop.getChildAt(arg0).getId());
		}

		/**
		 * 当你左右滑动翻页时不断执行
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * 当左右滑动翻页时的行为sate主要分三种：“fianl int state =
		 * ViewPager.SCROLL_STATE_DRAGGING”手按着滑动时的状态
		 * ；“SCROLL_STATE_SETTLING”手抬起，“滑动”自动结束时的状
		 * 态；“SCROLL_STATE_IDLE”一般在切换新的页面时，要么释放了（
		 * 重新切换了页面）,要么回到了原来的页面（切换面页不成功）
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};

	/**
	 * tab页切换监听
	 * 
	 */
	private RadioGroup.OnCheckedChangeListener mCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Tab ids not listed here leave the pager where it is.
			switch (checkedId) {
			case R.id.rb_shop_0:
				vp_shop.setCurrentItem(0);
				break;
			case R.id.rb_shop_1:
				vp_shop.setCurrentItem(1);
				break;
			}
		}
	};

}

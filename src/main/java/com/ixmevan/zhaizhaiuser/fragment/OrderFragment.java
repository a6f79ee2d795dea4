/*
 * Hosts three order lists (all, unfinished, finished) in a pager kept in step with a radio group
 * in both directions. The view and the three child fragments are built once in onCreate and the
 * same view is returned from onCreateView; refreshData forwards a refresh to all three. Page i
 * matches the radio group's i-th child, and the three radio ids map to pages 0, 1 and 2.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.ixmevan.zhaizhaiuser.R;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends Fragment {

	private View view;
	private RadioGroup rg_order;
	private ViewPager vp_orders;
	/**
	 * Order here fixes the page index (0 all, 1 unfinished, 2 finished); the adapter, the radio
	 * listener and the page listener all rely on it.
	 */
	private List<Fragment> list;
	private FragmentAllOrders fragmentAll;
	private FragmentUnfinishedOrders fragmentUnfinished;
	private FragmentFinishedOrders fragmentFinished;
	private int uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.layout_orders, (ViewGroup)getActivity().findViewById(R.id.nsvp), false);
		rg_order = (RadioGroup)view.findViewById(R.id.rg_order);
		vp_orders = (ViewPager)view.findViewById(R.id.vp_orders);
		list = new ArrayList<Fragment>();
		fragmentAll = new FragmentAllOrders();
		fragmentUnfinished = new FragmentUnfinishedOrders();
		fragmentFinished = new FragmentFinishedOrders();
		list.add(fragmentAll);
		list.add(fragmentUnfinished);
		list.add(fragmentFinished);
		// The child fragment manager is used because these pages live inside another fragment.
		vp_orders.setAdapter(new MyOrdersAdapter(getChildFragmentManager()));
		rg_order.setOnCheckedChangeListener(listener);
		vp_orders.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Checks the radio button at the same child index, so the group's children must be
				// the three buttons in page order; the checked listener then asks for the page
				// already showing.
				rg_order.check(rg_order.getChildAt(position).getId());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}
	
	/**
	 * Needs onCreate to have run, since the three fragments are created there.
	 */
	public void refreshData() {
		
		fragmentAll.refreshData();
		fragmentUnfinished.refreshData();
		fragmentFinished.refreshData();
	}

	/**
	 * Maps each radio id to its fixed page index; an unknown id leaves the page unchanged.
	 */
	private OnCheckedChangeListener listener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_all:
				vp_orders.setCurrentItem(0);
				break;
			case R.id.rb_orders_unfinished:
				vp_orders.setCurrentItem(1);
				break;
			case R.id.rb_orders_finished:
				vp_orders.setCurrentItem(2);
				break;
			default:
				break;
			}
		}
	};
	

	/**
	 * Hands out the prebuilt fragments from list instead of creating new ones, so refreshData
	 * reaches the same instances the pager shows.
	 */
	private class MyOrdersAdapter extends FragmentPagerAdapter {

		public MyOrdersAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}
}

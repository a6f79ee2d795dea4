/*
 * Lists a user's coupons, one CouponBean per item_discount_card row, showing title, amount, issue
 * date and validity in days. Views are recycled through a ViewHolder kept in the row tag. With the
 * one-argument constructor list stays null, and getCount returns 0.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.CouponBean;

import java.util.List;

public class DiscountAdapter extends BaseAdapter {
	private Context context;
	private List<CouponBean> list;

	public DiscountAdapter(Context context) {
		this.context = context;
	}
	
	public DiscountAdapter(Context context, List<CouponBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// Guards against the null list from the one-argument constructor.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups are done once per inflated row and cached in the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_discount_card, null);
			holder.tv_discount_title = (TextView) convertView
					.findViewById(R.id.tv_discount_title);
			holder.tv_limit = (TextView) convertView.findViewById(R.id.tv_limit);
			holder.tv_discount_money = (TextView) convertView
					.findViewById(R.id.tv_discount_money);
			holder.tv_send_date = (TextView) convertView
					.findViewById(R.id.tv_send_date);
			holder.tv_number_discount_days = (TextView) convertView
					.findViewById(R.id.tv_number_discount_days);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every shown field is rewritten on each bind, so a recycled row never keeps text from its
		// previous coupon.
		CouponBean coupon = list.get(position);
		holder.tv_discount_title.setText(coupon.Title);
		// Money is appended as-is after "￥"; a ValidDay of 30 below shows as "30天".
		holder.tv_discount_money.setText("￥" + coupon.Money);
		holder.tv_send_date.setText("发券日期：" + coupon.StartTime);
		holder.tv_number_discount_days.setText(coupon.ValidDay + "天");
		return convertView;
	}

	static class ViewHolder {
		TextView tv_discount_title;
		TextView tv_limit;
		TextView tv_discount_money;
		TextView tv_send_date;
		TextView tv_number_discount_days;
	}
}

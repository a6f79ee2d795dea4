/*
 * Lists completed or cancelled orders, binding each OrderListBean into a recycled
 * item_orders_finished row. Each row shows the number, formatted time, image, title and price. The
 * row's button opens OrderDetailActivity with that order's state, id, number and type as extras.
 * The button label and the tv_type tag both depend on the bean's State and orderType.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.OrderDetailActivity;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.OrderListBean;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FinishedOrdersAdapter extends BaseAdapter {
	private Context context;
	private List<OrderListBean> list;

	public FinishedOrdersAdapter(Context context, List<OrderListBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_orders_finished, null);
			holder.btn_evaluate = (Button) convertView
					.findViewById(R.id.btn_evaluate);
			holder.tv_order_number = (TextView) convertView
					.findViewById(R.id.tv_order_number);
			holder.tv_order_time = (TextView) convertView
					.findViewById(R.id.tv_order_time);
			holder.tv_event_name = (TextView) convertView
					.findViewById(R.id.tv_event_name);
			holder.event_price = (TextView) convertView
					.findViewById(R.id.event_price);
			holder.civ_service_name = (CircleImageView) convertView
					.findViewById(R.id.civ_service_name);
			holder.rl_evaluate = (RelativeLayout) convertView
					.findViewById(R.id.rl_evaluate);
			holder.tv_my_evaluate = (TextView) convertView
					.findViewById(R.id.tv_my_evaluate);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// It is final so the click listener below can capture this row's bean.
		final OrderListBean bean = list.get(position);
		holder.tv_order_number.setText(bean.OrderNo);
		// CreateTime is formatted by CheckUtils.transferDate before it is shown.
		holder.tv_order_time.setText(CheckUtils.transferDate(bean.CreateTime));
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(bean.ImgUrl, holder.civ_service_name);
		holder.tv_event_name.setText(bean.Title);
		holder.event_price.setText("￥" + bean.TotalPrice);
		// A new listener is set on every bind, so a recycled row always opens the order it
		// currently shows.
		holder.btn_evaluate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OrderDetailActivity.class);
				// The flag is needed because context may not be an Activity, and starting an
				// activity from a non-Activity context requires a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The state is sent as a string extra, so 30 arrives as "30"; the other extras
				// keep the bean's own types.
				intent.putExtra("orderState", bean.State+"");
				intent.putExtra("orderId", bean.OrderId);
				intent.putExtra("orderNum", bean.OrderNo);
				intent.putExtra("orderType", bean.orderType);
				context.startActivity(intent);
				
			}
		});
		// State 30 shows 已完成 and 40 shows 已取消; any other state leaves the button text unchanged.
		if (bean.State==30) {
			holder.btn_evaluate.setText("已完成");
		}else if(bean.State==40){
			holder.btn_evaluate.setText("已取消");
		}
		// Both branches set visibility, so a recycled row never keeps the previous order's tag.
		if (1 == bean.orderType) {
			holder.tv_type.setVisibility(View.VISIBLE);
		} else {
			holder.tv_type.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	static class ViewHolder {
		Button btn_evaluate;
		TextView tv_order_number;
		TextView tv_order_time;
		TextView tv_event_name;
		TextView tv_event_engineer;
		TextView tv_event_address;
		TextView event_price;
		CircleImageView civ_service_name;
		RelativeLayout rl_evaluate;
		TextView tv_my_evaluate;
		TextView tv_type;
	}
}

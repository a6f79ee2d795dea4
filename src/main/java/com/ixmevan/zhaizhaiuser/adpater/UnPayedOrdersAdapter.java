/*
 * Lists unpaid orders in the same item_orders_all rows as the paid list. The row button is
 * labelled 去支付 and opens OrderDetailActivity with the order's state, id, number and type but
 * without a hasPayed extra. A type badge shows only for orderType 1.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.OrderDetailActivity;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.OrderListBean;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 待支付订单列表
 */
public class UnPayedOrdersAdapter extends BaseAdapter {

	private Context context;
	private List<OrderListBean> list;
	public UnPayedOrdersAdapter(Context context,List<OrderListBean> list) {
		this.context = context;
		this.list=list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list==null?0:list.size();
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
		ViewHolderAll holder = null;
		if (convertView == null) {
			holder = new ViewHolderAll();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_orders_all, null);
			holder.civ_img=(CircleImageView) convertView.findViewById(R.id.civ_img);
			holder. tv_order_number=(TextView) convertView.findViewById(R.id.tv_order_number);
			holder.tv_order_time=(TextView) convertView.findViewById(R.id.tv_order_time);
			holder.tv_event_name=(TextView) convertView.findViewById(R.id.tv_event_name);
			holder.event_price=(TextView) convertView.findViewById(R.id.event_price);
			holder.tv_cancel_order=(Button) convertView.findViewById(R.id.tv_cancel_order);
			holder.tv_type=(TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolderAll) convertView.getTag();
		}
		
		// Final so the click listener reads this row's bean at click time.
		final OrderListBean bean=list.get(position);
		holder.tv_order_number.setText(bean.OrderNo);
		// CreateTime goes through CheckUtils.transferDate before display.
		String date=CheckUtils.transferDate(bean.CreateTime);
		holder.tv_order_time.setText( date);
		ImageLoader.getInstance().displayImage(bean.ImgUrl, holder.civ_img);
		holder.tv_event_name.setText(bean.Title);
		holder.event_price.setText("￥"+bean.TotalPrice);

		// The label is set on every bind, so recycled rows keep 去支付 whatever the layout default.
		holder.tv_cancel_order.setText("去支付");
		// Re-bound each time, so a recycled row opens the order it currently shows.
		holder.tv_cancel_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,OrderDetailActivity.class);
				// Required because context may not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("orderState", bean.State+"");
				intent.putExtra("orderId", bean.OrderId);
				intent.putExtra("orderNum", bean.OrderNo);
				intent.putExtra("orderType", bean.orderType);
				context.startActivity(intent);
			}
		});
		// Both branches set visibility, so a reused row cannot keep a stale badge.
		if(1==bean.orderType){
			holder.tv_type.setVisibility(View.VISIBLE);
		}else{
			holder.tv_type.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * The two engineer and address fields are never filled by this adapter.
	 */
	static class ViewHolderAll {
		CircleImageView civ_img;// 服务图片
		TextView tv_order_number;// 订单号
		TextView tv_order_time;// 下单时间
		TextView tv_event_name;// 工程名称
		TextView tv_event_engineer;// 服务商名称
		TextView tv_event_address;// 地址
		TextView event_price;// 价格
		Button tv_cancel_order;
		TextView tv_type;//typeicon
	}

}

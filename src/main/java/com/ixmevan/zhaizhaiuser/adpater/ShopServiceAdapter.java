/*
 * Lists services in item_service rows, one per ServiceBean, showing image, title, price, duration
 * and order count.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.ServiceBean;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ShopServiceAdapter extends BaseAdapter {
	private Context mContext;
	private List<ServiceBean> list;
	/**
	 * Without a list getCount returns 0, so the grid stays empty.
	 */
	public ShopServiceAdapter(Context context){
		mContext=context;
	}
	public ShopServiceAdapter(Context context,List<ServiceBean> list){
		mContext=context;
		this.list=list;
	}
	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_service, null);
			holder.civ_service_img=(CircleImageView) convertView.findViewById(R.id.civ_service_img);
			holder.tv_service_name=(TextView) convertView.findViewById(R.id.tv_service_name);
			holder.tv_service_price=(TextView) convertView.findViewById(R.id.tv_service_price);
			holder.tv_service_time=(TextView) convertView.findViewById(R.id.tv_service_time);
			holder.tv_service_order_count=(TextView) convertView.findViewById(R.id.tv_service_order_count);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		// Every field is set on each bind, so recycled rows never keep the previous service's
		// text.
		ServiceBean bean=list.get(position);
		ImageLoader.getInstance().displayImage(bean.ImgUrl, holder.civ_service_img);
		holder.tv_service_name.setText(bean.Title);
		// Price prefixed with ￥, duration in minutes (分钟), orders counted with 单.
		holder.tv_service_price.setText("￥"+bean.Price);
		holder.tv_service_time.setText(bean.Time+"分钟");
		holder.tv_service_order_count.setText(bean.Count+"单");
		return convertView;
	}

	/**
	 * Caches the row's views in the tag, so findViewById runs once per inflated row.
	 */
	static class ViewHolder {
		CircleImageView civ_service_img;// 服务图片
		TextView tv_service_name;// 服务名称
		TextView tv_service_price;// 服务价格
		TextView tv_service_time;// 服务时间
		TextView tv_service_order_count;// 服务订单总数
	}
	
}

/*
 * Feeds a list whose row 0 is a fixed title layout and whose rows 1 to n show one engineer each,
 * so row p maps to list index p - 1. Tick state lives in the static isSelected map keyed by list
 * index. Each constructor replaces that map, initData fills it with false, and getView reads it
 * for each row's checkbox. Outside code reaches it through the static accessors and
 * getSelectedCount. Each getView call inflates a new row instead of reusing convertView.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 选择工程师办理业务的时候，签名之后的那个页面的工程师的列表
 * 
 */
public class SelectEngineerNextAdapter extends BaseAdapter {
	private Context context;
	private List<EngineerBean> list;
	/** 标题布局的类型  */
	private static final int TYPE_TITLE = 0;
	/** 内容布局的类型  */
	private static final int TYPE_CONTENT = 1;
	/** 用于记录每个列表条目的选中状态 */
	public static HashMap<Integer, Boolean> isSelected;
	/** 工程师等级的数组  */
	private String[] str_level;
	private ImageLoader loader;

	/**
	 * Since isSelected is static, a new adapter discards the map of any earlier one; with a null
	 * list the new map stays empty.
	 */
	public SelectEngineerNextAdapter(Context context,
			List<EngineerBean> list) {
		this.context = context;
		isSelected = new HashMap<Integer, Boolean>();
		this.list = list;
		initData();
		loader = ImageLoader.getInstance();
		// 从资源文件中获得等级数组
		str_level = context.getResources().getStringArray(
				R.array.array_engineer_level);
	}

	// 初始化isSelected的数据
	public void initData() {
		// Writes key i as false for each list index, so every content row finds a value; calling
		// it again resets all ticks.
		if (list != null) {
			isSelected.clear();
			for (int i = 0; i < list.size(); i++) {
				getIsSelected().put(i, false);
			}
		}
	}

	@Override
	public int getCount() {
		// The extra 1 is the title row: a null or empty list still gives 1 row, and 5 engineers
		// give 6.
		return list == null || list.size() == 0 ? 1 : list.size() + 1;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	/** 返回两种不同的视图的种类数  */
	@Override
	public int getViewTypeCount() {

		return 2;
	}

	/** 返回当前position是哪一个视图 */
	@Override
	public int getItemViewType(int position) {

		return position == 0 ? TYPE_TITLE : TYPE_CONTENT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 获取当前视图的类型
		int type = getItemViewType(position);
		ViewHolder holder = null;
		TitleViewHolder titleHolder = null;

		// 每次都重新加载布局：type是0的时候，加载标题布局，反之则加载内容布局
		if (type == TYPE_TITLE) {

			titleHolder = new TitleViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_select_title, null);
			convertView.setTag(titleHolder);

		} else {

			holder = new ViewHolder();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_select_engineer, null);

			holder.civ_engineer_img = (CircleImageView) convertView
					.findViewById(R.id.civ_engineer_img);
			holder.tv_engineer_name = (TextView) convertView
					.findViewById(R.id.tv_engineer_name);
			holder.tv_engineer_distance = (TextView) convertView
					.findViewById(R.id.tv_engineer_distance);
			holder.tv_engineer_level = (TextView) convertView
					.findViewById(R.id.tv_engineer_level);
			holder.tv_engineer_order_count = (TextView) convertView
					.findViewById(R.id.tv_engineer_order_count);

			holder.cb_check = (CheckBox) convertView
					.findViewById(R.id.cb_check);
			holder.cb_check.setVisibility(View.VISIBLE);

			convertView.setTag(holder);
		}

		switch (type) {
		case TYPE_TITLE:
			break;
		case TYPE_CONTENT:
			// Row 3 shows list.get(2) and the tick stored under key 2, because the title occupies
			// row 0.
			holder.cb_check.setChecked(getIsSelected().get(position - 1));

			EngineerBean bean = list.get(position - 1);

			loader.displayImage(bean.ImgUrl, holder.civ_engineer_img);
			holder.tv_engineer_name.setText(bean.UserName);
			holder.tv_engineer_distance.setText(bean.Distance + " km");
			holder.tv_engineer_order_count.setText(bean.OrderCount + "");
			// LevelNum indexes the level array from resources directly, so it must lie within that
			// array.
			holder.tv_engineer_level.setText(str_level[bean.LevelNum]);

			break;
		}

		return convertView;
	}

	static class ViewHolder {
		CircleImageView civ_engineer_img;
		TextView tv_engineer_name, tv_engineer_order_count,
				tv_engineer_distance, tv_engineer_level;
		CheckBox cb_check;
	}

	static class TitleViewHolder {
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		SelectEngineerNextAdapter.isSelected = isSelected;
	}

	// 返回被选中的条目数
	public static int getSelectedCount() {
		int count = 0;

		// Reads keys 0 to size - 1, the keys initData writes; each value is unboxed, so a map
		// given to setIsSelected needs those keys with non-null values. For example, {0:false,
		// 1:true, 2:true} gives 2.
		for (int i = 0; i < isSelected.size(); i++) {
			if (isSelected.get(i)) {
				count++;
			}
		}

		return count;
	}
}

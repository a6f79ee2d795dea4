/*
 * Fills a grid of selectable service times for one day, using data held by the host
 * SelectServiceTimeActivity. In mode 1 (booking through a shop) it uses SelectTimeGVAdapter with
 * the host's list, count and pid. Any other mode uses SelectEngineerTimeAdapter with the engineer
 * bean and the grid itself. The host can call refreshData to redraw that engineer grid.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.SelectServiceTimeActivity;
import com.ixmevan.zhaizhaiuser.adpater.SelectEngineerTimeAdapter;
import com.ixmevan.zhaizhaiuser.adpater.SelectTimeGVAdapter;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;

import java.util.List;

public class TimeFragment extends Fragment {

	private View view;
	private GridView gv_select_time;
	private SelectTimeGVAdapter adapter;
	private int day;
	private int enter_way;// 1代表通过商户预约，其他代表通过工程师预约
	
	private SelectEngineerTimeAdapter adapter_engineer;
	private PopupWindow pop;

	public TimeFragment() {
	}

	public TimeFragment(int day) {
		this.day = day;
	}

	/**
	 * onCreate reads the day and the mode only from the arguments, so this factory is the way to
	 * supply both.
	 */
	public static TimeFragment newInstance(int day, int enter_way) {
		TimeFragment f = new TimeFragment();
		Bundle args = new Bundle();
		args.putInt("day", day);
		args.putInt("enter_way", enter_way);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		day = b.getInt("day");
		enter_way = b.getInt("enter_way");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		view = inflater.inflate(R.layout.layout_gv_select_time,
				(ViewGroup) getActivity().findViewById(R.id.nsvp), false);
		gv_select_time = (GridView) view.findViewById(R.id.gv_select_time);
		// Both branches cast getActivity() to read its fields, so the host must be a
		// SelectServiceTimeActivity.
		if (1 == enter_way) {
			/** 通过商户预约 */
			adapter = new SelectTimeGVAdapter(getActivity(), day,
					((SelectServiceTimeActivity) getActivity()).list,
					((SelectServiceTimeActivity) getActivity()).count,
					((SelectServiceTimeActivity) getActivity()).pid);
			
			gv_select_time.setAdapter(adapter);
		} else {
			/** 通过工程师预约 */
			int count_all = ((SelectServiceTimeActivity) getActivity()).count;
			List<ServiceTimeBean> list = ((SelectServiceTimeActivity) getActivity()).list;
			adapter_engineer = new SelectEngineerTimeAdapter(getActivity(), day,
					list, count_all, ((SelectServiceTimeActivity) getActivity()).engineerBean, gv_select_time);
			adapter_engineer.notifyDataSetChanged();
			gv_select_time.setAdapter(adapter_engineer);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view;
	}

	@Override
	public void onDestroy() {
		// Dismisses the shop adapter's popup so the popup window is not left showing after the
		// fragment is destroyed.
		if (adapter != null && adapter.pop != null) {
			adapter.pop.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Redraws the engineer grid after the host changes the shared data; adapter_engineer is set
	 * only when enter_way is not 1.
	 */
	public void refreshData() {
		adapter_engineer.notifyDataSetChanged();
	}
}

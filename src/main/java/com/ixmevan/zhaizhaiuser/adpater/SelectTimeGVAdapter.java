/*
 * Grid adapter with one checkbox cell per label in a string-array resource, used to pick a time
 * slot and attach engineers to it for one of four days. A cell shows as checked when the caller's
 * ServiceTimeBean list holds an entry for the current day whose hour equals that cell's position.
 * Tapping an unchecked cell passes the quota, late-slot and past-time checks, then builds a
 * four-code time key and opens a full-screen popup. It then requests the first page of free
 * engineers, and engineerCallback fills the popup's list. Confirming the popup appends one bean
 * per ticked engineer to the caller's list in place. Engineer ticks live in the static
 * SelectEngineerNextAdapter.isSelected map, keyed by index into list_engineers.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the popup list's pull-refresh and load-more listener, so onRefresh and onLoadMore
 * re-query with the timecode of the slot that opened the popup.
 */
public class SelectTimeGVAdapter extends BaseAdapter implements XListView.IXListViewListener{
	private Context context;
	/**
	 * Cell labels; getCount returns their number, and a label must read "HH:mm" for the day-1
	 * check in the click handler.
	 */
	private String[] times=null;
	/**
	 * Indexed in step with times. One selection reads four consecutive codes, starting at the
	 * clicked position.
	 */
	private String[] time_code=null;
	private List<ServiceTimeBean> list;//选择时间段
	private List<EngineerBean> list_engineers;//获取工程师
	/**
	 * Values 1 to 4 pick the request date in getday; day 1 alone is checked against the clock.
	 */
	private int day;
	/**
	 * Replaced by a new PopupWindow each time showPopWindow runs.
	 */
	public PopupWindow pop;
	private XListView xlv_engineer;
	private SelectEngineerNextAdapter adapter;
	private String url_engineer=Const.HOST + "IUser/GetNearEngineerListByTimeAndCity";
	/**
	 * Reset to 1 by every popup and refresh, raised by load-more, and lowered again by a failed
	 * answer.
	 */
	private int page = 1;// 请求的页数
	private int pagesize = 5;// 请求的数量
	/**
	 * Set on each cell click and reused by every engineer request of that popup, including refresh
	 * and load-more.
	 */
	private String timecode;
	/**
	 * Upper bound on list.size(); once they are equal, unchecked cells refuse clicks.
	 */
	private int service_all;//预约工程师数量
	private String pid="";//分类Id
	/**
	 * Only the five-argument constructor supplies the booking list, the engineer quota and pid.
	 */
	public SelectTimeGVAdapter(Context context) {
		this.context = context;
		Resources res = context.getResources();
		times = res.getStringArray(R.array.arr_engineer_time);
		time_code=res.getStringArray(R.array.arr_engineer_time_code);
    }
	public SelectTimeGVAdapter(Context context, int day) {
		this.context = context;
		this.day = day;
		Resources res = context.getResources();
		times = res.getStringArray(R.array.arr_engineer_time);
		time_code=res.getStringArray(R.array.arr_engineer_time_code);
		list_engineers = new ArrayList<>();
    }
	public SelectTimeGVAdapter(Context context, int day,List<ServiceTimeBean> list,int count,String pid) {
		this.context = context;
		this.day = day;
		this.list = list;
		this.service_all = count;
		this.pid=pid;
		Resources res = context.getResources();
		times = res.getStringArray(R.array.arr_engineer_time);
		time_code=res.getStringArray(R.array.arr_engineer_time_code);
		list_engineers = new ArrayList<>();
    }

	/**
	 * Does not notify, so cells on screen keep their old check state until the grid rebinds.
	 */
	public void setDay(int day) {
		this.day = day;
	}
	
	@Override
	public int getCount() {
		return times.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderMain holder  = null;
	
		if (convertView == null) {
			holder = new ViewHolderMain();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_time, null);
			holder.cb_time = (CheckBox) convertView.findViewById(R.id.cb_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderMain) convertView.getTag();
		}
		
		holder.cb_time.setText(times[position]);
		// 这一天这个时间段在 list 里选了技师才显示选中，复用的格子不带上一格的状态
		holder.cb_time.setChecked(false);
		// Several beans can share one day and hour, one per chosen engineer; any match checks the
		// cell.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).day == day && list.get(i).hour == position) {
				holder.cb_time.setChecked(true);
			}
		}
		// Re-set on every bind, so the captured position is the one this recycled cell shows now.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolderMain holder=(ViewHolderMain) v.getTag();
				// A checked cell already has engineers for this day, so a click offers to remove
				// them.
				if (holder.cb_time.isChecked()) {
					showReSelectDialog(holder,position);
				} else {
					// With quota 3 and three beans in the list, every further unchecked cell is
					// refused.
					if(service_all==list.size()){
						Toast.makeText(context, "技师已经都选好了！", Toast.LENGTH_SHORT).show();
						return;
					}
					// Cells from position 25 on are refused.
					if(position>24){
						Toast.makeText(context, "时间不够技师往返，请选择靠前的时间！", Toast.LENGTH_SHORT).show();
						return;
					}
					Date curDate =  new Date(System.currentTimeMillis()); 
					String[] strSplit=times[position].split(":");
						// Only day 1 is checked against the local clock, and times entries must be
						// "HH:mm". At 14:20, "14:00" is refused because the hours match and 20 >
						// 0, while "14:30" is accepted.
						if (day == 1) {
							if (curDate.getHours()>Integer.parseInt(strSplit[0])) {
								Toast.makeText(context, "当前时间已过，请重新选择时间！",Toast.LENGTH_SHORT).show();
								return;
							} else if(curDate.getHours()==Integer.parseInt(strSplit[0])&&curDate.getMinutes()>Integer.parseInt(strSplit[1])){
								Toast.makeText(context, "当前时间已过，请重新选择时间！",Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// The key joins the codes of this cell and the three after it; position 5
						// sends codes 5, 6, 7 and 8 joined by "|".
						timecode=time_code[position]+"|"+time_code[position+1]
								+"|"+time_code[position+2]+"|"+time_code[position+3];
						// The popup comes first because it creates the list and adapter that
						// engineerCallback writes into.
						showPopWindow(holder,position);
						getFreeEngineer(1);
					}
				}
		});
		return convertView;
	}
	@SuppressLint("InflateParams")
	private void showPopWindow(final ViewHolderMain holder,final int position) {
		View view = LayoutInflater.from(context).inflate(R.layout.activity_select_engineer, null);
		xlv_engineer = (XListView) view.findViewById(R.id.xlv_engineer);
		Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		LinearLayout ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
		// A fresh list, adapter and page for every popup, so engineers from an earlier slot never
		// show up and load-more asks for this slot's second page.
		list_engineers = new ArrayList<EngineerBean>();
		page = 1;
		adapter = new SelectEngineerNextAdapter(context, list_engineers);
		xlv_engineer.setAdapter(adapter);
		xlv_engineer.setPullLoadEnable(true);
		xlv_engineer.setPullRefreshEnable(true);
		xlv_engineer.setXListViewListener(this);
		// Full-screen and focusable, so the popup takes touches and the back key until it is
		// dismissed.
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setAnimationStyle(R.style.anim_pop);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.showAtLocation(view, Gravity.CENTER, 0, 0);
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the static ticks keeps this slot's choices from carrying into the next
				// popup.
				SelectEngineerNextAdapter.isSelected.clear();
				pop.dismiss();
			}
		});
		
		ll_bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectEngineerNextAdapter.isSelected.clear();
				pop.dismiss();
			}
		});
		
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finishPop can leave the popup open when too many engineers are ticked.
				finishPop(holder,position);
			}
		});
		xlv_engineer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyLog.i("goodman", SelectEngineerNextAdapter.isSelected.size()
						+ "添加前");
				// The first two rows are not engineer rows, so row 4 toggles engineer 2 and row 2
				// toggles engineer 0.
				if (position > 1) {
					SelectEngineerNextAdapter.ViewHolder engineerHolder = (SelectEngineerNextAdapter.ViewHolder) view.getTag();
					engineerHolder.cb_check.toggle();
					SelectEngineerNextAdapter.isSelected.put(position - 2,
							engineerHolder.cb_check.isChecked());
					MyLog.i("goodman", SelectEngineerNextAdapter.isSelected.size()
							+ "添加后" +position);
				}
			}
		});
	}
	/**
	 * 获取当前时间的空闲技师
	 * 
	 */
	private void getFreeEngineer(int currPage) {
		String daystr=getday();
		AQuery aq=new AQuery(context);
		Map<String,Object> param=new HashMap<String,Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("date", daystr);
		param.put("time", timecode);
		param.put("lat", SharePreference.getString(context, Const.lat));
		param.put("lng", SharePreference.getString(context, Const.lng));
		param.put("city", SharePreference.getString(context,"city_id"));
		param.put("pid",pid);
		param.put("pagenow", currPage+"");
		param.put("pagesize", pagesize+"");
		MyLog.i("goodman", param.toString());
		// The handler is passed by name, so engineerCallback must keep its name and signature.
		HttpRequestUtil.sendRequestWithDialog(aq, url_engineer, param, JSONObject.class, this, "engineerCallback", true);
	}
	/**
	 * Handles every engineer page reply, and both list gestures are stopped whatever the outcome.
	 */
	public void engineerCallback(String urlString,JSONObject json,AjaxStatus status){
		if(status.getCode()==200){
			if(json!=null){
				MyLog.i("goodman", json.toString());
				try {
					JSONArray array=json.getJSONArray("Data");
					// Page 1 replaces the list, so a refresh does not duplicate rows; later pages
					// append.
					if(page==1){
						list_engineers.clear();
					}
					for(int i=0;i<array.length();i++){
						JSONObject obj=array.getJSONObject(i);
						String username=obj.getString("UserName");
						String ImgUrl=obj.getString("ImgUrl");
						String Phone=obj.getString("Phone");
						int id=obj.getInt("Id");
						int LevelNum=obj.getInt("LevelNum");
						int OrderCount=obj.getInt("OrderCount");
						float Distance=(float)obj.getDouble("Distance");
						list_engineers.add(new EngineerBean(username,id,ImgUrl,LevelNum,OrderCount,Distance,Phone));
					}
					adapter.notifyDataSetChanged();
					adapter.initData();
				} catch (JSONException e) {
					e.printStackTrace();
					// A page that fails to parse is handed back, so the next load-more asks for it
					// again.
					if (page > 1) page--;
				}
			}
		}else if(status.getCode()==400){
			Toast.makeText(context, "未找到符合条件的空闲技师,换个时间试试！", Toast.LENGTH_SHORT).show();
			if (page > 1) page--;
		}else{
			Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
			if (page > 1) page--;// 没取到的一页留给下次加载更多
		}
		// 无论成败都收起下拉和加载更多
		xlv_engineer.stopRefresh();
		xlv_engineer.stopLoadMore();
	}
	/**
	 * Accepts the ticks only if they fit the remaining quota. With quota 3 and one bean already
	 * listed, ticking three engineers shows "只能够选2个技师了" and the popup stays open.
	 */
	private void finishPop(ViewHolderMain holder,int position) {
		int num=SelectEngineerNextAdapter.getSelectedCount();
		if((service_all-list.size())>=num){
			int count=0;
			// Each true entry i adds a bean for engineer i at this day and position, with 0 as its
			// last argument.
			for(int i=0;i<SelectEngineerNextAdapter.isSelected.size();i++){
				if (SelectEngineerNextAdapter.isSelected.get(i)) {
					list.add(new ServiceTimeBean(day,position,list_engineers.get(i),0));
					count++;
				}
			}
			if(count>0){
				holder.cb_time.setChecked(true);
			}
			pop.dismiss();
		}else{
			Toast.makeText(context.getApplicationContext(), "只能够选"+(service_all-list.size())+"个技师了", Toast.LENGTH_SHORT).show();
		}
	}

	public class ViewHolderMain{
		public CheckBox cb_time;
	}
	
	/**
	 * 重新选择时间
	 */
	private void showReSelectDialog(final ViewHolderMain holder,final int position) {
		new AlertDialog.Builder(context).setTitle("取消选择")
				.setMessage("确定取消重新选择时间？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the entries of this day whose hour equals this slot. i--
						// makes up for the shift after a removal, so an adjacent match is not
						// skipped.
						for (int i = 0; i <list.size(); i++) {
							ServiceTimeBean bean=list.get(i);
							if(position==bean.hour&&bean.day==day){
								list.remove(i);
								i--;
								holder.cb_time.setChecked(false);
							}
						}
					}
				}).setNegativeButton("取消", null).create().show();
	}
	@Override
	public void onRefresh() {
		// Starts over from page 1; the callback then clears the old rows.
		page = 1;
		getFreeEngineer(page);
	}
	@Override
	public void onLoadMore() {
		// The page advances before the request; a failed answer lowers it again.
		page += 1;
		getFreeEngineer(page);		
	}

	/**
	 * 获取时间
	 */
	private String getday() {
		String date = "";
		switch (day) {
		case 1:
			date = Const.day01;
			break;
		case 2:
			date = Const.day02;
			break;
		case 3:
			date = Const.day03;
			break;
		case 4:
			date = Const.day04;
			break;
		}
		return date;
	}

}

/*
 * Lets the user pick service slots across four days, shown as ViewPager pages kept in step with a
 * RadioGroup, then passes them to SelectLocationActivity. The intent supplies count, enter_way,
 * pid, engineerId, price and engineerBean. When enter_way is 0, the engineer's timetable is
 * fetched and the callback fills the shared list with the returned open slots. It then refreshes
 * the four TimeFragments. On next, mode 1 forwards the whole list, while mode 0 forwards only
 * entries whose checkTime equals hour; each needs at least count entries.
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
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.adpater.SelectTimeGVAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;
import com.ixmevan.zhaizhaiuser.fragment.TimeFragment;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.OrderUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SelectServiceTimeActivity
 * @Description: 选择服务时间
 */
public class SelectServiceTimeActivity extends FragmentActivity implements View.OnClickListener {
	private RadioGroup rg_select_time;
	private ViewPager vp_time;
	private RelativeLayout rl_back;
	private Button btn_next;
	private TextView tv_title;
	/**
	 * Public and created in initView, so code outside this class can read and change the slots
	 * gathered here.
	 */
	public List<ServiceTimeBean> list;

    /**
     * Defaults to 1 when the intent has no "count".
     */
    public int count;            //购买的服务数量
    /**
     * 1 or 0 chooses the onClick branch; 0 also triggers the timetable request, and any other
     * value makes next do nothing.
     */
    private int enter_way;       //进入此页面的方式
    private TimeFragment timeFragment1;
    private TimeFragment timeFragment2;
    private TimeFragment timeFragment3;
    private TimeFragment timeFragment4;
    private List<Fragment> list_fragment;
    private SelectTimeGVAdapter adapter;
    public EngineerBean engineerBean;

    /**
     * The timetable callback reads exactly times.length states for each day.
     */
    private String[] times;                //时间段列表，其长度决定读取的时间状态数
    private TextView tv_number_day01;    //服务日
    private TextView tv_number_day02;
    private TextView tv_number_day03;
    private TextView tv_number_day04;

    private AQuery aq;

    /**
     * Set to 1 to 4 by mCheckListener; starts at 1 to match rb_time_01 being checked in initView.
     */
    private int day = 1;
    public String pid = "";
    private String engineerId = "";      //技师ID
    private int price = 0;               //价格
    public List<ServiceTimeBean> list_engineer;

    private String engineer_time_url = Const.HOST + "IEngineer/GetTimeListByDate";  //获取技师时间表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service_time);
        initData();
        initView();
    }

    private void initData() {
        // Runs before the Const day values are read here, in initView and in getEngineerTimeList.
        OrderUtils.getDays();
        aq = new AQuery(this);
        times = getResources().getStringArray(R.array.arr_engineer_time);
        Intent intent = getIntent();
        count = intent.getIntExtra("count", 1);
        enter_way = intent.getIntExtra("enter_way", 1);
        pid = intent.getStringExtra("pid");
        engineerId = intent.getStringExtra("engineerId");
        price = intent.getIntExtra("price", 0);
        engineerBean = (EngineerBean) intent.getSerializableExtra("engineerBean");
        // Only mode 0 loads the timetable; in mode 1 list starts empty.
        if (enter_way == 0) {
            MyLog.i("goodman", engineerId);
            getEngineerTimeList();  //获取技师时间表
        }
    }

    private void initView() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_next = (Button) findViewById(R.id.btn_next);
		rg_select_time = (RadioGroup) findViewById(R.id.rg_select_time);
		vp_time = (ViewPager) findViewById(R.id.vp_time);

        rl_back.setVisibility(View.VISIBLE);
		tv_title.setText(R.string.select_service_select_time);
        // Page index i holds the fragment for day i + 1, and each fragment also gets enter_way.
        timeFragment1 = TimeFragment.newInstance(1, enter_way);
        timeFragment2 = TimeFragment.newInstance(2, enter_way);
        timeFragment3 = TimeFragment.newInstance(3, enter_way);
        timeFragment4 = TimeFragment.newInstance(4, enter_way);
		list_fragment = new ArrayList<Fragment>();
        list_fragment.add(timeFragment1);
        list_fragment.add(timeFragment2);
        list_fragment.add(timeFragment3);
        list_fragment.add(timeFragment4);

        tv_number_day01 = (TextView) findViewById(R.id.tv_number_day01);
        tv_number_day02 = (TextView) findViewById(R.id.tv_number_day02);
        tv_number_day03 = (TextView) findViewById(R.id.tv_number_day03);
        tv_number_day04 = (TextView) findViewById(R.id.tv_number_day04);
        // Drops the first five characters; for a yyyy-MM-dd value this leaves the MM-dd part.
        tv_number_day01.setText(Const.day01.substring(5));
        tv_number_day02.setText(Const.day02.substring(5));
        tv_number_day03.setText(Const.day03.substring(5));
        tv_number_day04.setText(Const.day04.substring(5));

        rl_back.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		vp_time.setAdapter(new MyTimePagerAdapter(getSupportFragmentManager()));
		// Checked before the listener is attached, so no change event fires, and the pager is
		// already on page 0.
		rg_select_time.check(R.id.rb_time_01);
		
		// Created after the fragments are built but before any page change can occur.
		list = new ArrayList<ServiceTimeBean>();
		
		rg_select_time.setOnCheckedChangeListener(mCheckListener);
		vp_time.setOnPageChangeListener(mPagerChangeListener);
		
	}

	/**
	 * Maps each radio button to day 1 to 4 and to page 0 to 3.
	 */
	private RadioGroup.OnCheckedChangeListener mCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_time_01:
                day = 1;
				vp_time.setCurrentItem(0);
				break;
			case R.id.rb_time_02:
                day = 2;
                vp_time.setCurrentItem(1);
				break;
			case R.id.rb_time_03:
                day = 3;
                vp_time.setCurrentItem(2);
				break;
			case R.id.rb_time_04:
                day = 4;
                vp_time.setCurrentItem(3);
				break;
			}
		}
	};
	
	private ViewPager.OnPageChangeListener mPagerChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Uses child position, so the first four children of the RadioGroup must be the day
			// buttons in order. Checking one also runs mCheckListener, which keeps day in step
			// when the user swipes.
			rg_select_time.check(rg_select_time.getChildAt(position).getId());
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * Serves the four prebuilt fragments; getCount is always 4 here.
	 */
	private class MyTimePagerAdapter extends FragmentPagerAdapter {

		public MyTimePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return list_fragment.get(position);
		}

		@Override
		public int getCount() {
			return list_fragment.size();
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.btn_next:
                if (1 == enter_way) {
                    // Mode 1 forwards every entry in list, with no filtering.
                    if (list != null && list.size() >= count) {
                        Intent intent = new Intent(this, SelectLocationActivity.class);
                        intent.putExtra("timelist", (Serializable) list);
                        intent.putExtra("pid", pid);
                        intent.putExtra("price", price);
                        startActivity(intent);
                    }
                else {
                        // Shows how many more are needed, for example count 3 with 1 chosen gives
                        // 2.
                        Toast.makeText(this, "您还需要选择" + (count - list.size()) + "个技师", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (enter_way == 0) {
                    // Rebuilt on each click so earlier picks that were later cleared are dropped.
                    list_engineer = new ArrayList<ServiceTimeBean>();
                    for (int i = 0; i < list.size(); i++) {
                        ServiceTimeBean bean = list.get(i);
                        // An entry counts as chosen only when its checkTime equals its own hour.
                        if (bean.checkTime == bean.hour) {
                            list_engineer.add(list.get(i));
                        }
                    }
                    // Only list_engineer's size is compared with count; a larger list does not
                    // help.
                    if (list != null && list_engineer.size() >= count) {
                        Intent intent = new Intent(this, SelectLocationActivity.class);
                        intent.putExtra("timelist", (Serializable) list_engineer);
                        intent.putExtra("price", price);
                        intent.putExtra("pid", pid);
                        startActivity(intent);
                    }
                else {
                        Toast.makeText(this, "您还需要选择" + (count - list_engineer.size()) + "个时间", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取技师时间表
     */
    private void getEngineerTimeList() {
        // Sends the first and last of the four days as a comma-separated pair.
        String date = Const.day01 + "," + Const.day04;  //默认传进去四天
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("token", "YOUR_API_TOKEN");
        // The engineer's ID goes in the uid parameter.
        param.put("uid", engineerId);
        param.put("date", date);
        // Like the order request, the reply is routed to getEngineerTimeCallback by its name.
        HttpRequestUtil.sendRequestWithDialog(aq, engineer_time_url, param, JSONObject.class, this, "getEngineerTimeCallback", true);
    }

    /**
     * 获取技师时间表回调函数
     */
    public void getEngineerTimeCallback(String url, JSONObject json, AjaxStatus status) {
        if (status.getCode() == 200) {
            if(json != null) {
                MyLog.i("goodman", json.toString());
                try {
                    JSONArray arr = json.getJSONArray("Data");
                    // Declared outside the loop, so a date matching none of the four days keeps
                    // the previous entry's number, or 1 for the first.
                    int day_no = 1;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String day = (String) obj.get("Day");
                        // Cuts six leading and two trailing characters, so "/Date(123)/" yields
                        // 123 milliseconds.
                        long mills = Long.parseLong(day.substring(6, day.length()-2));
                        // Formatted in the device's default time zone and compared with the Const
                        // day strings.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        String date = format.format(new Date(mills));
                        MyLog.i("goodman", date);
                        if (Const.day01.equals(date)) {
                            day_no = 1;
                        }
                        else if (Const.day02.equals(date)) {
                            day_no = 2;
                        }
                        else if (Const.day03.equals(date)) {
                            day_no = 3;
                        }
                        else if (Const.day04.equals(date)) {
                            day_no = 4;
                        }
                        JSONArray arr2 = obj.getJSONArray("Time");
                        // One state is read per entry in times, so "Time" needs at least times.length
                        // items. Every state other than "1" adds a slot with hour j.
                        for (int j = 0; j < times.length; j++) {
                            String state = (String) arr2.get(j);
                            if(!"1".equals(state)) {
                                // Every state other than "1" becomes an unchecked slot for day_no
                                // at hour j; "1" is skipped.
                                list.add(new ServiceTimeBean(day_no, j, engineerBean, false));
                            }
                        }
                    }
                    // Fragments are refreshed only after the whole response has been added to
                    // list.
                    if(timeFragment1 != null) {
                        timeFragment1.refreshData();
                        timeFragment2.refreshData();
                        timeFragment3.refreshData();
                        timeFragment4.refreshData();
                    }

                } catch (JSONException e) {
                    // A parse error keeps the screen open with whatever slots were added before
                    // the error.
                    e.printStackTrace();
                    Toast.makeText(this, "获取技师时间表失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            Toast.makeText(this, "获取技师时间表失败！", Toast.LENGTH_SHORT).show();
            // A non-200 reply closes the screen, because mode 0 has no slots to offer without the
            // timetable.
            finish();
        }
    }
}

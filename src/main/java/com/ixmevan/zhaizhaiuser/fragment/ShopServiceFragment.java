/*
 * Shows a paged list of service projects in one of three modes: all projects, one engineer's
 * projects, or one shop's projects. The mode and id come from a constructor or the arguments, and
 * onCreate builds the list and sends the first request. Pull-to-refresh and load-more re-run the
 * same request through getMoreService, sharing the page counter. Responses arrive in
 * moreServiceCallback, which appends a page to list and redraws the adapter, and tapping a row
 * opens ServiceDetailActivity.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.EngineerDetailActivity;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.ServiceDetailActivity;
import com.ixmevan.zhaizhaiuser.adpater.ShopServiceAdapter;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.ServiceBean;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.OrderUtils;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServiceFragment extends Fragment implements XListView.IXListViewListener {

    private View view;

    private AQuery aq;
    private List<ServiceBean> list;
    /**
     * One-based page number sent as pagenow; onRefresh resets it to 1, onLoadMore raises it before
     * the request, and a failed load lowers it again.
     */
    private int page = 1;// 页码
    private int pagesize = 5;
    private XListView lv_orders;

    private ShopServiceAdapter adapter;

    private int enter_way;// 1:全部项目；0:从工程师详情页面进入，该工程师的项目；2：从商户详情页面进入，该商户的项目
    private String engineerId;
    private String sid;

    private String url_engineer_service = Const.HOST + "IEngineer/GetProjectList";// 工程师的服务项目url
    private String url_shop_project = Const.HOST + "IShop/GetProjectList";// 商户的项目url
    private String url_all = Const.HOST + "IUser/GetProjectList";// 全部项目列表url

    public ShopServiceFragment() {
    }

    public ShopServiceFragment(int enter_way) {
        this.enter_way = enter_way;
    }

    /**
     * id 在 enter_way 为 0 时是工程师id，为 2 时是商户id
     */
    public ShopServiceFragment(int enter_way, String id) {
        this.enter_way = enter_way;
        if (enter_way == 0) {
            this.engineerId = id;
        } else if (2 == enter_way) {
            this.sid = id;
        }
        // 系统重建页面时只调用空构造方法，模式和id从参数里取回
        Bundle args = new Bundle();
        args.putInt("enter_way", enter_way);
        args.putString("id", id);
        setArguments(args);
    }

    /**
     * Stores only the mode and no id, so onCreate leaves engineerId and sid null; it fits mode 1,
     * whose request carries no id.
     */
    public static ShopServiceFragment getInstance(int enter_way) {
        ShopServiceFragment sf = new ShopServiceFragment();
        Bundle args = new Bundle();
        args.putInt("enter_way", enter_way);
        sf.setArguments(args);
        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated here rather than in onCreateView so the first request can start at
        // once; nsvp only supplies layout parameters because attaching is false.
        view = inflater.inflate(R.layout.item_listview, (ViewGroup) getActivity().findViewById(R.id.nsvp), false);
        Bundle args = getArguments();
        if (args != null) {
            enter_way = args.getInt("enter_way");
            if (enter_way == 0) {
                engineerId = args.getString("id");
            } else if (2 == enter_way) {
                sid = args.getString("id");
            }
        }
        aq = new AQuery(view);
        list = new ArrayList<ServiceBean>();
        lv_orders = (XListView) view.findViewById(R.id.lv_orders);
        adapter = new ShopServiceAdapter(getActivity(), list);
        lv_orders.setAdapter(adapter);
        lv_orders.setPullLoadEnable(true);
        lv_orders.setPullRefreshEnable(true);
        lv_orders.setXListViewListener(this);
        lv_orders.setOnItemClickListener(mItemListener);
        // Mode 1 loads every project in the city, modes 0 and 2 pass their stored id, and any
        // other mode sends no request.
        if (1 == enter_way) {
            getMoreService(url_all, "");
        } else {
            if (enter_way == 0) {
                getMoreService(url_engineer_service, engineerId);
            } else if (2 == enter_way) {
                getMoreService(url_shop_project, sid);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    /**
     * 加载项目服务列表（当前页），请求时显示dialog
     *
     * @param url
     */
    private void getMoreService(String url, String id) {
        // Only the id that matches the mode is sent: eid for mode 0, sid for mode 2, and neither
        // for mode 1; the city comes from the saved city_id preference.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("token", "YOUR_API_TOKEN");
        if (enter_way == 0) {
            param.put("eid", id);
        } else if (2 == enter_way) {
            param.put("sid", sid);
        }
        param.put("pagenow", page);
        param.put("cityid", SharePreference.getString(getActivity(), "city_id"));
        param.put("pagesize", pagesize);
        MyLog.i("goodman", param.toString());
        // The callback is named by a string, so AQuery finds the public moreServiceCallback on
        // this fragment by reflection; renaming that method breaks response handling without a
        // compile error.
        HttpRequestUtil.sendRequestWithDialog(aq, url, param, JSONObject.class, this, "moreServiceCallback", true);
    }

    public void moreServiceCallback(String url, JSONObject json, AjaxStatus status) {
        if (status.getCode() == 200) {
            if (json != null) {
                MyLog.e("goodman", json.toString());
                try {
                    // Data must be an array, and every item needs the integer fields Id, Count,
                    // Time and Price plus ImgUrl and Title; any missing or mistyped field throws
                    // and drops the whole page.
                    JSONArray arr = json.getJSONArray("Data");
                    int length = arr.length();
                    // Items are collected separately and appended only after the loop finishes, so
                    // a parse error partway through leaves list unchanged rather than half-filled.
                    List<ServiceBean> pageItems = new ArrayList<ServiceBean>();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        int id = obj.getInt("Id");
                        int count = obj.getInt("Count");
                        int time = obj.getInt("Time");
                        int price = obj.getInt("Price");
                        String imgurl = obj.getString("ImgUrl");
                        String title = obj.getString("Title");
                        ServiceBean bean = new ServiceBean(id, count, imgurl, price, time, title);
                        pageItems.add(bean);
                    }
                    // 加载全部然后刷新
                    list.addAll(pageItems);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rolls back the counter that onLoadMore raised, so the same page is requested
                    // again: page 3 failing returns to 2, and the next load-more retries 3. The
                    // guard keeps page at 1 or more.
                    if (page > 1) page--;
                }
            }
        } else {
            Toast.makeText(getActivity(), "加载失败！", Toast.LENGTH_SHORT).show();
            if (page > 1) page--;// 没取到的一页留给下次加载更多
        }
        // Both indicators are stopped on every outcome because the callback can't tell whether
        // refresh or load-more started the request.
        lv_orders.stopRefresh();
        lv_orders.stopLoadMore();
        lv_orders.setRefreshTime(OrderUtils.getCurrentDay());
    }

    @Override
    public void onRefresh() {
        // Clearing and redrawing before the request leaves the list empty while page 1 loads, so
        // the response is not appended to old items.
        page = 1;
        list.clear();
        adapter.notifyDataSetChanged();
        if (1 == enter_way) {
            getMoreService(url_all, "");
        } else {
            if (enter_way == 0) {
                getMoreService(url_engineer_service, engineerId);
            } else if (2 == enter_way) {
                getMoreService(url_shop_project, sid);
            }
        }
    }

    @Override
    public void onLoadMore() {
        page++;
        if (1 == enter_way) {
            getMoreService(url_all, "");
        } else {
            if (enter_way == 0) {
                getMoreService(url_engineer_service, engineerId);
            } else if (2 == enter_way) {
                getMoreService(url_shop_project, sid);
            }
        }
    }

    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
            // The clicked position is one higher than the list index, so row 1 opens list element
            // 0.
            intent.putExtra("pid", "" + list.get(position - 1).Id);
            intent.putExtra("enter_way", enter_way);
            if (enter_way == 0) {// 通过工程师从工程师详情进入
                intent.putExtra("engineerId", engineerId);
                // In mode 0 the host is cast to EngineerDetailActivity to forward its
                // engineerBean, so this mode works only inside that activity.
                intent.putExtra("engineerBean", ((EngineerDetailActivity) getActivity()).engineerBean);
            } else if (2 == enter_way) {// 通过商户，从商户详情进入
                intent.putExtra("sid", sid);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    };
}

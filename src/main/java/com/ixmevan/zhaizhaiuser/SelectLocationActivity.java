/*
 * Collects the contact name, phone and address for a chosen set of service slots and submits them
 * as one order. The slot list, pid and price come from the launching intent. The three fields
 * start from values saved in SharePreference, and the address is reloaded after
 * ChangeLocationActivity returns. On next, the inputs are checked. convertList then turns each
 * slot into a ServiceOrderBean serialized as JSON, getTotalPrice sums the cost, and the request is
 * sent with generateOrderCallback as its reply handler. A successful reply passes the slots, the
 * inputs and the returned order number on to OrderDetailActivity.
 */
package com.ixmevan.zhaizhaiuser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.ServiceOrderBean;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SelectLocationActivity
 * @Description: 选择住址
 */
public class SelectLocationActivity extends Activity implements View.OnClickListener {

    private Button btn_next;
    private EditText et_select_name;
    private EditText et_select_phone;
    private EditText et_select_location;
    private TextView tv_title;
    private RelativeLayout rl_back;
    private Button btn_set_location;
    /**
     * Both keep their defaults until initData reads the intent; price is a base charge applied
     * once per slot, not once per order.
     */
    private String pid = "";
    private int price = 0;
    /**
     * Time-code strings indexed by a slot's hour; loaded in initData and read in convertList.
     */
    private String[] service_time;

    /**
     * Captured trimmed when next is clicked and read again by the callback to fill the detail
     * intent.
     */
    private String contact;
    private String phone;
    private String location;

    /**
     * Slots from the intent extra "timelist"; its size is sent as the order count.
     */
    private List<ServiceTimeBean> list;
    private List<ServiceOrderBean> list_order;   //订单生成Bean

    private String url_generate_order = Const.HOST + "IUser/GenerateOrderByHome";
    private AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        // initView must run first because initData writes into the EditTexts that initView looks
        // up.
        initView();
        initData();
    }

    private void initData() {
        aq = new AQuery(this);
        Intent intent = getIntent();
        // Unchecked cast of the serializable extra to the slot list.
        list = (List<ServiceTimeBean>) intent.getSerializableExtra("timelist");
        pid = intent.getStringExtra("pid");
        price = intent.getIntExtra("price", 0);

        // Prefills the form from the stored profile so the user only edits what differs.
        et_select_name.setText(SharePreference.getString(this, Const.User_Name));
        et_select_phone.setText(SharePreference.getString(this, Const.User_Phone));
        et_select_location.setText(SharePreference.getString(this, Const.User_Address));

        service_time = getResources().getStringArray(R.array.arr_engineer_time_code);

    }

    private void initView() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        et_select_name = (EditText) findViewById(R.id.et_select_name);
        et_select_phone = (EditText) findViewById(R.id.et_select_phone);
        et_select_location = (EditText) findViewById(R.id.et_select_location);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_set_location = (Button) findViewById(R.id.btn_set_location);

        rl_back.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.select_location_title);
        rl_back.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_set_location.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.btn_next:
                contact = et_select_name.getText().toString().trim();
                phone = et_select_phone.getText().toString().trim();
                location = et_select_location.getText().toString().trim();
                // Emptiness is checked before the address check, so a blank form always gets the
                // fill-in message rather than the invalid-address one.
                if (!TextUtils.isEmpty(contact) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(location)) {
                    if (CheckUtils.checkNameChese(location)) {
                        generateOrder();
                    }
                    else {
                        Toast.makeText(this, "请输入有效地址!", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(this, "请填写完整的信息！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_set_location:
                Intent intent = new Intent(this, ChangeLocationActivity.class);
                // Request code 100 is the one onActivityResult reacts to.
                startActivityForResult(intent, 100);
                break;
            default:
                break;
        }
    }

    /**
     * 生成订单
     */
    private void generateOrder() {
        //把List转换成字符串
        String jsonstr = convertList();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("token", "YOUR_API_TOKEN");
        param.put("uid", SharePreference.getString(this, Const.User_ID));
        param.put("pid", pid);
        param.put("count", list.size() + "");
        // Computed separately from convertList, but both add price plus taxiCost for each slot, so
        // the total matches the sum of the per-slot prices.
        int totalPrice = getTotalPrice();
        param.put("totalprice", totalPrice + "");
        param.put("contact", contact);
        param.put("phone", phone);
        param.put("address", location);
        param.put("extInfo", jsonstr);
        MyLog.i("goodman", "order" + param.toString());
        // The reply method is found by its name, so renaming generateOrderCallback or changing its
        // parameters stops the reply from being handled.
        HttpRequestUtil.sendRequestWithDialog(aq, url_generate_order, param, JSONObject.class, this, "generateOrderCallback", true);
    }

    /**
     * 生成订单回调函数
     */
    public void generateOrderCallback(String url, JSONObject json, AjaxStatus status) {
        // Only a 200 status with a non-null body and a "Data" string opens the detail screen.
        // A 200 without a readable Data says the order failed.
        if (status.getCode() == 200) {
            // A 200 with a null body falls through and shows nothing.
            if (json != null) {
                MyLog.i("goodman", json.toString());
                try {
                    // A missing or unconvertible "Data" throws JSONException and ends in the
                    // failure toast.
                    String orderNum = json.getString("Data");
                    Intent intent = new Intent(this, OrderDetailActivity.class);
                    intent.putExtra("timelist", (Serializable) list);
                    intent.putExtra("orderNum", orderNum);
                    intent.putExtra("pid", pid);
                    intent.putExtra("contact", contact);
                    intent.putExtra("phone", phone);
                    intent.putExtra("location", location);
                    intent.putExtra("price", price);
                    startActivity(intent);
                } catch (JSONException e) {
                    Toast.makeText(this, "订单生成失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            MyLog.i("goodman", "order" + status.getError());
            Toast.makeText(this, "订单生成失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 将List转换成String
     * @return
     */
    private String convertList() {
        // Rebuilt on every call, so repeated submits don't pile up old entries.
        list_order = new ArrayList<ServiceOrderBean>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ServiceTimeBean bean = list.get(i);
            int engineerId = bean.bean.Id;
            // For example, price 100 and taxiCost 15 give an order_price of 115, with traffic sent
            // separately as 15.
            int order_price = price + bean.taxiCost;
            int traffic = bean.taxiCost;
            String workday = "";
            // Days 1 to 4 map to Const.day01 to day04; any other value leaves workday empty.
            switch (bean.day) {
                case 1:
                    workday = Const.day01;
                    break;
                case 2:
                    workday = Const.day02;
                    break;
                case 3:
                    workday = Const.day03;
                    break;
                case 4:
                    workday = Const.day04;
                    break;
            }
            // Joins four consecutive codes starting at the slot's hour; hour 3 gives entries 3, 4,
            // 5 and 6 separated by "|".
            String worktime = service_time[bean.hour] + "|" +
                    service_time[bean.hour + 1] + "|" +
                    service_time[bean.hour + 2] + "|" +
                    service_time[bean.hour + 3];
            MyLog.i("goodman", worktime);
            list_order.add(new ServiceOrderBean(engineerId + "", order_price + "", traffic + "", workday, worktime));
        }
        return JSON.toJSONString(list_order);
    }

    /**
     * 计算总价钱
     * @return
     */
    private int getTotalPrice() {
        // With price 100 and two slots whose taxiCost is 10 and 20, this gives 200 + 10 + 20 =
        // 230.
        int totalPrice = price * list.size();
        for (int i = 0; i < list.size(); i++) {
            totalPrice += list.get(i).taxiCost;
         }
        return totalPrice;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored; the new address is read from preferences instead.
        if (requestCode == 100) {
            // An empty stored address leaves whatever the user typed in place.
            if (!TextUtils.isEmpty(SharePreference.getString(this, Const.User_Address))) {
                et_select_location.setText(SharePreference.getString(this, Const.User_Address));
            }
        }
    }

}

/*
 * Builds the "me" tab: the layout is inflated once in onCreate, the same view is handed back by
 * onCreateView, and every onResume refills the avatar, name and balance from stored preferences
 * and, when logged in, asks the server for the withdrawable amount. All rows share one onClick,
 * which sends logged-out users to the login screen for account-bound entries. Sharing is a round
 * trip: a popup picks coupon or cash, getKey posts a "type|userId" string to be encoded, and
 * getKeyCallback builds the share link from the returned key. Both replies reach this class
 * through callback names passed as strings, so renaming withdrawCallback or getKeyCallback breaks
 * them.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.ixmevan.zhaizhaiuser.AboutUsActivity;
import com.ixmevan.zhaizhaiuser.LoginActivity;
import com.ixmevan.zhaizhaiuser.MainActivity;
import com.ixmevan.zhaizhaiuser.MyCashActivity;
import com.ixmevan.zhaizhaiuser.MyDiscountActivity;
import com.ixmevan.zhaizhaiuser.PersonInfoActivity;
import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.RechargeActivity;
import com.ixmevan.zhaizhaiuser.SuggestionActivity;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;
import com.ixmevan.zhaizhaiuser.utils.HttpRequestUtil;
import com.ixmevan.zhaizhaiuser.utils.SharePreference;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.ixmevan.zhaizhaiuser.view.MyLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements OnClickListener {

	public MineFragment() {
	}

	/**
	 * Inflated once in onCreate and returned unchanged from every onCreateView, so all widget
	 * fields below stay bound to this one view.
	 */
	private View view;
	private LinearLayout ll_mine_info;
	private LinearLayout ll_money;
	private MyLinearLayout mll_count;
	private MyLinearLayout mll_update;
	private MyLinearLayout mll_about;
	private MyLinearLayout mll_suggestion;
	private LinearLayout ll_logout;
	private LinearLayout ll_share;
	private LinearLayout ll_wallet;
	private TextView tv_mine_name;
	private TextView tv_money;
	private TextView tv_wallet;
	private CircleImageView civ_head;
	private Boolean hasLogin;
	private String url_version;
	/**
	 * Last withdrawable amount read from the server's Data field; it is only shown after a
	 * successful withdrawCallback.
	 */
	private double cash = 0;
	/**
	 * Queried by getWithdrawMoney; url_encode below turns a "type|userId" string into the key used
	 * in the share link.
	 */
	private String url = Const.HOST + "IUser/GetLastWithdraw";
	private AQuery aq;
	private String url_encode = Const.HOST + "IBase/UrlEncode";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The activity's pager is passed as parent with attachToRoot false, so the root gets
		// layout params without being attached; if that pager is not found yet, the parent is null
		// and those params are dropped.
		view = inflater.inflate(R.layout.layout_main_me, (ViewGroup) getActivity().findViewById(R.id.nsvp), false);
		// Bound to this view and reused for both the withdraw and the encode requests.
		aq = new AQuery(view);
		ll_mine_info = (LinearLayout) view.findViewById(R.id.ll_mine_info);
		ll_money = (LinearLayout) view.findViewById(R.id.ll_money);
		ll_wallet = (LinearLayout) view.findViewById(R.id.ll_wallet);
		mll_count = (MyLinearLayout) view.findViewById(R.id.mll_count);
		mll_update = (MyLinearLayout) view.findViewById(R.id.mll_update);
		mll_about = (MyLinearLayout) view.findViewById(R.id.mll_about);
		mll_suggestion = (MyLinearLayout) view.findViewById(R.id.mll_suggestion);
		ll_logout = (LinearLayout) view.findViewById(R.id.ll_logout);
		ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
		tv_mine_name = (TextView) view.findViewById(R.id.tv_mine_name);
		tv_money = (TextView) view.findViewById(R.id.tv_money);
		tv_wallet = (TextView) view.findViewById(R.id.tv_wallet);
		civ_head = (CircleImageView) view.findViewById(R.id.civ_head);

		// Every clickable row uses this fragment's onClick, which dispatches on the view id.
		ll_mine_info.setOnClickListener(this);
		ll_money.setOnClickListener(this);
		mll_count.setOnClickListener(this);
		mll_update.setOnClickListener(this);
		mll_about.setOnClickListener(this);
		mll_suggestion.setOnClickListener(this);
		ll_logout.setOnClickListener(this);
		ll_share.setOnClickListener(this);
		ll_wallet.setOnClickListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Local asset page that the version row opens in AboutUsActivity.
		url_version = "file:///android_asset/version_information.html";
		return view;
	}

	@Override
	public void onResume() {
		// The popup is kept and reused, so it is closed here in case it was still open when the
		// fragment was left.
		if (popupWindow != null)
			popupWindow.dismiss();
		// Runs on every resume, so coming back from login, recharge or profile screens shows the
		// current stored values.
		initData();
		super.onResume();
	}

	private void initData() {
		// Avatar, name and balance come from preferences written elsewhere; only the withdrawable
		// amount is fetched live.
		ImageLoader.getInstance().displayImage(SharePreference.getString(getActivity(), Const.User_Photo), civ_head);
		tv_mine_name.setText(SharePreference.getString(getActivity(), Const.User_Name));
		tv_money.setText(SharePreference.getString(getActivity(), Const.User_Balance) + "元");
		if (CheckUtils.checkHasLogin(getActivity())) {
			getWithdrawMoney();
		}
	}

	/**
	 * Defaults only until the first popup is built; showPopWindow overwrites both from the screen
	 * size, and being static, the new values are shared by every instance.
	 */
	private static int POP_SHARE_WIDTH = 500; // 新建分享弹出框的宽度
	private static int POP_SHARE_HEIGHT = 200; // 新建分享弹出框的高度
	/**
	 * Created on the first share click and reused afterwards; null until then.
	 */
	public PopupWindow popupWindow; // 弹出分享框

	@Override
	public void onClick(View v) {
		// Account-bound rows recheck login on every click and send logged-out users to
		// LoginActivity; the version, about and suggestion rows open without login.
		switch (v.getId()) {
		case R.id.ll_mine_info:
			hasLogin = CheckUtils.checkHasLogin(getActivity());
			if (!hasLogin) {
				enterActivity(LoginActivity.class);
				break;
			}
			enterActivity(PersonInfoActivity.class);
			break;
		case R.id.mll_count:
			hasLogin = CheckUtils.checkHasLogin(getActivity());
			if (!hasLogin) {
				enterActivity(LoginActivity.class);
				break;
			}
			enterActivity(MyDiscountActivity.class);
			break;
		case R.id.ll_money:
			hasLogin = CheckUtils.checkHasLogin(getActivity());
			if (!hasLogin) {
				enterActivity(LoginActivity.class);
				break;
			}
			enterActivity(RechargeActivity.class);
			break;
		case R.id.ll_wallet:
			hasLogin = CheckUtils.checkHasLogin(getActivity());
			if (!hasLogin) {
				enterActivity(LoginActivity.class);
				break;
			}
			enterActivity(MyCashActivity.class);
			break;
		case R.id.mll_update:
			// AboutUsActivity serves as a page viewer here, given a title and the local version
			// page; unlike enterActivity, no NEW_TASK flag is set.
			Intent intent = new Intent(getActivity(), AboutUsActivity.class);
			intent.putExtra("title", "版本信息");
			intent.putExtra("url", url_version);
			startActivity(intent);
			break;
		case R.id.mll_about:
			enterActivity(AboutUsActivity.class);
			break;
		case R.id.mll_suggestion:
			enterActivity(SuggestionActivity.class);
			break;
		case R.id.ll_share:
			hasLogin = CheckUtils.checkHasLogin(getActivity());
			if (!hasLogin) {
				enterActivity(LoginActivity.class);
				break;
			}
			showPopWindow(v);
			break;
		case R.id.ll_logout:
			// Logout acts only when logged in; afterwards the main pager jumps to page 0 so the
			// user leaves this tab, which requires the host to be MainActivity.
			if (CheckUtils.checkHasLogin(getActivity())) {
				CheckUtils.Logout(getActivity());
				((MainActivity) getActivity()).nsvp.setCurrentItem(0);
				Toast.makeText(getActivity(), "退出登陆成功！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "您还没有登陆！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sizes come from the screen: on 1080x1920 the popup is 1080/5*4 = 864 wide and 1920/3 = 640
	 * tall, and it drops below the clicked view shifted right by 1080/2 - 864/2 = 108 and down by
	 * 1920/10 = 192.
	 */
	private void showPopWindow(View v) {
		DisplayMetrics outMetrics = getActivity().getResources().getDisplayMetrics();
		int w = outMetrics.widthPixels;
		int h = outMetrics.heightPixels;

		// Built once; later calls only show the existing popup again with its first sizes.
		if (popupWindow == null) {
			View popView = View.inflate(getActivity(), R.layout.pop_share, null);
			LinearLayout share_quan = (LinearLayout) popView.findViewById(R.id.share_quan);
			LinearLayout share_fanxian = (LinearLayout) popView.findViewById(R.id.share_fanxian);
			// Each choice closes the popup first, then requests the encoded key: true means the
			// coupon share, false the cash share.
			share_quan.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popupWindow != null)
						popupWindow.dismiss();
					getKey(true);
				}
			});

			share_fanxian.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (popupWindow != null)
						popupWindow.dismiss();
					getKey(false);
				}
			});

			POP_SHARE_WIDTH = w / 5 * 4;
			POP_SHARE_HEIGHT = h / 3;

			popupWindow = new PopupWindow(popView, POP_SHARE_WIDTH, POP_SHARE_HEIGHT);
			// Focusable, outside-touchable and given a background drawable, the popup closes on a
			// tap outside it or on the back key.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		popupWindow.showAsDropDown(v, w / 2 - POP_SHARE_WIDTH / 2, h / 10);
	}

	/**
	 * Starts the given screen from the host activity with FLAG_ACTIVITY_NEW_TASK; used for every
	 * destination except the version page.
	 */
	private void enterActivity(Class cls) {
		Intent intent = new Intent(getActivity(), cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(intent);
	}

	/**
	 * Initialises the sharing SDK on each call, then opens the one-key share sheet with the
	 * per-user link as title link, in the text and as site link.
	 */
	private void showShare(String url) {
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(this.getString(R.string.share));
		oks.setTitleUrl(url);
		oks.setText("宅宅到家，一款帮你放松身心的软件！这里是链接:" + url);
		oks.setUrl("http://f1.sharesdk.cn/imgs/2014/02/26/owWpLZo_638x960.jpg");
		oks.setComment("一起来保养身体吧！");
		oks.setSite(this.getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.show(getActivity());
	}

	/**
	 * Sends the stored user id; the reply arrives in withdrawCallback, found by the name string
	 * passed with this fragment.
	 */
	private void getWithdrawMoney() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		param.put("uid", SharePreference.getString(getActivity(), Const.User_ID));
		HttpRequestUtil.sendRequestWithDialog(aq, url, param, JSONObject.class, this, "withdrawCallback",
				true);
	}

	/**
	 * Only a 200 status with a numeric Data updates the wallet text, e.g. Data 12.5 shows "12.5元";
	 * a missing or non-numeric Data is only logged, a null body keeps the old text, and any other
	 * status shows a failure toast.
	 */
	public void withdrawCallback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				MyLog.i("goodman", json.toString());
				try {
					cash = json.getDouble("Data");
					tv_wallet.setText(cash + "元");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else {
			Toast.makeText(getActivity(), "获取可提现金额失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	}

	// 获取加密结果
	private void getKey(boolean isQuan) {
		// Posts a string such as "coupon|42" or "cash|42" built from the stored user id; the
		// encoded result comes back in getKeyCallback.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("token", "YOUR_API_TOKEN");
		String str;
		if (isQuan) {
			str = "coupon" + "|" + SharePreference.getString(getActivity(), Const.User_ID);
		} else {
			str = "cash" + "|" + SharePreference.getString(getActivity(), Const.User_ID);
		}
		param.put("str", str);
		HttpRequestUtil.sendRequestWithDialog(aq, url_encode, param, JSONObject.class, this,
				"getKeyCallback", true);
	}

	/**
	 * The returned key becomes the i parameter of the share page under Const.HOST; a JSON error or
	 * non-200 status shows a share-failed toast, while a null body does nothing.
	 */
	public void getKeyCallback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() == 200) {
			if (json != null) {
				try {
					String key = json.getString("Data");
					showShare(Const.HOST + "share/share.html?i=" + key);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "分享失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(getActivity(), "分享失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
	}
}

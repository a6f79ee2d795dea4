/*
 * Sends AQuery ajax requests and can show a loading dialog while they run. Each send method builds
 * a fresh dialog with makeProgressDialog, using the AQuery context. It hands the dialog to
 * aq.progress, and AQuery shows it during the request and dismisses it when the request finishes.
 * Results go either to a callback method named on a handler object or to an AjaxCallback object.
 */
package com.ixmevan.zhaizhaiuser.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.ixmevan.zhaizhaiuser.R;

import java.util.Map;

/**
 * 网络请求数据
 *
 */
public class HttpRequestUtil {

    /**
     * 通用Dialog
     *
     * @param context
     * @return
     */
    public static Dialog makeProgressDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.item_dialog, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.rl_bg);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.iv_progress);
        TextView view = (TextView) v.findViewById(R.id.tv_text);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        Dialog loadingDialog = new Dialog(context,R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
        return loadingDialog;
    }

    /**
     * 发送请求，可选显示加载Dialog
     *
     * @param aq
     * @param url
     * @param handler
     * @param callback
     * @param clazz
     * @param withDialog
     */
    public final static <T> void sendRequestWithDialog(AQuery aq, String url, Object handler, String callback, Class<T> clazz, boolean withDialog) {
        // callback names a public method on handler that AQuery finds by reflection and calls with
        // the url, the result converted to clazz, and the AjaxStatus.
        if (withDialog) {
            // A new dialog is made for every request, so overlapping requests each show their own.
            Dialog dialog = HttpRequestUtil.makeProgressDialog(aq.getContext());
            aq.progress(dialog).ajax(url, clazz, handler, callback);
        } else {
            aq.ajax(url, clazz, handler, callback);
        }
    }

    /**
     * 发送请求，可选显示加载Dialog
     *
     * @param aq
     * @param url
     * @param clazz
     * @param callback
     * @param withDialog
     */
    public final static <T> void sendRequestWithDialogAndCallBack(AQuery aq, String url, Class<T> clazz, AjaxCallback<T> callback, boolean withDialog) {
        // Here the result goes to the given AjaxCallback object instead of a method looked up by
        // name.
        if (withDialog) {
            Dialog dialog = HttpRequestUtil.makeProgressDialog(aq.getContext());
            aq.progress(dialog).ajax(url, clazz, callback);
        } else {
            aq.ajax(url, clazz, callback);
        }
    }

    /**
     * 发送带参数的请求，可选显示加载Dialog
     *
     * @param aq
     * @param url
     * @param params
     * @param clazz
     * @param handler
     * @param callback
     * @param withDialog
     */
    public static <T> void sendRequestWithDialog(AQuery aq, String url, Map<String, ?> params, Class<T> clazz, Object handler, String callback, boolean withDialog) {
        // params travel with the request; ShopServiceFragment calls this overload with itself as
        // handler and moreServiceCallback as the callback name.
        if (withDialog) {
            Dialog dialog = HttpRequestUtil.makeProgressDialog(aq.getContext());
            aq.progress(dialog).ajax(url, params, clazz, handler, callback);
        } else {
            aq.ajax(url, params, clazz, handler, callback);
        }
    }
}

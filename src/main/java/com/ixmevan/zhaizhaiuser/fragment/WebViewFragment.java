/*
 * Shows a server-rendered page in a WebView with JavaScript enabled, chosen by location: 1 loads
 * the project view for pid, 2 loads a fixed details view. The constructors store location and pid
 * in the arguments, and onCreate reads them back, builds the view and starts loading. onCreateView
 * only returns that view.
 */
package com.ixmevan.zhaizhaiuser.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.all.Const;
import com.ixmevan.zhaizhaiuser.view.XListView;

public class WebViewFragment extends Fragment {

    private View view;
    private XListView lv_orders;
    private WebView web;
    private WebSettings settings;
    private String pid = "1";
    private int location;// 1：加载项目页面（按项目id）;2:加载详情页面

    public WebViewFragment() {
    }

    public WebViewFragment(int location) {
        this.location = location;
        // 系统重建页面时只调用空构造方法，位置和项目id从参数里取回
        Bundle args = new Bundle();
        args.putInt("location", location);
        setArguments(args);
    }

    public WebViewFragment(int location, String pid) {
        this.location = location;
        this.pid = pid;
        Bundle args = new Bundle();
        args.putInt("location", location);
        args.putString("pid", pid);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            location = getArguments().getInt("location");
            // getString falls back to the current pid, so new WebViewFragment(1) keeps the default
            // "1" and loads ProjectView/1.
            pid = getArguments().getString("pid", pid);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.item_webview, (ViewGroup) getActivity().findViewById(R.id.nsvp), false);
        web = (WebView) view.findViewById(R.id.wb);
        settings = web.getSettings();
        web.setHorizontalScrollBarEnabled(false);
        settings.setJavaScriptEnabled(true);
        // Any location other than 1 or 2 leaves the WebView without a page.
        if (location == 1) {
            web.loadUrl(Const.HOST + "IBase/ProjectView/" + pid);
        } else if (location == 2) {
            web.loadUrl(Const.HOST + "IBase/DetailsView/1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }
}

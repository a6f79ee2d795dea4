/*
 * Builds a WebView once in onCreate, turns on JavaScript, loads an HTML page bundled in the app's
 * assets, and returns that same prebuilt view from onCreateView.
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
import com.ixmevan.zhaizhaiuser.view.XListView;

public class EngineerTimeFragment extends Fragment {

	private XListView lv_orders;
	private View view;
	private WebSettings settings;
	private WebView web;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated once per fragment instance; with attachToRoot false, the nsvp container found
		// in the activity only supplies layout params and the view is not added to it here.
		view = inflater.inflate(R.layout.item_webview,
				(ViewGroup) getActivity().findViewById(R.id.nsvp), false);
		web = (WebView) view.findViewById(R.id.wb);
		settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		web.loadUrl("file:///android_asset/technician_details.html");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view;
	}
}

/*
 * Base for fragments that report page visibility to AnalysisBridge, calling pageStart on resume
 * and pageEnd on pause under pageName, which subclasses may set in onCreate.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.rd.ianalysis.AnalysisBridge;

/**
 * Base fragment implementation for the XPK UI SDK.
 * 基础Fragment实现
 */
public class BaseFragment extends Fragment {
	protected String pageName = "baseFragment";
	protected String fragmentTag = this.toString();
	protected View rootView;
	protected Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Activity captured here is the context passed to both analytics calls.
		context = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalysisBridge.pageStart(context, pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalysisBridge.pageEnd(context, pageName);
	}

	/**
	 * Finds a view by id
	 * 寻找控件
	 */
	public View findView(int id) {
		// Works only after a subclass has assigned rootView.
		return rootView.findViewById(id);
	}
}

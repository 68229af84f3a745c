package com.rd.xpkuisdk.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.rd.ianalysis.AnalysisBridge;

/**
 * Base of the support-library fragments: reports page start and end under title on every resume
 * and pause, as BaseFragment does for the framework fragments.
 */
public class BaseV4Fragment extends Fragment {
	/**
	 * Page name for the analytics; subclasses set it in onCreate.
	 */
	protected String title = "baseV4Fragment";
	protected View rootView;

	@Override
	public void onResume() {
		super.onResume();
		AnalysisBridge.pageStart(getActivity(), title);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalysisBridge.pageEnd(getActivity(), title);
	}

	/**
	 * Looks the view up in rootView, so it works once onCreateView has assigned it.
	 */
	public View findViewById(int id) {
		return rootView.findViewById(id);
	}
}

/*
 * Fills a preview panel with one fixed image chosen by the "section_number" fragment argument, and
 * routes visibility changes to page selected and unselected hooks.
 */
package com.miletec.carcloudvms.ui.com.miletec.carcloudvms.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miletec.app.CZApplication;
import com.miletec.carcloudvms.ui.PreviewActivity;
import com.miletec.carcloudvms.R;

public class FragPreviewViewMore extends Fragment {

	private final String TAG = getClass().getName();

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	
	private int _section_number = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The arguments bundle must be set; a missing key reads as 0 and gets the fallback image.
		_section_number = getArguments().getInt("section_number");
		
		View rootView = inflater.inflate(R.layout.fragpanel_preview1, container, false);
		
		CZApplication.attachDbgNameTag(getActivity(), rootView,"outlayer", TAG);
		
		// Image
		ImageView imgPreview = (ImageView)rootView.findViewById(R.id.img_preview);
		
		// Sections 1, 2 and 3 get their own images; any other number, such as 0 or 4, shows
		// img_preview3.
		if(_section_number == 1)imgPreview.setImageResource(R.drawable.img_previewteset);
		else if(_section_number == 2)imgPreview.setImageResource(R.drawable.img_preview1);
		else if(_section_number == 3)imgPreview.setImageResource(R.drawable.img_preview2);
		else imgPreview.setImageResource(R.drawable.img_preview3);
		
		return rootView;
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isFragVisible) {
		// Does not call the superclass; visibility only drives the two hooks below.
		if (isFragVisible) {
			onPageSelected();
		}else{
			onPageUnselected();
		}
	}
	
	public void onPageSelected(){
		// Throws ClassCastException when the host activity is not a PreviewActivity.
		PreviewActivity activity = (PreviewActivity)getActivity();
	}
	
	public void onPageUnselected(){
	}
}

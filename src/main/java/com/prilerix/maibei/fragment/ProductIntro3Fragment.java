/*
 * Shows a page of five pictures loaded from local drawables into image views found in the inflated
 * layout. Unlike the page that loads on resume, the pictures here are set once, right after the
 * views are found in onCreateView. They are released in onDestroyView, so they stay in memory for
 * the whole life of the view. If the view is created again, onCreateView loads them again.
 */
package com.prilerix.maibei.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

public class ProductIntro3Fragment extends Fragment {
	
    private ImageView ivPic1,ivPic2,ivPic3,ivPic4,ivPic5;
    
    @SuppressLint("InflateParams") 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
       
    	// The layout is inflated with no parent, so the container is not used when the root view
    	// is built.
    	View view = inflater.inflate(R.layout.activity_installs, null);
    
    	initView(view);
    	// loadPics must run after initView, because it writes to the five fields that initView
    	// fills.
    	loadPics();
        
        return view;
    }

	/**
	 * Nothing is loaded here; the pictures already exist from onCreateView until onDestroyView.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView(View view) {
		ivPic1 = (ImageView) view.findViewById(R.id.iv_install_pic1);
		ivPic2 = (ImageView) view.findViewById(R.id.iv_install_pic2);
		ivPic3 = (ImageView) view.findViewById(R.id.iv_install_pic3);
		ivPic4 = (ImageView) view.findViewById(R.id.iv_install_pic4);
		ivPic5 = (ImageView) view.findViewById(R.id.iv_install_pic5);
	}
	
	private void loadPics() {
		ivPic1.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.tou));
		ivPic2.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.mfaz1));
		ivPic3.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.mfaz2));
		ivPic4.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.mfaz3));
		ivPic5.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.mfaz4));
	}
	
	@Override
	public void onDestroyView() {
		// Each view is cleared before super.onDestroyView, while the fields still hold the views
		// of the layout being torn down.
		CleanImgCache.cleanImageViewCache(ivPic1);
		CleanImgCache.cleanImageViewCache(ivPic2);
		CleanImgCache.cleanImageViewCache(ivPic3);
		CleanImgCache.cleanImageViewCache(ivPic4);
		CleanImgCache.cleanImageViewCache(ivPic5);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

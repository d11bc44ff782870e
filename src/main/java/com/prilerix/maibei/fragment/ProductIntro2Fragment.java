/*
 * Shows a page of three pictures loaded from local drawables into image views found in the
 * inflated layout. onCreateView looks up the views, onResume sets the pictures and onPause
 * releases them through CleanImgCache, so the bitmaps are held only while the fragment is in the
 * foreground.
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

public class ProductIntro2Fragment extends Fragment {
	
    private ImageView ivPic1,ivPic2,ivPic3;
    
    @SuppressLint("InflateParams") 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
       
    	// The layout is inflated with no parent, so the container is not used when the root view
    	// is built.
    	View view = inflater.inflate(R.layout.activity_deliverys, null);
    	
    	initView(view);
        
        return view;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Pictures are set on every resume because onPause clears them, so coming back to the page
		// reloads all three.
		loadPics();
	}

	private void initView(View view) {
		ivPic1 = (ImageView) view.findViewById(R.id.iv_delivery_pic1);
		ivPic2 = (ImageView) view.findViewById(R.id.iv_delivery_pic2);
		ivPic3 = (ImageView) view.findViewById(R.id.iv_delivery_pic3);
	}
	
	private void loadPics() {
		ivPic1.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.tou));
		ivPic2.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.ksps1));
		ivPic3.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.ksps2));
	}
    
	@Override
	public void onPause() {
		// The views are cleared before super.onPause, while the fields still point at the views of
		// the current layout.
		CleanImgCache.cleanImageViewCache(ivPic1);
		CleanImgCache.cleanImageViewCache(ivPic2);
		CleanImgCache.cleanImageViewCache(ivPic3);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

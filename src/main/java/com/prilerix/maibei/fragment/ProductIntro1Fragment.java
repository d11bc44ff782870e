/*
 * Shows a page of five fixed local images, loading the drawables in onStart and releasing them
 * through CleanImgCache in onStop. This way the images are held only between start and stop, and
 * each restart loads them again.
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

public class ProductIntro1Fragment extends Fragment {

    private ImageView ivPic1; // 图片1引用
    private ImageView ivPic2; // 图片2引用
    private ImageView ivPic3; // 图片3引用
    private ImageView ivPic4; // 图片4引用
    private ImageView ivPic5; // 图片5引用

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflates a layout shared by name with an activity, using a null parent, which is why the
        // InflateParams lint warning is suppressed.
        View view = inflater.inflate(
                R.layout.activity_product_qulity_intros, null);

        // 初始化控件
        initView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading here rather than in onCreateView pairs with the cleanup in onStop, so images
        // come back after every stop and start.
        loadPics();
    }

    /**
     *
     *
     * 初始化控件
     *
     */
    private void initView(View view) {

        // References are kept in fields so onStop can release each image.
        ivPic1 = (ImageView) view.findViewById(R.id.img1_aty_advertise);
        ivPic2 = (ImageView) view.findViewById(R.id.img2_aty_advertise);
        ivPic3 = (ImageView) view.findViewById(R.id.img3_aty_advertise);
        ivPic4 = (ImageView) view.findViewById(R.id.img4_aty_advertise);
        ivPic5 = (ImageView) view.findViewById(R.id.img5_aty_advertise);

    }

    /**
     *
     *
     * 加载图片
     *
     */
    private void loadPics() {

        // 加载第一张图片
        ivPic1.setImageDrawable(Utils.getLocalPic(getActivity()
                .getApplicationContext(), R.drawable.tou));

        // 加载第二张图片
        ivPic2.setImageDrawable(Utils.getLocalPic(getActivity()
                .getApplicationContext(), R.drawable.ic_pro_two));

        // 加载第三张图片
        ivPic3.setImageDrawable(Utils.getLocalPic(getActivity()
                .getApplicationContext(), R.drawable.ic_pro_three));

        // 加载第四张图片
        ivPic4.setImageDrawable(Utils.getLocalPic(getActivity()
                .getApplicationContext(), R.drawable.ic_pro_four));

        // 加载第五张图片
        ivPic5.setImageDrawable(Utils.getLocalPic(getActivity()
                .getApplicationContext(), R.drawable.ic_pro_five));

    }

    @Override
    public void onStop() {

        // 清除ImageView图片缓存
        CleanImgCache.cleanImageViewCache(ivPic1);
        CleanImgCache.cleanImageViewCache(ivPic2);
        CleanImgCache.cleanImageViewCache(ivPic3);
        CleanImgCache.cleanImageViewCache(ivPic4);
        CleanImgCache.cleanImageViewCache(ivPic5);

        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Nothing beyond the superclass call happens here, because the images were already
        // released in onStop.
        super.onDestroy();
    }
}

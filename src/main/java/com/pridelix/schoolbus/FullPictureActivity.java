/*
 * Full-screen, title-less pager of student pictures, whose paths arrive as a string-array extra
 * along with a starting index. onCreate builds every page's ImageView up front and fills each one
 * through loadBitmap. loadBitmap tries the memory cache, then the disk cache, and otherwise asks
 * DiskLruCacheUtils to fetch the image and deliver it through a callback. The pager adapter hands
 * out those prebuilt views, onPageSelected keeps the GuidePointView dot in step with the page,
 * tapping a picture closes the activity with a fade, and onPause flushes the shared cache.
 */
package com.pridelix.schoolbus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.utils.DiskLruCacheUtils;
import com.pridelix.schoolbus.view.GuidePointView;

import java.io.InputStream;

public class FullPictureActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    private ViewPager mViewPager;
    private GuidePointView mGuidePoint;
    /**
     * Shared singleton cache reference, reassigned in every onCreate; loadBitmap and onPause
     * depend on it being set there.
     */
    private static DiskLruCacheUtils diskLruCacheUtils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_picture);


        Log.e("lake","diskLruCacheUtils is create");
        diskLruCacheUtils = DiskLruCacheUtils.getInstance();

        Intent intent = getIntent();
        final String[] paths =intent.getStringArrayExtra(Contant.STUDENT_PIC_PATH);
        int start = intent.getIntExtra(Contant.STUDENT_PIC_PATH_INDEX,0);
        // An index past the end falls back to the first picture: for example, index 4 with three
        // paths opens page 0.
        if (start>=paths.length)
            start=0;
        mViewPager = findViewById(R.id.full_imag_viewpager);
        mGuidePoint = findViewById(R.id.full_picture_guide);
        // One indicator dot per picture.
        mGuidePoint.setPointSize(paths.length);
        ImageView[] imageViews = new ImageView[paths.length];

        for (int i=0;i<paths.length;i++){
            Log.e("lake","onCreate: paths["+start+"]="+paths[start]);
            ImageView imageView = new ImageView(this);
            loadBitmap(paths[i],imageView);
            imageViews[i] = imageView;
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter(imageViews);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(adapter);
        // The listener is registered before the starting page is chosen, so moving to a non-zero
        // start is reported to onPageSelected.
        mViewPager.setCurrentItem(start);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mGuidePoint.setFocusPoint(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class ImagePagerAdapter extends PagerAdapter {

        private ImageView[] imageViews;

        public ImagePagerAdapter(ImageView[] imageViews) {
            this.imageViews = imageViews;
        }

        @Override
        public int getCount() {
            return imageViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, since instantiateItem returns the view it
            // adds.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            imageViews[position].setOnClickListener(v -> {
                FullPictureActivity.this.finish();
                FullPictureActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            });
            container.addView(imageViews[position]);
            return imageViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached, not discarded, because the pager adds the same array
            // entry back when the page is shown again.
            container.removeView(imageViews[position]);
        }
    }

    /**
     * Fills imageView for url from the cache layers. A memory hit is shown at once. A disk hit is
     * decoded, copied into the memory cache and shown. Otherwise putCache is given a callback that
     * sets the bitmap once the result arrives.
     */
    public void loadBitmap(final String url, final ImageView imageView){
        Log.e("lake", "loadBitmap: url:"+url );
        Bitmap bitmap = diskLruCacheUtils.getBitmapFromMemCache(url);
        if (bitmap==null){
            InputStream inputStream = diskLruCacheUtils.getDiskCache(url);
            if (inputStream==null){
                diskLruCacheUtils.putCache(url,new DiskLruCacheUtils.CallBack<Bitmap>() {
                    @Override
                    public void response(Bitmap result) {
                        imageView.setImageBitmap(result);
                    }
                });
            }else {
                System.out.println("磁盘中取出...");
                Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream);
                diskLruCacheUtils.addBitmapToCache(url,bitmap1);
                imageView.setImageBitmap(bitmap1);
            }
        }else{
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        diskLruCacheUtils.flush();
    }

}

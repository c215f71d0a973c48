/*
 * Shows a full-screen, swipeable introduction of four pages before sign-in, with a row of four
 * indicator icons and a title and content text pair below the pager. onCreate builds the pager
 * with SectionsPagerAdapter and registers a page-change listener. Only after that does it look up
 * the text views and icons the listener updates, which works because the listener reads those
 * fields only on a later page change. On each page change the text is swapped to match the page.
 * The login button leaves this screen for the login box and finishes it.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.carcloudvms.ui.com.miletec.carcloudvms.frag.FragPreviewViewMore;

import org.json.JSONObject;

public class PreviewActivity extends FragmentActivity
{
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds the activity for use inside the anonymous listeners below, where a plain this would
     * refer to the listener object instead.
     */
    private final Activity _this = this;
    static final int PERMISSION_CALLBACK_FROM_START_REG_ACTIVITY = 1;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a {@link android.support.v4.app.FragmentPagerAdapter}
     * derivative, which will keep every loaded fragment in memory. If this
     * becomes too memory intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter }.
     */
    private SectionsPagerAdapter _sectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager _viewPager;
    /**
     * One indicator icon per page; slot i is filled at the end of onCreate and tinted by
     * onPageSelected when page i is shown. TAB_CNT is a compile-time constant, so it can size this
     * array even though it is declared further down.
     */
    private ImageView[] _img = new ImageView[TAB_CNT];
    private ImageView _img_phone;

    private TextView _txtContentTitle;
    private TextView _txtContent;
    /**
     * Number of pages; it is both the adapter's page count and the bound of the indicator loop, so
     * it must agree with the four icons looked up in onCreate.
     */
    private static final int TAB_CNT = 4;
    private LinearLayout _linearLast;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_preview);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        _sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        _viewPager = (ViewPager) findViewById(R.id.pager);
        _viewPager.setAdapter(_sectionsPagerAdapter);

        LinearLayout btn = (LinearLayout) findViewById(R.id.btn_login);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The login activity is loaded by its fully qualified name at run time; if the
                    // class cannot be found, the exception is caught below and shown in an alert.
                    Intent intent = new Intent(getApplication(), Class.forName("com.miletec.carcloudvms.LoginboxActivity"));
                    JSONObject params = new JSONObject();
                    // An empty JSON object, serialized as "{}", is passed as the params extra.
                    intent.putExtra("params", params.toString());
                    startActivity(intent);
                    // Finishing removes the preview from the back stack, so pressing back on the
                    // login screen does not return here.
                    finish();

                }
                catch (Exception e)
                {
                    AppHelper.showSafeAlertDialog(_this, "Error", e.getMessage());
                    e.printStackTrace();
                }

            }
        });

        ViewPager.OnPageChangeListener vp = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Every indicator is first reset to the stroke tint and then only the selected one
                // gets the main colour, so exactly one icon is highlighted at a time.
                for (int i = 0 ; i < TAB_CNT ; i++)
                {
                    _img[i].setImageResource(R.drawable.icon_selected);
                    ImageViewCompat.setImageTintList(_img[i], ColorStateList.valueOf(ContextCompat.getColor(_this, R.color.colorStroke)));
                }
                // Keeps the index inside the four-slot array.
                if (position < TAB_CNT)
                {
                    _img[position].setImageResource(R.drawable.icon_selected);
                    ImageViewCompat.setImageTintList(_img[position], ColorStateList.valueOf(ContextCompat.getColor(_this, R.color.colorMain)));
                }

                // Pages 0 and 1 both show the first title and content strings, while pages 2 and 3
                // show the second and third; for example, swiping to index 2 sets preview_title2
                // and preview_content2.
                if (position == 0)
                {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_title1));
                    _txtContent.setText(getResources().getString(R.string.preview_content1));
                }
                else if (position == 1)
                {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_title1));
                    _txtContent.setText(getResources().getString(R.string.preview_content1));
                }
                else if (position == 2)
                {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_title2));
                    _txtContent.setText(getResources().getString(R.string.preview_content2));

                }
                else if (position == 3)
                {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_title3));
                    _txtContent.setText(getResources().getString(R.string.preview_content3));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        };
        _viewPager.addOnPageChangeListener(vp);

        _txtContentTitle = (TextView) findViewById(R.id.txt_content_title);
        _txtContent = (TextView) findViewById(R.id.txt_content);
        _img[0] = (ImageView) findViewById(R.id.img_preview1);
        _img[1] = (ImageView) findViewById(R.id.img_preview2);
        _img[2] = (ImageView) findViewById(R.id.img_preview3);
        _img[3] = (ImageView) findViewById(R.id.img_preview4);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter
    {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment for the position yet, and
         * keeps the fragments it creates in memory afterwards.
         */
        @Override
        public Fragment getItem(int position)
        {
            // Every position, including any out-of-range one, gets a FragPreviewViewMore; the
            // pages differ only in the section_number argument.
            Fragment fragment;
            switch (position)
            {
                case 0:
                    fragment = new FragPreviewViewMore();
                    break;
                case 1:
                    fragment = new FragPreviewViewMore();
                    break;
                case 2:
                    fragment = new FragPreviewViewMore();
                    break;
                case 3:
                    fragment = new FragPreviewViewMore();
                    break;
                default:
                    fragment = new FragPreviewViewMore();
            }
            Bundle args = new Bundle();
            // section_number is one-based: page index 0 gets 1 and index 3 gets 4.
            args.putInt("section_number", position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Show 4 total pages.
            return TAB_CNT;
        }

    }
}

/*
 * Hosts a two-page ViewPager (Home at position 0, Designer at position 1) with two custom tab
 * views, a top bar that swaps a logo for a back button, a bottom search bar that opens a
 * SearchDialog, and a banner ad. onCreate binds the views, registers a broadcast receiver, starts
 * MyService, and installs the pager adapter last in postStart. Search requests come either from
 * the dialog callback or from broadcasts with the same two action strings, and both reach the
 * HomeFragment that the adapter returns for position 0. The status string set by HomeFragment's
 * page-change callback drives both the top-bar state and what Back does. A flag blocks every touch
 * while the loading view is shown.
 */
package sale.shop.app.firebasetutorials1_clientside.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sale.shop.app.firebasetutorials1_clientside.MyService;
import sale.shop.app.firebasetutorials1_clientside.R;
import sale.shop.app.firebasetutorials1_clientside.dialog.SearchDialog;
import sale.shop.app.firebasetutorials1_clientside.helper.AnimationHelper;
import sale.shop.app.firebasetutorials1_clientside.helper.FixedSpeedScroller;
import sale.shop.app.firebasetutorials1_clientside.ui.fragment.DesignerFragment;
import sale.shop.app.firebasetutorials1_clientside.ui.fragment.HomeFragment;

public class MainActivity extends AppCompatActivity {

    ImageView ivLogo;
    ViewPager vpViewPager;
    View viewTabDesigner, viewTabHome, ivBtnBack, viewSearchBar, viewLoading;

    TextView tvDesigner, tvHome;

    /**
     * Last status reported by HomeFragment; "display_list_view", "1" and "display_seller_page"
     * mean Home has an inner screen to return to. initData sets it to "" so the equals and switch
     * calls on it never see null.
     */
    private String shouldDisplayOnBackPressed;
    /**
     * Every receiver registered by this activity, so onDestroy can unregister each one;
     * addBroadCastReceivers creates it on first use.
     */
    private List<BroadcastReceiver> broadcastReceivers;
    BroadcastReceiver broadcastReceiver;
    /**
     * While true, dispatchTouchEvent consumes every touch; showLoadingBar sets it and
     * dataLoadedFromServer clears it.
     */
    boolean UITouchEventDisabled;

    public void StartService() {
        startService(new Intent(MainActivity.this, MyService.class));
    }

    public void StopService() {
        stopService(new Intent(MainActivity.this, MyService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate
                .setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);
        // Order matters: initViews fills the view fields that initListners and the search-bar
        // listener below dereference, and postStart installs the adapter after those listeners
        // exist.
        initViews();
        initData();
        initListners();
        StartService();

        //Bottom Search Bar
        viewSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SearchDialog searchDialog;
                // If Nougat device use this version of the Dialog
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    searchDialog = new SearchDialog(MainActivity.this, new SearchDialog.SearchButtonClickListener() {
                        @Override
                        public void onButtonSearchClicked(String searchType, String brandId) {
                            sendSearchBrandQuerToFragment(searchType, brandId);
                        }
                    });
                } else { // If other API devices use this Dialog
                    searchDialog = new SearchDialog(MainActivity.this, android.R.style.Theme_Translucent_NoTitleBar, new SearchDialog.SearchButtonClickListener() {
                        @Override
                        public void onButtonSearchClicked(String searchType, String brandId) {
                            sendSearchBrandQuerToFragment(searchType, brandId);
                        }
                    });
                }
                searchDialog.show();
            }
        });

        postStart();
    }

    public void initViews() {
        viewSearchBar = findViewById(R.id.view_search_bar);
        ivLogo = findViewById(R.id.iv_logo);
        // Only API 26 and up swap the logo image; older devices keep whatever the layout sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ivLogo.setImageResource(R.drawable.ic_launcher_one);
        }
        vpViewPager = findViewById(R.id.vp_view_pager);
        viewTabDesigner = findViewById(R.id.tab_designer);
        viewTabHome = findViewById(R.id.tab_home);
        tvDesigner = findViewById(R.id.tv_designer);
        tvHome = findViewById(R.id.tv_home);

        viewLoading = findViewById(R.id.view_loading);
        ivBtnBack = findViewById(R.id.iv_back);

        // Home starts in the active colors, matching page 0, which the pager shows first; this
        // also gives both tabs ColorDrawable backgrounds, which the touch listeners cast to.
        setButtonStateActive("tab_home");

        /*
        * ViewPager Slide Animation Effect Ease/Speed
        *
        * Duration Interpolator
        * */
        setViewPagerFragmentSwipeSpeed();
    }

    /**
     * Replaces ViewPager's private mScroller field by reflection with a FixedSpeedScroller using a
     * decelerate interpolator, so animated page changes use that scroller. It must run after
     * vpViewPager is assigned; if the field is missing or cannot be set, the exception is
     * swallowed and the default scroller stays.
     */
    public void setViewPagerFragmentSwipeSpeed() {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            // Needed because mScroller is private; without it the set call below throws
            // IllegalAccessException.
            mScroller.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(vpViewPager.getContext(), sInterpolator);
            mScroller.set(vpViewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    public void initData() {
        shouldDisplayOnBackPressed = "";
        // Registered once per onCreate and recorded in broadcastReceivers so onDestroy can
        // unregister it.
        registerReceiver();
    }

    public void postStart() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Position 0 returns HomeFragment.getInstance() and position 1 returns
        // DesignerFragment.getInstance(); getCount of 2 keeps positions to those two. The search
        // paths call getItem(0) directly, which returns the same result as
        // HomeFragment.getInstance().
        vpViewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return HomeFragment.getInstance();
                    case 1:
                        return DesignerFragment.getInstance();
                }
                return null;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                super.setPrimaryItem(container, position, object);
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        // Any exception while finding the ad view or loading the ad, such as a
        // NullPointerException if the view is absent, is caught and only printed, so the activity
        // goes on without an ad.
        try {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception error) {
            System.out.print("abc");
        }
    }

    public void initListners() {

        // ACTION_DOWN gives pressed feedback: an active tab (#FF4081) darkens to #D81B60, an
        // inactive one turns gray #787878 with light text. Returning true from ACTION_DOWN is what
        // makes the view receive ACTION_UP. On ACTION_UP, a release inside the view selects this
        // tab and page 1; a release outside reverses the same color mapping.
        viewTabDesigner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (((ColorDrawable) viewTabDesigner.getBackground()).getColor() == Color.parseColor("#FF4081")) {
                            viewTabDesigner.setBackgroundColor(Color.parseColor("#D81B60"));
                        } else {
                            viewTabDesigner.setBackgroundColor(Color.parseColor("#787878"));
                            tvDesigner.setTextColor(Color.parseColor("#eaeaea"));
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        Rect rect = new Rect();
                        v.getLocalVisibleRect(rect);
                        // The comparisons are strict, so a release exactly on the edge counts as
                        // outside: with a visible rect of (0, 0, 200, 100), releasing at x = 200
                        // restores the colors instead of switching pages.
                        if (event.getX() > rect.left && event.getX() < rect.right
                                && event.getY() > rect.top && event.getY() < rect.bottom) {
                            setButtonStateActive("tab_designer");
                            vpViewPager.setCurrentItem(1);
                        } else {
                            if (((ColorDrawable) viewTabDesigner.getBackground()).getColor() == Color.parseColor("#D81B60")) {
                                viewTabDesigner.setBackgroundColor(Color.parseColor("#FF4081"));
                            } else {
                                viewTabDesigner.setBackgroundColor(Color.parseColor("#e2e2e2"));
                                tvDesigner.setTextColor(Color.parseColor("#a9a9a9"));
                            }
                        }
                        return true;
                    // A cancel leaves the colors as set on ACTION_DOWN and returns false.
                    case MotionEvent.ACTION_CANCEL:
                        System.out.print("");
                        break;
                }
                return false;
            }
        });

        // Mirrors the designer tab's press and release logic for Home, selecting page 0; this
        // listener has no ACTION_CANCEL case.
        viewTabHome.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (((ColorDrawable) viewTabHome.getBackground()).getColor() == Color.parseColor("#FF4081")) {
                            viewTabHome.setBackgroundColor(Color.parseColor("#D81B60"));
                        } else {
                            viewTabHome.setBackgroundColor(Color.parseColor("#787878"));
                            tvHome.setTextColor(Color.parseColor("#eaeaea"));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Rect rect = new Rect();
                        v.getLocalVisibleRect(rect);
                        if (event.getX() > rect.left && event.getX() < rect.right
                                && event.getY() > rect.top && event.getY() < rect.bottom) {
                            setButtonStateActive("tab_home");
                            vpViewPager.setCurrentItem(0);
                        } else {
                            if (((ColorDrawable) viewTabHome.getBackground()).getColor() == Color.parseColor("#D81B60")) {
                                viewTabHome.setBackgroundColor(Color.parseColor("#FF4081"));
                            } else {
                                viewTabHome.setBackgroundColor(Color.parseColor("#e2e2e2"));
                                tvHome.setTextColor(Color.parseColor("#a9a9a9"));
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        vpViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Runs for both swipes and setCurrentItem calls, so the tab colors and the top bar
                // follow the page however it changes.
                switch (position) {
                    case 0:
                        setButtonStateActive("tab_home");
                        updateAppBarView();
                        break;
                    case 1:
                        setButtonStateActive("tab_designer");
                        updateAppBarView();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // When HomeFragment reports loaded data, the loading view is hidden and touches are
        // enabled again; 500 ms later, on the main thread, the pager scrolls smoothly back to page
        // 0.
        HomeFragment.addDataLoadedFromServerListener(new HomeFragment.DataLoadedFromServerListener() {
            @Override
            public void onDataLoad() {
                dataLoadedFromServer();
                // Setting the view pager with first tab after each data load
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vpViewPager.setCurrentItem(0, true);
                    }
                }, 500);
            }
        });

        HomeFragment.addPageChangeListener(new HomeFragment.PageChangeListener() {
            @Override
            public void onPageChanged(String status) {
                // Stored before updateAppBarView so that the method reads the new status.
                shouldDisplayOnBackPressed = status;
                updateAppBarView();
            }
        });


        ivBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Page 1 shows the back button with a fade-in only if it is still invisible, then returns; if
     * it is already visible, nothing changes. On page 0, an inner-screen status shows the back
     * button and hides the logo without animation. Any other status brings the logo back with a
     * fade-in, but only if it is hidden. Example: on page 0 with status "1" the back button shows;
     * when the status becomes "" the logo fades back in.
     */
    public void updateAppBarView() {
        // Get the current page of ViewPager
        int currentPage = vpViewPager.getCurrentItem();
        // Check if we are on designer page
        if (currentPage == 1) {
            // Check if the backButton yet appeared
            if (ivBtnBack.getVisibility() == View.INVISIBLE) {
                ivBtnBack.setVisibility(View.VISIBLE);
                ivLogo.setVisibility(View.INVISIBLE);
                AnimationHelper.startFadeAnimation(ivBtnBack, "fade_in");
                return;
            }
            // Check if the state is display_list_view, 1 or display_seller_page
        } else if (shouldDisplayOnBackPressed.equals("display_list_view") || shouldDisplayOnBackPressed.equals("1") || shouldDisplayOnBackPressed.equals("display_seller_page")) {
            // Show the back button instead of the logo
            ivBtnBack.setVisibility(View.VISIBLE);
            ivLogo.setVisibility(View.INVISIBLE);
        } else {
            // Check if the app bar view
            // already switch to default
            if (ivLogo.getVisibility() == View.INVISIBLE) {
                ivBtnBack.setVisibility(View.INVISIBLE);
                ivLogo.setVisibility(View.VISIBLE);
                AnimationHelper.startFadeAnimation(ivLogo, "fade_in");
            }
        }
    }

    /**
     * Exactly one tab gets the active pink background and white text and the other gets gray; any
     * other string leaves both tabs unchanged.
     */
    public void setButtonStateActive(String str) {
        switch (str) {
            case "tab_designer":
                viewTabDesigner.setBackgroundColor(Color.parseColor("#FF4081"));
                tvDesigner.setTextColor(getResources().getColor(R.color.colorWhite));

                viewTabHome.setBackgroundColor(Color.parseColor("#e2e2e2"));
                tvHome.setTextColor(Color.parseColor("#a9a9a9"));
                break;
            case "tab_home":
                viewTabHome.setBackgroundColor(Color.parseColor("#FF4081"));
                tvHome.setTextColor(getResources().getColor(R.color.colorWhite));

                viewTabDesigner.setBackgroundColor(Color.parseColor("#e2e2e2"));
                tvDesigner.setTextColor(Color.parseColor("#a9a9a9"));
                break;
        }
    }

    /**
     * Duplicates are not checked, so each added entry is unregistered once by removeAllReceivers.
     */
    public void addBroadCastReceivers(BroadcastReceiver c) {
        if (broadcastReceivers == null) {
            broadcastReceivers = new ArrayList<BroadcastReceiver>();
        }
        broadcastReceivers.add(c);
    }

    // Here we receive from the search dialog window what part we want to perform the search. Depending on that search type we lock on specific section and call specific function
    public void sendSearchBrandQuerToFragment(String searchBrandType, String brandId) {

        // Only these two action strings do anything; any other type is ignored. The cast to
        // HomeFragment matches because position 0 of the adapter returns
        // HomeFragment.getInstance().
        switch (searchBrandType) {
            case "action_search_all_messages":
                Fragment page = ((FragmentStatePagerAdapter)vpViewPager.getAdapter()).getItem(0);
                if (page != null) {
                    ((HomeFragment) page).loadAllMessages();
                }
                break;
            case "action_search_brand_messages":
                Fragment page2 = ((FragmentStatePagerAdapter)vpViewPager.getAdapter()).getItem(0);
                if (page2 != null) {
                    ((HomeFragment) page2).loadSpecificBrandMessages(brandId);
                }
                break;
        }
    }

    public void registerReceiver() {

        // Dispatches the same way as sendSearchBrandQuerToFragment, but takes the brand id from
        // the "key_brand_id" extra. The intent filter admits only these two actions, so the switch
        // never sees a null action.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                switch (action) {
                    case "action_search_all_messages":
                        Fragment page = ((FragmentStatePagerAdapter)vpViewPager.getAdapter()).getItem(0);
                        if (page != null) {
                            ((HomeFragment) page).loadAllMessages();
                        }
                        break;
                    case "action_search_brand_messages":
                        String brand_id = intent.getStringExtra("key_brand_id");
                        Fragment page2 = ((FragmentStatePagerAdapter)vpViewPager.getAdapter()).getItem(0);
                        if (page2 != null) {
                            ((HomeFragment) page2).loadSpecificBrandMessages(brand_id);
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_search_all_messages");
        intentFilter.addAction("action_search_brand_messages");
        // This two-argument call is Context.registerReceiver, not this activity's no-argument
        // method of the same name.
        registerReceiver(broadcastReceiver, intentFilter);
        addBroadCastReceivers(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered before the superclass tears the activity down.
        removeAllReceivers();
        super.onDestroy();
    }

    public void removeAllReceivers() {
        for (int i = 0; i < broadcastReceivers.size(); i++)
            unregisterReceiver(broadcastReceivers.get(i));
    }


    /**
     * Pairs with dataLoadedFromServer, which clears the flag and hides the loading view again.
     */
    public void showLoadingBar() {
        // Disable the user from performing any action while the app is loading from server
        UITouchEventDisabled = true;
        viewLoading.setVisibility(View.VISIBLE);
    }

    public void dataLoadedFromServer() {
        if (UITouchEventDisabled) {
            UITouchEventDisabled = false;
        }
        if (viewLoading.getVisibility() == View.VISIBLE) {
            viewLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as consumed without passing it to any view, so nothing on
        // screen reacts while loading.
        if (UITouchEventDisabled) {
            return true;
        }
        // Any exception thrown during normal dispatch is swallowed, and the event is reported as
        // not handled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // On page 1, Back returns to page 0 instead of leaving. On page 0, the stored status picks
        // which Home screen to restore, and "1" returns Home to its default data; any other status
        // falls through to the default Back behavior. The status itself is not changed here; it
        // changes only when HomeFragment reports a new one through its page-change listener.
        switch (vpViewPager.getCurrentItem()) {
            case 0:
                switch (shouldDisplayOnBackPressed) {
                    case "display_list_view":
                        HomeFragment.getInstance().showView("display_list_view");
                        vpViewPager.setCurrentItem(0);
                        break;
                    case "display_seller_page":
                        HomeFragment.getInstance().showView("display_seller_page");
                        vpViewPager.setCurrentItem(0);
                        break;
                    case "1": // Going back to the default data of the HomeFragment
                        HomeFragment.getInstance().showDefaultData();
                        vpViewPager.setCurrentItem(0);
                        break;
                    default:
                        // Nothing to go back to inside the HomeFragment
                        super.onBackPressed();
                        break;
                }
                break;
            case 1:
                vpViewPager.setCurrentItem(0);
                break;
        }
    }
}

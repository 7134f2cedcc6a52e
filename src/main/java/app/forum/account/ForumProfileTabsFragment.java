/*
 * Shows a forum user's profile as three pager tabs: the profile itself, threads started by the
 * user, and the user's replies. onViewCreated reads the module id, user name and user id from the
 * arguments, styles the tab strip from the theme's action bar color and attaches a
 * ProfileTabsAdapter built on the child fragment manager. The adapter hands the same three
 * arguments to every page, so each tab shows the same user. A page selection rebuilds the options
 * menu so it matches the page now shown.
 */
package app.forum.account;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.feed.config.ThumbnailSettings;
import app.downloads.ViewPagerTransformer;
import app.core.data.forum.ForumState;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.appyet.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;

public class ForumProfileTabsFragment extends Fragment {
    public ApplicationContext appContext;
    public ForumState forumState;

    public RtlViewPager pager;
    public ProfileTabsAdapter pagerAdapter;
    public PagerSlidingTabStrip tabStrip;

    /**
     * Copied from the arguments in onViewCreated before the adapter is set, because getItem reads
     * these fields when it creates a page.
     */
    public long moduleId;
    public String userName;
    public String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ke.news.kenya.R.layout.forum_profile_tab, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            Bundle bundle = this.getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            // getString gives null for an absent key; when both name and id are null the child
            // pages treat the profile as the signed-in user's.
            userName= bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");

            // A failure reading the arguments is logged and setup of the tabs continues with
            // whatever values were read.
            forumState = appContext.forumManager.getForumState(moduleId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        tabStrip = view.findViewById(ke.news.kenya.R.id.tabs);
        // The tab background uses the theme's action bar color, and the tab text takes its
        // contrast color so it stays readable.
        tabStrip.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
        tabStrip.setIndicatorColor(getResources().getColor(ke.news.kenya.R.color.underline_page_indicator));
        tabStrip.setIndicatorHeight(8);
        tabStrip.setTextColor(ColorUtil.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor)));
        // The underline and dividers are hidden; only the indicator marks the selected tab.
        tabStrip.setUnderlineColor(Color.TRANSPARENT);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setDividerPadding(0);
        // 15dp is converted to pixels for the tab text.
        tabStrip.setTextSize(DimensionUtils.dpToPx(appContext, 15.0F));
        tabStrip.setAllCaps(false);
        pager = view.findViewById(ke.news.kenya.R.id.pager);
        pager.setPageTransformer(true, new ViewPagerTransformer());
        // ViewPager raises a limit below 1 to 1, so the pages next to the current one are still
        // created.
        pager.setOffscreenPageLimit(0);
        pagerAdapter = new ProfileTabsAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // 4dp in pixels for the current display, such as 8 px at a density of 2.0.
        final int pageMargin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabStrip.setViewPager(pager);
        // Invalidating the options menu on each page change lets the menu be rebuilt, so the
        // profile page's refresh item shows for the visible page.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ((AppCompatActivity) getActivity())
                        .supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    public class ProfileTabsAdapter extends FragmentPagerAdapter {

        /**
         * Resolved when the adapter is created; array order fixes the page positions 0 to 2, and
         * getCount follows its length.
         */
        public final String[] tabTitles = {getString(ke.news.kenya.R.string.profile),
                getString(ke.news.kenya.R.string.started_by),
                getString(ke.news.kenya.R.string.replies) };

        public ProfileTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 lists threads started by the user and position 2 the user's replies, with
            // the same arguments plus a display mode. Any other position, here 0, gets the profile
            // fragment. Each page is a retained instance.
            if (position == 1) {
                Fragment fragment = new ProfilePostsFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putString("ARG_USER_NAME", userName);
                bundle.putString("ARG_USER_ID", userId);
                bundle.putSerializable("ARG_DISPLAY_MODE",
                        ThumbnailSettings.DisplayMode.StartedBy);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);

                return fragment;
            } else if (position == 2) {
                Fragment fragment = new ProfilePostsFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putString("ARG_USER_NAME", userName);
                bundle.putString("ARG_USER_ID", userId);
                bundle.putSerializable("ARG_DISPLAY_MODE",
                        ThumbnailSettings.DisplayMode.RepliedBy);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);

                return fragment;
            } else {
                Fragment fragment = new ForumProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putString("ARG_USER_NAME", userName);
                bundle.putString("ARG_USER_ID", userId);
                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);

                return fragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}

/*
 * Shows a tabbed home screen: a view pager whose pages are built from module records loaded off
 * the main thread. LoadTabsTask reads the explore modules in the background, keeps the types and
 * flags that qualify as tabs, and builds a fresh TabItem list. Its onPostExecute hands that list
 * to the fragment and then either refreshes the titles or installs a new TabsAdapter. TabsAdapter
 * reads the fragment's tabItems field at call time to create one page fragment per item and to
 * give each tab its title. The progress bar appears only when a load outlasts a 500 ms delay,
 * which the loadingCount counter tracks across the posted callbacks.
 */
package app.downloads;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;

import app.util.ErrorLogger;
import app.core.theme.ThemeHelper;
import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;

public class HomeTabFragment extends Fragment {
	// region Fields

	public ApplicationContext appContext;

	public MainActivity mainActivity;

	public TabsAdapter adapter;

	public RtlViewPager viewPager;
    public TabLayout tabLayout;
    public TextView addButton;
	public TextView appBarSearch;
	/**
	 * Stays -1 until the pager first reports a selected page.
	 */
	public int selectedPage = -1;

	/**
	 * Read by TabsAdapter for its count, titles and pages; onPostExecute replaces the whole list
	 * instead of changing it in place.
	 */
	public List<TabItem> tabItems;

	/**
	 * Written on the background thread by LoadTabsTask.
	 */
	public List<Module> modules = null;

	public boolean modulesLoaded = false;

	/**
	 * Above zero while a load is running; showProgress checks it when its delayed callback runs,
	 * not when the callback is posted.
	 */
	public int loadingCount;

	// endregion

	// region Private Methods

	private void hideProgress() {
		// getView() is null once the view is destroyed, so a late callback throws here and the
		// exception is only logged.
		try {
		    ProgressBar progress = getView().findViewById(R.id.progress);

		    // The fade runs only from VISIBLE; a bar that never appeared stays GONE and is not
		    // animated.
		    if (progress.getVisibility() == View.VISIBLE) {
		        // Hide
		        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
		        a.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(a);
		    }
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void showProgress() {
		try {
			if (loadingCount > 0)
				((ProgressBar)getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void hideProgressDelayed() {
		try {

			// Set to zero rather than decremented, so one finished load also clears any loads that
			// overlapped it.
			loadingCount = 0;
			// For example, a load starts at t=0 and posts a show for t=500, then finishes at t=200
			// and sets the count to 0. At t=500 showProgress finds 0 and does nothing, and at
			// t=700 hideProgress finds the bar not visible, so a fast load never flashes the bar.
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgress();
				}
			}, 500);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void showProgressDelayed() {
		try {
			// The count is raised before the show is posted, so the delayed check sees this load.
			loadingCount++;
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					showProgress();
				}
			}, 500);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void announceTitle(int position) {
		// Announce
		if (adapter != null) {
            mainActivity.setToolbarTitle(String.valueOf(adapter.getPageTitle(position)));
		}
	}

	// endregion

	// region Override Methods

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ThemeHelper.applyTheme(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both casts assume the host is a MainActivity inside an ApplicationContext app; any other
		// host throws ClassCastException here.
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
		mainActivity = (MainActivity) getActivity();
		ThemeHelper.applyTheme(getActivity());

		// Without this call onCreateOptionsMenu and onOptionsItemSelected are never called for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_tab, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Elements
        viewPager = getView().findViewById(R.id.home_tab_pager);
        // The tab strip, the add button and the search field live in the activity layout, not in
        // this fragment's view, so this needs MainActivity's layout.
        tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
        addButton = mainActivity.findViewById(R.id.tablayout_add);
        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((MainActivity) getActivity()).onAddTabClicked();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        });
		// Pager
		viewPager.setPageTransformer(true, new ViewPagerTransformer());
		// Keeps one page on each side of the current page alive.
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// On a page change the activity's active fragment and the content manager are reset,
			// then the menu is rebuilt for the new page.
			public void onPageSelected(int position) {
				// Save Selected Page Index
				selectedPage = position;

				if (getActivity() != null && getActivity() instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) getActivity();

					// Reset fragment
					mainActivity.setActiveFragment(null);
					appContext.contentManager.reset();

					// Invalidate Options Menu
					mainActivity.supportInvalidateOptionsMenu();
				}

				// Announce
				announceTitle(position);
			}

		});

		//Reload
		if (adapter == null && viewPager.getAdapter() == null) {
			// Load Tabs
			new LoadTabsTask().execute();
		} else {
			// Set adapter
			viewPager.setAdapter(adapter);
			tabLayout.setupWithViewPager(viewPager);

			// Update visibility of Pager Tab Indicator
			updateTabVisibility();
			// The tabs may have changed meanwhile (tab editor, unsubscribe): load them again
			new LoadTabsTask().execute();
		}
	}

	/**
	 * With a single tab the strip is hidden. With more than one, premium users whose metadata
	 * enables the plus button get the full strip; everyone else gets the tab bar with the add
	 * button hidden.
	 */
	public void updateTabVisibility() {
		// Update visibility of Pager Tab Indicator
		if (adapter != null && adapter.getCount() > 1) {
			// Get Is Premium
			boolean isPremium = appContext.premiumManager.isPremium();
			if (isPremium == true && appContext.metadata.MetadataSetting.IsShowPlusOnHomeTabbar == true) {
                mainActivity.setTabStripVisibility(View.VISIBLE);
			} else {
                mainActivity.setTabBarAndAddVisibility(View.VISIBLE, View.GONE);
			}
		} else {
            mainActivity.setTabStripVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Announce
		if (viewPager != null) {
			announceTitle(viewPager.getCurrentItem());
		}

		try {
        // If it is not Home tab, do nothing
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        // The home module is only reselected when one exists, no back stack entry covers this
        // screen, and the fragment tagged ContentFrameFragment is of this class.
        if (appContext.homeModule == null) {
            return;
        }

        if (fragmentManager.getBackStackEntryCount() != 0) {
            return;
        }

            if (fragmentManager.findFragmentByTag("ContentFrameFragment") instanceof HomeTabFragment)
                mainActivity.selectModule(appContext.homeModule.getModuleId());
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_sync_now) {
			// Only the sync item triggers work here; every item still goes to super, and its
			// result is returned.
			appContext.syncManager.syncModule(null, true);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.home_tab_option_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The task's own tabItems shadows the fragment's list, so the adapter never reads a half-built
	 * list; the two are swapped only on the main thread in onPostExecute.
	 */
	public class LoadTabsTask extends BackgroundTask<Void, Void, Void> {
		public List<TabItem> tabItems;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			showProgressDelayed();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Get Modules
				// In the tab editor's order
				modules = appContext.dataManager.getExploreModules();

				// Get tab items
				this.tabItems = new ArrayList<TabItem>();

				// Get tab items from modules
				modulesLoaded = false;
				if (!modulesLoaded) {
					if (modules != null && modules.size() > 0) {
						for (int i = 0; i < modules.size(); i++) {
							Module module = modules.get(i);
							// Only these eight types can become tabs.
							if (module.getType().equals("Feed") || module.getType().equals("Home") || module.getType().equals("FeedQuery") || module.getType().equals("Media") ||
								module.getType().equals("FeedGroup") || module.getType().equals("Local.Video") || module.getType().equals("Local.Audio") || module.getType().equals("Local.Image")) {
								// Most types need both getIsAdded and getIsTab, while FeedQuery
								// and FeedGroup need only getIsTab. For example, a FeedGroup that
								// is a tab but not added is kept, while a Feed that is not added
								// is dropped.
								if ((module.getIsAdded() && module.getIsTab() && module.getType().equals("Home")
										|| module.getIsAdded() && module.getIsTab() && module.getType().equals("FeedQuery") == false && module.getType().equals("FeedGroup") == false
										|| module.getIsTab() && (module.getType().equals("FeedQuery") || module.getType().equals("FeedGroup")))) {
									// A missing icon is filled in from the type, and the local
									// media types get their own icon from the second chain.
									if (module.getIcon() == null) {
										if (module.getType().equals("Feed")) {
											module.setIcon("feed.webp");
										} else if (module.getType().equals("Downloads")) {
											module.setIcon("download.webp");
										} else if (module.getType().equals("Sync")) {
											module.setIcon("sync_now.webp");
										} else if (module.getType().equals("Themes")) {
											module.setIcon("switch_theme.webp");
										} else if (module.getType().equals("Settings")) {
											module.setIcon("settings.webp");
										} else if (module.getType().equals("Explore")) {
											module.setIcon("explore.webp");
										} else if (module.getType().equals("Media")) {
											module.setIcon("media_player.webp");
										}
										if (module.getType().equals("Local.Video")) {
											module.setIcon("video.webp");
										} else if (module.getType().equals("Local.Audio")) {
											module.setIcon("audio.webp");
										} else if (module.getType().equals("Local.Image")) {
											module.setIcon("image.webp");
										}
									} else if (module.getIcon().endsWith(".png")) {
										// String.replace changes every ".png" in the name, e.g.
										// "news.png" becomes "news.webp".
										module.setIcon(module.getIcon().replace(".png", ".webp"));
									}

									TabItem tabItem = new TabItem(MediaTitleFormatter.format(appContext, module.getName()),
											module.getStatusLabel(),
											module.getType(),
											module.getModuleId(),
											module.getIcon(),
											module.getGuid(),
											null);
									tabItems.add(tabItem);
								}
							}
						}
					}
					// When no module qualifies, the home module becomes the only tab, so the pager
					// is never left empty.
					if (tabItems.size() == 0) {
						Module module = appContext.homeModule;
						TabItem tabItem = new TabItem(MediaTitleFormatter.format(appContext, module.getName()),
								module.getStatusLabel(),
								module.getType(),
								module.getModuleId(),
								module.getIcon(),
								module.getGuid(),
								null);
						tabItems.add(tabItem);
					}
					modulesLoaded = true;
				}
			} catch (Exception ex) {
				// Items added before an exception stay in the list, and onPostExecute still uses
				// them.
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// This runs before the isAdded check, so the counter is reset even when the fragment
			// is gone.
			hideProgressDelayed();

			try {
				if (!HomeTabFragment.this.isAdded())
					return;

				// The pages stay while the tabs are of the same modules
				boolean samePages = adapter != null && moduleIds(HomeTabFragment.this.tabItems).equals(moduleIds(tabItems));
				// Set Tab Items
				HomeTabFragment.this.tabItems = tabItems;

                mainActivity.updateAddButton(appContext.premiumManager.isPremium());

				if (samePages) {
					// Only the tab titles are read again
					adapter.notifyDataSetChanged();
					return;
				}

				// Set Adapter
				adapter = new TabsAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
				viewPager.setAdapter(adapter);
				// Set Tab
				tabLayout.setupWithViewPager(viewPager);

				// Update visibility of Pager Tab Indicator
				updateTabVisibility();

				// Announce
				announceTitle(viewPager.getCurrentItem());
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Keeps the tab order, which makes the same-pages check sensitive to reordering.
	 */
	private static List<Long> moduleIds(List<TabItem> tabItems) {
		List<Long> moduleIds = new ArrayList<Long>();
		for (TabItem tabItem : tabItems) {
			moduleIds.add(tabItem.moduleId);
		}
		return moduleIds;
	}

	public class TabItem {
		public String title;
		public String statusLabel;
		public String icon;
		public List<String> labels;
		public String type;
		public Long moduleId;
		public String guid;

		public TabItem(String title, String statusLabel, String type, Long moduleId, String icon, String guid, List<String> labels) {
			this.title = title;
			this.statusLabel = statusLabel;
			this.icon = icon;
			this.labels = labels;
			this.type = type;
			this.moduleId = moduleId;
			this.guid = guid;
		}
	}

	/**
	 * Every method reads the outer tabItems when it is called, so swapping that list and calling
	 * notifyDataSetChanged changes the count and the titles without a new adapter.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter {
		public SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public TabsAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page receives its type as DisplayType and its module as ModuleId; putLong
			// unboxes moduleId, so the item needs a non-null id.
			TabItem item = tabItems.get(position);
			switch (item.type) {
				case "Home":
					HomeData homeFragment = new HomeData();
					Bundle homeArgs = new Bundle();
					homeArgs.putString("DisplayType", item.type);
					homeArgs.putLong("ModuleId", item.moduleId);
					homeFragment.setArguments(homeArgs);
					homeFragment.setRetainInstance(true);
					return homeFragment;

				case "Feed":
				case "FeedQuery":
				case "FeedGroup":
				case "Media":
					FeedArticleListFragment articleListFragment = new FeedArticleListFragment();
					Bundle articleListArgs = new Bundle();
					articleListArgs.putString("DisplayType", item.type);
					articleListArgs.putLong("ModuleId", item.moduleId);
					articleListArgs.putBoolean("HideTabStrip", false);
					articleListFragment.setArguments(articleListArgs);
					articleListFragment.setRetainInstance(true);
					return articleListFragment;
				case "Local.Video":
				case "Local.Audio":
				case "Local.Image":
					LocalMediaContainerFragment localMediaFragment = new LocalMediaContainerFragment();
					Bundle localMediaArgs = new Bundle();
					localMediaArgs.putString("DisplayType", item.type);
					localMediaArgs.putLong("ModuleId", item.moduleId);
					localMediaArgs.putBoolean("HideTabStrip", false);
					localMediaFragment.setArguments(localMediaArgs);
					localMediaFragment.setRetainInstance(true);
					return localMediaFragment;
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return tabItems.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Guards against a position beyond a list that has just been replaced with a shorter
			// one.
			if (tabItems != null && position < tabItems.size()) {
                return tabItems.get(position).title;
			}

			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// fragments mirrors the pages that currently exist, keyed by position: an entry is
			// added when a page is instantiated and removed when it is destroyed.
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}
	}

	public class ProgressHideListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// A view animation does not change the view's visibility, so without this the bar
			// would reappear when the fade ends.
			progressBar.setVisibility(View.GONE);
		}
	}
}

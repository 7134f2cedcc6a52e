/*
 * Loads one forum module's statistics and shows them as a themed card list, with an empty view
 * when there is nothing to show. onCreate stores the application context that every later callback
 * and inner class reads, onCreateView inflates a dark or light layout, and onActivityCreated reads
 * the module id, looks up its forum state, hides both result views and starts LoadStatisticsTask.
 * The task shows the progress bar, loads the module config if it is missing, fetches statistics,
 * then builds a StatisticsListCard from the non-null counts and shows either the card or the empty
 * view before fading the progress bar out. The refresh menu item and an activity result with
 * request code 111 start the task again.
 */
package app.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util.ColorUtil;
import app.util.ErrorLogger;
import app.core.model.ProfileDetailItem;
import app.core.data.forum.ForumState;
import app.model.forum.ForumStatistics;
import app.service.ServiceCalls;
import app.common.BackgroundTask;
import app.ui.MenuIconTinter;

import ke.news.kenya.R;

/**
 * Forum statistics fragment
 */
public class ForumStatisticsFragment extends Fragment {
    /**
     * Assigned in onCreate; onCreateView, the load task and the card classes all read it, so
     * onCreate must run before any of them.
     */
    public ApplicationContext appContext;
    /**
     * Holds the most recently started load; the refresh item checks its status to decide whether a
     * new load may start.
     */
    public LoadStatisticsTask loadTask;

    /**
     * Looked up once in onActivityCreated; the background load reads its config to decide whether
     * the config must be loaded first.
     */
    public ForumState forumState;
    /**
     * Read from the "ARG_MODULE_ID" argument; getLong returns 0 when that key is absent.
     */
    public long moduleId;
    /**
     * Found in the activity's view hierarchy and kept hidden until a load produces at least one
     * statistic.
     */
    public CardViewNative statisticsCard;
    /**
     * Shown instead of the card when a load fails or returns no counts.
     */
    public TextView emptyView;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Received module Id
        Bundle b = getArguments();
        moduleId = b.getLong("ARG_MODULE_ID");

        // Get forum state
        forumState = appContext.forumManager.getForumState(moduleId);

        // Both views are looked up through the activity, so the layout from onCreateView must
        // already be attached; both start hidden so that only onPostExecute decides which one
        // appears.
        statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Load statistics
        loadTask = new LoadStatisticsTask();
        // Runs after forumState and both views are assigned, since the task reads all three.
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 111 reloads whatever the resultCode is, and unlike the refresh item it does
        // not first check whether an earlier load has finished.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be invoked and the refresh item would
        // not appear.
        setHasOptionsMenu(true);
        // The cast succeeds only when the application object is an ApplicationContext; otherwise
        // it throws ClassCastException.
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            // When the action bar's contrast color is white the refresh icon is tinted white,
            // otherwise grey600. A failure in theme or icon lookup is logged and leaves the menu
            // inflated.
            if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is picked per theme at inflation; a null root means the view is returned
        // unattached for the fragment to add.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when there is none yet or the last one has finished, so
                // repeated taps during a load are ignored rather than running overlapping
                // requests.
                if (loadTask == null ||loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // Load statistics
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }

        // The superclass result is returned even when the refresh item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * a async task to load Statistics
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ServiceCalls.ServiceResult<ForumStatistics>> {
        /**
         * The progress bar shown here stays visible until fadeOutProgress runs at the end of
         * onPostExecute.
         */
        @Override
        public void onPreExecute()
        {
            // Show loading
            showProgress();
        }

        @Override
        public ServiceCalls.ServiceResult<ForumStatistics> doInBackground(Void... params)   {
            try {
                // The config is fetched only while it is null, so after one successful load the
                // later refreshes go straight to getStatistics.
                if (forumState.config == null) {
                    // Refresh module
                    appContext.forumManager.loadConfig(moduleId);
                }

                // Call service
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                // Any failure in the config or statistics call is logged and turns into a null
                // result, which onPostExecute shows as the empty view without a toast.
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... status)	{
        }

        @Override
        public void onPostExecute(ServiceCalls.ServiceResult<ForumStatistics> result)	{
            // If the fragment is no longer attached, getString and the view updates below cannot
            // be used, so it returns early and leaves the progress bar as it is.
            if (!isAdded()) {
                return;
            }

            if (result != null &&
                    result.success && result.data != null) {
                StatisticsListCard card;
                // A default DecimalFormat uses the locale's grouping, so in an English locale a
                // count of 12345 becomes "12,345".
                DecimalFormat formatter = new DecimalFormat();

                //Add statistic options to card
                List<ProfileDetailItem> statisticItems = new ArrayList<>();

                // Each of the six counts becomes a row only when it is non-null, so rows keep the
                // fixed order threads, posts, members, active members, online, guests, and a
                // missing count is left out rather than shown as zero.
                if (result.data.totalThreads != null) {
                    ProfileDetailItem i = new ProfileDetailItem();
                    i.label = getString(R.string.total_threads);
                    i.value = formatter.format(result.data.totalThreads);
                    statisticItems.add(i);
                }

                if (result.data.totalPosts != null) {
                    ProfileDetailItem i = new ProfileDetailItem();
                    i.label = getString(R.string.total_posts);
                    i.value = formatter.format(result.data.totalPosts);
                    statisticItems.add(i);
                }

                if (result.data.totalMembers != null) {
                    ProfileDetailItem i = new ProfileDetailItem();
                    i.label = getString(R.string.total_members);
                    i.value = formatter.format(result.data.totalMembers);
                    statisticItems.add(i);
                }

                if (result.data.activeMembers != null) {
                    ProfileDetailItem i = new ProfileDetailItem();
                    i.label = getString(R.string.active_members);
                    i.value = formatter.format(result.data.activeMembers);
                    statisticItems.add(i);
                }

                if (result.data.totalOnline != null) {
                    ProfileDetailItem i = new ProfileDetailItem();
                    i.label = getString(R.string.total_online);
                    i.value = formatter.format(result.data.totalOnline);
                    statisticItems.add(i);
                }

                if (result.data.guestOnline != null) {
                    ProfileDetailItem i = new ProfileDetailItem();
                    i.label = getString(R.string.guest_online);
                    i.value = formatter.format(result.data.guestOnline);
                    statisticItems.add(i);
                }

                // A successful result whose six counts are all null still ends up showing the
                // empty view.
                if (statisticItems.size() > 0) {
                    card = new StatisticsListCard(appContext);
                    card.setItems(statisticItems);
                    // The first successful load sets the card; later loads pass the new card
                    // through replaceCard instead.
                    if (statisticsCard.getCard() == null)  {
                        statisticsCard.setCard(card);
                    }
                    else {
                        statisticsCard.replaceCard(card);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            else {
                // A null result, a result without success, or one with no data all hide the card
                // and show the empty view.
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The toast is shown only for a non-null, non-empty message from the service.
                if (result != null &&
                        result.message != null &&
                        result.message.length() > 0)
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            }

            // hide loading
            fadeOutProgress();
        }
    }

    /**
     * Statistic List items
     */
    public class StatisticsListCard extends CardWithList {
        /**
         * Must be set through setItems before the rows are built, since initChildren iterates it.
         */
        public List<ProfileDetailItem> statisticItems;
        /**
         * Rebuilt as a fresh list on every initChildren call, so rows from an earlier item list
         * are not kept.
         */
        public List<CardWithList.ListObject> rows;

        public StatisticsListCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme; setupChildView expects it to hold row_label,
            // row_value and icon.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            // Only the title is set here; iconUrl stays unset, so setupInnerViewElements hides the
            // header icon.
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Each statistic becomes one row carrying its label and formatted value, with the same
            // icon on every row.
            rows = new ArrayList<CardWithList.ListObject>();
            for (ProfileDetailItem item : statisticItems) {
                StatisticsRowItem row = new StatisticsRowItem(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }
            return rows;
        }

        /**
         * Item View
         *
         * @param position Position
         * @param row      Row
         * @param convertView Old View
         * @param parent   Parent
         *
         * @return View
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject row, View convertView, ViewGroup parent) {
            // convertView is expected to be inflated from the layout that getChildLayoutId
            // returns, which holds these three ids.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            StatisticsRowItem rowItem = (StatisticsRowItem) row;
            label.setText(rowItem.label);

            // Values over 20 characters keep their first 19 and gain "...", so a 25-character
            // value shows as 22 characters; a value of exactly 20 is shown whole.
            if (rowItem.value.length() > 20) {
                value.setText(rowItem.value.substring(0, 19) + "...");
            } else {
                value.setText(rowItem.value);
            }

            icon.setImageResource(rowItem.iconRes);
            // The icon is tinted with the value's text color, so it follows the row layout's dark
            // or light colors.
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        /**
         * Replaces the list held by the card; rows are rebuilt from it by initChildren.
         */
        public void setItems(List<ProfileDetailItem> items) {
            // The list is assigned before init() because init leads to initChildren, which would
            // otherwise read the previous or null list.
            statisticItems = items;
            init();
        }

        /**
         * Left empty: the header and the rows are built in initCardHeader and initChildren.
         */
        @Override
        public void initCard() {
        }

        /**
         * Card header
         */
        public class StatisticsHeaderCard extends CardHeader {
            /**
             * When null or empty, the header icon view is hidden instead of loaded.
             */
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView headerIcon = view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        // TextUtils.isEmpty treats both null and "" as empty, so either case hides
                        // the icon.
                        if (TextUtils.isEmpty(iconUrl)) {
                            headerIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets the drawee reuse it, animations
                                // do not start on their own, and a URL that cannot be parsed or
                                // loaded is logged while the title is still set.
                                headerIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false).setOldController(headerIcon.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView tv = view.findViewById(R.id.card_header_title);
                    if (tv != null) {
                        // Header title set through setTitle(...)
                        tv.setText(mTitle);

                        // The title color follows the same dark or light theme check that picks
                        // the layouts.
                        if (appContext.themeManager.isDarkTheme()) {
                            tv.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            tv.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Sub Item
         */
        public class StatisticsRowItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowItem(Card card) {
                super(card);
                // The listener is attached when the row is built, so every row can be tapped
                // without further setup.
                setupClickListener();
            }

            /**
             * Setup click listener
             */
            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view,
                                                    int position, CardWithList.ListObject item) {

                        StatisticsRowItem rowItem = (StatisticsRowItem) item;
                        // The toast shows the full value, which is how a value truncated in
                        // setupChildView can still be read.
                        Toast.makeText(appContext, rowItem.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Show progress while loading data
     */
    public final void showProgress() {
        try {
            // If the fragment has no view yet, getView returns null; the exception that follows is
            // caught and logged and no progress is shown.
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fade out progress
     */
    public final void fadeOutProgress() {
        try {
            // Checked here so that a load ending after the view is gone skips the fade instead of
            // throwing.
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // A view animation does not change visibility by itself, so the listener hides the
                // bar once the fade ends.
                fadeOut.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Listener for hide progress
     */
    public class HideProgressListener implements Animation.AnimationListener {
        /**
         * The bar that the fade-out animation runs on and that is hidden when it ends.
         */
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting GONE here keeps the bar hidden after the fade finishes; without it the bar
            // would be drawn again at full opacity.
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}

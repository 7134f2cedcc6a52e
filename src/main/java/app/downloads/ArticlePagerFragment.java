/*
 * Shows one article per page of a ViewPager, over a copy of the caller's list with its null rows
 * dropped. Each page that becomes current goes through showArticle, which marks it read and, at
 * the last page, starts NextPageTask. That task reads the next 50 rows of the same query on the
 * background thread and appends them on the main thread, after which the adapter is told the list
 * grew. The pageTask field keeps at most one load running, and endReached stops loading once a
 * short page has come back.
 */
package app.downloads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.common.BackgroundTask;
import app.content.ArticleDisplay;
import app.core.util.TimeFormatter;
import app.model.ChannelGroupData;
import ke.news.kenya.R;

/**
 * The article screen: one article a page (title, feed, date, text, link, enclosure), swiped
 * through the list the user came from, whose next page is loaded at its end. Each article shown is
 * marked read.
 */
public class ArticlePagerFragment extends Fragment {
    /**
     * Articles only; indexes here are pager pages, not positions in the caller's list.
     */
    public List<FeedItem> items = new ArrayList<>();
    public Module module;
    public ArticleDisplay.DisplayType displayType;
    public String searchTerm;
    public Long moduleId;
    /**
     * True once a load returns fewer than 50 rows; previews start with it set.
     */
    public boolean endReached;
    public int position;
    public ViewPager pager;
    private ApplicationContext appContext;
    private MainActivity mainActivity;
    /**
     * Non-null only while a next-page load is running.
     */
    private BackgroundTask<Void, Void, List<FeedItem>> pageTask;

    /** Pages are the articles of feedItems, without its header and ad rows (nulls). */
    public static ArticlePagerFragment newInstance(List<FeedItem> feedItems, Module module, ArticleDisplay.DisplayType displayType,
                                                   String searchTerm, boolean endReached, int position, Long moduleId) {
        ArticlePagerFragment fragment = new ArticlePagerFragment();
        for (int i = 0; i < feedItems.size(); i++) {
            if (feedItems.get(i) != null) {
                if (i == position) {
                    // Maps the caller's position to the page index: for [null, a, null, b] and
                    // position 3, items is [a, b] and position becomes 1. If position points at a
                    // null row, position stays 0.
                    fragment.position = fragment.items.size();
                }
                fragment.items.add(feedItems.get(i));
            }
        }
        fragment.module = module;
        fragment.displayType = displayType;
        fragment.searchTerm = searchTerm;
        // A preview list is never paged further.
        fragment.endReached = endReached || displayType == ArticleDisplay.DisplayType.Preview;
        fragment.moduleId = moduleId;
        // The fragment, and so its items and loaded pages, survives a configuration change.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        mainActivity.setTabStripVisibility(View.GONE);
        mainActivity.prepareToolbar();
        View view = inflater.inflate(R.layout.article_pager, container, false);
        pager = view.findViewById(R.id.article_pager);
        pager.setAdapter(new ArticleAdapter());
        // Set before the listener is added, so onPageSelected does not fire for the first page;
        // the call below covers it.
        pager.setCurrentItem(position, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                showArticle(page);
            }
        });
        showArticle(position);
        return view;
    }

    /** Marks the article read; at the last one, loads the next page of the list. */
    public void showArticle(int page) {
        position = page;
        FeedItem item = items.get(page);
        if (!item.getIsRead()) {
            item.setIsRead(true);
            // The read flag is also written to storage and the unread counts refreshed, only on
            // the first view of each article.
            appContext.dataManager.updateRead(item, true);
            mainActivity.updateUnreadCounts();
        }
        // Loads at most once at a time; a swipe back and forth on the last page while a load runs
        // starts nothing new.
        if (page == items.size() - 1 && !endReached && pageTask == null) {
            pageTask = new NextPageTask();
            pageTask.execute();
        }
    }

    /** Opens the link in the browser when its feed asks for that, otherwise on the page. */
    public void openLink(FeedItem item, WebView web) {
        // The feed may be missing from the cache, in which case the link opens in the page.
        Feed feed = appContext.feedCache.feedsById.get(item.getFeed().getFeedId());
        if (feed != null && feed.getIsOpenLinkExtBrowser()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        } else {
            web.setVisibility(View.VISIBLE);
            web.loadUrl(item.getLink());
        }
    }

    /** The next 50 articles of the list, by the query that filled it. */
    public class NextPageTask extends BackgroundTask<Void, Void, List<FeedItem>> {
        @Override
        public List<FeedItem> doInBackground(Void... params) {
            // The offset is the number of articles held, so after 50 have loaded the query skips
            // 50 and asks for the next 50.
            long offset = items.size();
            switch (displayType) {
                case Media:
                case Module:
                    // Media and module lists share the module query.
                    return appContext.dataManager.getFeedItemsByModule(moduleId, 50L, offset);
                case FeedGroup:
                    // The group's filter comes from the module's JSON data.
                    return appContext.dataManager.getFeedItemsByGroup(new Gson().fromJson(module.getJsonData(), ChannelGroupData.class), 50L, offset);
                case All:
                    return appContext.dataManager.getAllFeedItems(50L, offset);
                case Search:
                    return appContext.dataManager.searchFeedItems(searchTerm, 50L, offset);
                case FeedQuery:
                    return appContext.feedCache.queryFeedItems(module, 50L, offset);
                default:
                    // An empty page, which sets endReached so no further load is tried.
                    return new ArrayList<>();
            }
        }

        @Override
        public void onPostExecute(List<FeedItem> page) {
            // For example 37 rows back means the end; exactly 50 means another load may follow.
            endReached = page.size() < 50;
            items.addAll(page);
            // The pager is null before the view exists; items still grow and will show when it is
            // built.
            if (pager != null) {
                pager.getAdapter().notifyDataSetChanged();
            }
            // Cleared last so the next last-page visit can start another load.
            pageTask = null;
        }
    }

    private class ArticleAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            FeedItem item = items.get(page);
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.article_page, container, false);
            // With no cached feed the feed name is shown empty.
            Feed feed = appContext.feedCache.feedsById.get(item.getFeed().getFeedId());
            ((TextView) view.findViewById(R.id.article_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.article_feed)).setText(feed != null ? feed.getTitle() : null);
            ((TextView) view.findViewById(R.id.article_date)).setText(TimeFormatter.format(appContext, item.getPubDate(), TimeZone.getDefault()));
            ((TextView) view.findViewById(R.id.article_text)).setText(item.getSnippet());
            WebView web = view.findViewById(R.id.article_web);
            View link = view.findViewById(R.id.article_link);
            link.setVisibility(item.getLink() != null ? View.VISIBLE : View.GONE);
            // The page's own WebView is handed over so the link can load inside this page.
            link.setOnClickListener(v -> openLink(item, web));
            View play = view.findViewById(R.id.article_play);
            play.setVisibility(item.getEnclosureLink() != null ? View.VISIBLE : View.GONE);
            // Shown only for articles with an enclosure.
            play.setOnClickListener(v -> appContext.mediaController.play(item));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int page, Object object) {
            container.removeView((View) object);
        }
    }
}

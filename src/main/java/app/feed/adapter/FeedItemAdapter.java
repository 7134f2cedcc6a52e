/*
 * Binds feed items into RecyclerView rows and picks, for each position, a header, ad or item
 * layout. getItemViewType maps each position to a numeric view type from the layoutType string and
 * from whether the item has all three thumbnails. onCreateViewHolder turns that type into a header
 * view, an ad container, or an inflated list or card layout. onBindViewHolder fills the holder's
 * optional views from the item, its feed and shared application state such as the current playback
 * and download status. The adapter keeps its own copy of the item list, which appendItems,
 * removeItem and replaceItems change while sending the matching change notifications.
 */
package app.feed.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;

import app.feed.ads.AdUtils;
import app.feed.config.ThumbnailSettings;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.core.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ke.news.kenya.R;

/**
 * Row data comes only from items and the two lookup tables. Layout choices come from layoutType
 * plus cardLayoutId and listLayoutId, which are fixed at construction; layoutType itself is a
 * public, non-final field.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Image set on a thumbnail view when building its Fresco requests throws.
     */
    public static final Uri PLACEHOLDER_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * When true, header rows created in onCreateViewHolder get 46 dp added to their base height.
     */
    public final boolean useTopInset;
    /**
     * List owned by the adapter, separate from the constructor argument; getItems hands out this
     * same instance.
     */
    public List<FeedItem> items;
    public ApplicationContext context;

    /**
     * Layout inflated for the card-family view types; a value of -1 means getItemViewType never
     * picks that family.
     */
    public final int cardLayoutId;
    /**
     * Layout inflated for the list-family view types, used whenever an item lacks any of its three
     * thumbnails.
     */
    public final int listLayoutId;

    /**
     * When true, onBindViewHolder sets only the title, in fixed dark-theme colors, from the
     * per-mode section. The thumbnail, collage, star and media-info steps still run for every
     * item.
     */
    public boolean showDetails;
    public boolean showSubtitle;
    public String layoutType;
    public boolean footerVisible;
    public Module module;
    /**
     * Resize target for the main, fallback and collage thumbnails, set once in the constructor
     * from the module layout and the screen size.
     */
    public ResizeOptions largeThumbSize;
    /**
     * Resize target for the small publisher icons, a 24 dp square.
     */
    public ResizeOptions iconSize;
    /**
     * Looked up by the item's feed id on each bind. A missing entry leaves feed null, which forces
     * the thumbnail visible and hides the publisher and date.
     */
    public final Hashtable<Long, Feed> feedsById;
    /**
     * Maps a feed's module id to its module, which is passed to getModuleImageUrls to get fallback
     * image URLs.
     */
    public final Hashtable<Long, Module> modulesById;
    /**
     * Ad rows bound at exactly this position use the featured ad managers instead of the regular
     * ones.
     */
    public final int featuredPosition;
    /**
     * 130 dp on phones and 140 dp on tablets, converted to pixels; for example 260 or 280 px at a
     * density of 2.
     */
    public final int thumbnailWidthPx;
    /**
     * 12 dp in pixels, for example 36 px at a density of 3.
     */
    public final int paddingPx;
    /**
     * 1 dp in pixels.
     */
    public int spacingPx;
    /**
     * Pixels added to the layout height of header rows, on top of their dp-based height.
     */
    public int topOffset;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module,
                           Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById,
                           int listLayoutId, int cardLayoutId, int topOffset,
                           boolean showDetails, boolean showSubtitle, String layoutType, boolean useTopInset, int featuredPosition) {
        this.topOffset = topOffset;
        this.useTopInset = useTopInset;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        // Copying into a fresh ArrayList means later changes to the caller's list do not show up
        // here, and the adapter's own changes do not reach the caller.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        this.listLayoutId = listLayoutId;
        this.cardLayoutId = cardLayoutId;
        this.showDetails = showDetails;
        this.showSubtitle = showSubtitle;
        this.context = context;
        this.layoutType = layoutType;
        this.featuredPosition = featuredPosition;

        spacingPx = DimensionUtils.dpToPx(context, 1);
        int preferredWidthInDp = 130;
        // Called before any bind reads context.settings for the layout style.
        this.context.settings.reload();

        if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
            preferredWidthInDp = 140;
        }
        // With a density of 3 this gives 390 px on a phone and 420 px on a tablet.
        this.thumbnailWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferredWidthInDp, this.context.getResources().getDisplayMetrics());

        this.paddingPx = DimensionUtils.dpToPx(context, 12);

        // The screen size in pixels decides the magazine thumbnail size below.
        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Magazine sizing is decided from the module's own layout, not from layoutType. On a 1080
        // x 2340 screen the square side is the shorter 1080.
        if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
            int size = width;
            if (height < size)
                size = height;
            largeThumbSize = new ResizeOptions(size, size);
        } else {
            // Every other layout uses a fixed 140 dp square, for example 420 x 420 px at a density
            // of 3.
            int size = DimensionUtils.dpToPx(this.context, 140);
            largeThumbSize = new ResizeOptions(size, size);
        }
        // 24 dp square, for example 72 x 72 px at density 3, used for the publisher icon requests.
        int size = DimensionUtils.dpToPx(this.context, 24);
        iconSize = new ResizeOptions(size, size);
    }

    /**
     * Adds to the end and announces only the new range, so existing rows are not rebound. With 20
     * items and 10 new ones, the insert is reported at positions 20 to 29. A null or empty list
     * changes nothing.
     */
    public void appendItems(List<FeedItem> other) {
        if (items != null && other != null && other.size() > 0) {
            int startPos = items.size();
            items.addAll(other);
            notifyItemRangeInserted(startPos, other.size());
        }
    }

    /**
     * Returns the adapter's live list, not a copy; changes made through it send no change
     * notifications.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Returns null for an out-of-range position and for a null entry in items. A null entry is how
     * a header or ad row is represented in getItemViewType.
     */
    public FeedItem getItem(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Removes the first element equal to item by equals; does nothing when it is absent.
     */
    public void removeItem(FeedItem item) {
        if (items == null || item == null) {
            return;
        }

        int position = items.indexOf(item);
        if (position < 0) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
        // After the removal, the rows from the removed index onward have moved up by one, so they
        // are marked changed for rebinding. The count passed is the new list size.
        notifyItemRangeChanged(position, items.size());
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
    }

    @Override
    public int getItemCount() {
        // Null entries in items count as rows here and become header or ad rows through
        // getItemViewType.
        return items == null ? 0 : items.size();
    }

    /**
     * Types fall into four groups: -2 or -1 for a null entry at position 0, 0 for a null entry
     * elsewhere, a card family and a list family. With LIST, an item with all three thumbnails
     * gets 5 and one without gets 17. layoutType must be non-null whenever the entry is an item,
     * because equals is called on it.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if (item != null) {
            // The card family needs a card layout (not -1) and all three thumbnail fields
            // non-null. Only nullness is checked here; the http prefix is checked later during
            // binding.
            if (cardLayoutId != -1 && item.getThumbnail() != null && item.getThumbnail1() != null && item.getThumbnail2() != null) {
                if (layoutType.equals("LIST")) {
                    return 5;
                }
                if (layoutType.equals("LIST_RICH")) {
                    return 30;
                }
                if (layoutType.equals("CARD_LIST")) {
                    return 6;
                }
                if (layoutType.equals("CARD_FLAT")) {
                    return 7;
                }
                if (layoutType.equals("CARD_MAGAZINE")) {
                    return 8;
                }
                if (layoutType.equals("CARD_MAGAZINE_FLAT")) {
                    return 9;
                }
                if (layoutType.equals("CARD_MAGAZINE_X2")) {
                    return 10;
                }
                if (layoutType.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 11;
                }
                if (layoutType.equals("CARD_MAGAZINE_X3")) {
                    return 12;
                }
                if (layoutType.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 13;
                }
                if (layoutType.equals("TILE")) {
                    return 14;
                }
                if (layoutType.equals("GRID")) {
                    return 15;
                }
                if (layoutType.equals("GRID_COMPACT")) {
                    return 16;
                }
                // Card-family fallback for any other layoutType.
                return 2;
            } else {
                if (layoutType.equals("LIST")) {
                    return 17;
                }
                if (layoutType.equals("LIST_RICH")) {
                    return 31;
                }
                if (layoutType.equals("CARD_LIST")) {
                    return 18;
                }
                if (layoutType.equals("CARD_FLAT")) {
                    return 19;
                }
                if (layoutType.equals("CARD_MAGAZINE")) {
                    return 20;
                }
                if (layoutType.equals("CARD_MAGAZINE_FLAT")) {
                    return 21;
                }
                if (layoutType.equals("CARD_MAGAZINE_X2")) {
                    return 22;
                }
                if (layoutType.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 23;
                }
                if (layoutType.equals("CARD_MAGAZINE_X3")) {
                    return 24;
                }
                if (layoutType.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 25;
                }
                if (layoutType.equals("TILE")) {
                    return 26;
                }
                if (layoutType.equals("GRID")) {
                    return 27;
                }
                if (layoutType.equals("GRID_COMPACT")) {
                    return 28;
                }
                // List-family fallback for any other layoutType.
                return 1;
            }
        } else {
            // A null entry at position 0 becomes a header. An actionBarMode of 2 gives type -2,
            // which has the shorter 48 dp base; any other value gives -1, which has 56 dp.
            if (position == 0) {
                if (this.context.actionBarMode == 2) {
                    return -2;
                }
                return -1;
            }
            // Null entries after position 0 become ad rows.
            return 0;
        }
    }

    /**
     * Passing the item as a payload does not change what is bound. Only the two-argument
     * onBindViewHolder is overridden, and RecyclerView's default payload overload calls it. The
     * item is found by equals.
     */
    public void refreshItem(FeedItem item) {
        if (this.items == null || item == null) {
            return;
        }

        int position = this.items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position, item);
        }
    }

    /**
     * The callback must be built while this.items still holds the old contents. The list is
     * cleared and refilled only after the call on the next line. newItems itself is copied into
     * this.items, not stored.
     */
    public void replaceItems(List<FeedItem> newItems) {
        // dispatchUpdatesTo sends the computed inserts, removals, moves and changes to this
        // adapter, so only the rows that differ are updated, not the whole list.
        DiffUtil.calculateDiff(new FeedItemDiffCallback(this.context, newItems, this.items)).dispatchUpdatesTo(this);
        // The same list instance is refilled, so a reference obtained earlier from getItems sees
        // the new contents.
        this.items.clear();
        this.items.addAll(newItems);
    }

    /**
     * Dispatches on the holder's view type, so each cast matches the holder that
     * onCreateViewHolder built for that type. Header rows need no binding, and ad rows load an ad
     * into their container. Every item type shares one path that null-checks each view, because
     * the inflated layouts differ in which ids they contain.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case -2: {
                break;
            }
            case -1: {
                break;
            }
            case 0: {
                AdViewHolder holdr = (AdViewHolder) holder;

                // Magazine layouts (any layoutType starting with CARD_MAGAZINE) get RECTANGLE and
                // all others LARGE_BANNER. The same prefix test then picks the magazine or list
                // manager.
                AdUtils.AdSize size = AdUtils.AdSize.LARGE_BANNER;
                if (this.layoutType != null && this.layoutType.startsWith("CARD_MAGAZINE"))
                    size = AdUtils.AdSize.RECTANGLE;

                // There are four managers in all: featured or regular by position, and magazine or
                // list by layout type.
                if (position == featuredPosition) {
                    if (this.layoutType != null && this.layoutType.startsWith("CARD_MAGAZINE"))
                        context.featuredMagazineAdManager.loadAd(holdr.adViewLayout, size);
                    else
                        context.featuredListAdManager.loadAd(holdr.adViewLayout, size);
                } else {
                    if (this.layoutType != null && this.layoutType.startsWith("CARD_MAGAZINE"))
                        context.magazineAdManager.loadAd(holdr.adViewLayout, size);
                    else
                        context.listAdManager.loadAd(holdr.adViewLayout, size);
                }
                break;
            }
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31: {
                // Any exception not caught by an inner block, such as one from items.get or
                // item.getFeed, is logged and ends this row's bind. Views not reached yet keep
                // what the recycled holder last showed.
                try {
                    ItemViewHolder holdr = (ItemViewHolder) holder;
                    FeedItem item = items.get(position);
                    // feed is null when its id is not in feedsById; later steps treat that as
                    // having no publisher information.
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    // Filled at most once per bind and shared between the thumbnail fallbacks and
                    // the publisher icon.
                    ArrayList<String> moduleImageUrls = null;

                    try {
                        // Show playing indicator
                        if (holdr.playingIcon != null) {
                            // The playing state is recomputed from the shared current item id on
                            // every bind and written back onto the item. A recycled holder
                            // therefore never keeps another item's indicator.
                            if (item.getFeedItemId() != null && item.getFeedItemId().equals(context.currentPlayingItemId)) {
                                item.isPlaying = true;
                                item.playState = context.playbackState;
                            } else {
                                item.isPlaying = false;
                            }

                            if (item.isPlaying == true) {
                                // Only a playbackState of 1 runs the animated icon, tinted with
                                // the accent color. Any other state of the current item shows the
                                // pause icon instead.
                                if (context.playbackState == 1) {
                                    if (!holdr.playingAnimation.isRunning())
                                        holdr.playingAnimation.start();
                                    holdr.playingIcon.setVisibility(View.VISIBLE);
                                    holdr.playingIcon.setBackgroundTintList(ColorStateList.valueOf(context.themeManager.getAccentColor()));
                                    holdr.pauseIcon.setVisibility(View.GONE);
                                } else {
                                    holdr.playingIcon.setVisibility(View.GONE);
                                    holdr.pauseIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Holders are reused, so a row that is not playing may still run
                                // the animation left from an earlier item; it is stopped here.
                                if (holdr.playingAnimation.isRunning()) {
                                    holdr.playingAnimation.stop();
                                }
                                holdr.playingIcon.setVisibility(View.GONE);
                                holdr.pauseIcon.setVisibility(View.GONE);
                            }
                        }

                        // Show hide thumbview
                        if (feed == null || item.getEnclosureLink() != null ||
                                item.getThumbnailMD5() != null ||
                                (feed.getFavIcon() != null && feed.getFavIcon().startsWith("http") &&
                                        item.getEnclosureLink() != null)) {
                            // Reached when the feed is unknown, the item has an enclosure link or
                            // the item has a thumbnail hash.
                            holdr.thumbView.setVisibility(View.VISIBLE);
                        } else {
                            // Otherwise the thumbnail still shows in detail mode or when the feed
                            // uses its module image by default; if neither holds, it is removed
                            // from the layout.
                            if (showDetails || feed.getIsModuleImageDefault())
                                holdr.thumbView.setVisibility(View.VISIBLE);
                            else
                                holdr.thumbView.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        // On any error the thumbnail is hidden, which also skips the image loading
                        // below, since that checks visibility.
                        holdr.thumbView.setVisibility(View.GONE);
                        ErrorLogger.log(ex);
                    }

                    // Show thumbnail
                    try {
                        // The visibility decided above gates all main-thumbnail loading, so a
                        // hidden thumbnail issues no image requests.
                        if (holdr.thumbView != null && holdr.thumbView.getVisibility() == View.VISIBLE) {
                            // Requests are ordered by preference: the item's own http thumbnail
                            // first, then each module image URL.
                            List<ImageRequest> requests = new ArrayList<>();

                            // Load thumbnail 1st.
                            if (item.getThumbnail() != null && item.getThumbnail().startsWith("http")) {
                                // A thumbnail without an http prefix is left out rather than
                                // passed to Fresco.
                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail())).setLocalThumbnailPreviewsEnabled(false).setProgressiveRenderingEnabled(false).setResizeOptions(largeThumbSize).build());
                            }

                            // Get subtitle icon list
                            if (holdr.thumbView != null && holdr.thumbView.getVisibility() == View.VISIBLE)
                                moduleImageUrls = context.getModuleImageUrls(feed != null ? modulesById.get(feed.getModuleId()) : null, feed, ThumbnailSettings.ThumbnailSize.Small);

                            // Load alternate but fallback thumbnails.
                            if (moduleImageUrls != null) {
                                // A URL that fails to parse or build is logged and skipped, so one
                                // bad module image does not drop the others.
                                for (String icon : moduleImageUrls) {
                                    try {
                                        requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(largeThumbSize).build());
                                    } catch (Exception ex) {
                                        ErrorLogger.log(ex);
                                    }
                                }
                            }

                            // With no requests at all, the view keeps whatever controller the
                            // recycled holder had.
                            if (holdr.thumbView != null && requests.size() > 0) {
                                ImageRequest[] rs = requests.toArray(new ImageRequest[requests.size()]);
                                // Fresco shows the first request in the array that yields an
                                // image, so module images stand in for a missing or failing item
                                // thumbnail. Passing the old controller lets Fresco reuse it
                                // instead of building a new one.
                                DraweeController requestController = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(rs, false)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(holdr.thumbView.getController())
                                        .build();
                                holdr.thumbView.setController(requestController);
                            }
                        }
                    } catch (Exception ex) {
                        // Falls back to PLACEHOLDER_URI when building or setting the requests
                        // throws.
                        holdr.thumbView.setImageURI(PLACEHOLDER_URI);
                        ErrorLogger.log(ex);
                    }

                    // Show Collage
                    if (item.getThumbnail1() != null && item.getThumbnail1().startsWith("http") &&
                            item.getThumbnail2() != null && item.getThumbnail2().startsWith("http")) {
                        // The collage needs both extra thumbnails to be http URLs. Each collage
                        // view loads its single URL, with no fallback.
                        if (holdr.thumb1View != null) {
                            try {
                                holdr.thumb1View.setVisibility(View.VISIBLE);
                                ImageRequest[] requests = {
                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail1())).setLocalThumbnailPreviewsEnabled(false).setProgressiveRenderingEnabled(false).setResizeOptions(largeThumbSize).build(),
                                };
                                DraweeController requestController = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(requests)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(holdr.thumb1View.getController())
                                        .build();
                                holdr.thumb1View.setController(requestController);
                            } catch (Exception ex) {
                                holdr.thumb1View.setImageURI(PLACEHOLDER_URI);
                                ErrorLogger.log(ex);
                            }
                        }
                        if (holdr.thumb2View != null) {
                            try {
                                holdr.thumb2View.setVisibility(View.VISIBLE);
                                ImageRequest[] requests = {
                                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnail2())).setLocalThumbnailPreviewsEnabled(false).setProgressiveRenderingEnabled(false).setResizeOptions(largeThumbSize).build(),
                                };
                                DraweeController requestController = Fresco.newDraweeControllerBuilder()
                                        .setFirstAvailableImageRequests(requests)
                                        .setAutoPlayAnimations(context.metadata.MetadataSetting.IsAutoPlayGif)
                                        .setOldController(holdr.thumb2View.getController())
                                        .build();
                                holdr.thumb2View.setController(requestController);
                            } catch (Exception ex) {
                                holdr.thumb2View.setImageURI(PLACEHOLDER_URI);
                                ErrorLogger.log(ex);
                            }
                        }
                    } else {
                        // The collage views are hidden only when the layout has both of them.
                        if (holdr.thumb1View != null && holdr.thumb2View != null) {
                            holdr.thumb1View.setVisibility(View.GONE);
                            holdr.thumb2View.setVisibility(View.GONE);
                        }
                    }

                    // The two modes bind different views. The full path below handles subtitle,
                    // snippet, icons, date, download state and text sizes, while detail mode sets
                    // only the title.
                    if (!showDetails) {
                        // Title
                        if (holdr.titleView != null) {
                            holdr.titleView.setText(item.getTitle());
                        }

                        if (holdr.subtitleView != null) {
                            // The publisher row appears only for a known feed that has a non-blank
                            // title and allows showing the publisher.
                            if (feed != null && feed.getTitle() != null && feed.getTitle().trim().length() != 0 && feed.getIsShowPublisher()) {
                                if (holdr.subtitleLayout != null) {
                                    holdr.subtitleLayout.setVisibility(View.VISIBLE);
                                }

                                // Source
                                holdr.subtitleView.setText(feed.getTitle());

                                // Show subtitle icon
                                if (holdr.subtitleIcon != null) {
                                    // Get subtitle icon list
                                    if (moduleImageUrls == null)
                                        moduleImageUrls = context.getModuleImageUrls(modulesById.get(feed.getModuleId()), feed, ThumbnailSettings.ThumbnailSize.Small);

                                    // Load icons
                                    if (moduleImageUrls != null) {
                                        // These are the same URLs as the thumbnail fallbacks,
                                        // resized to the small iconSize; the first one that loads
                                        // becomes the icon.
                                        List<ImageRequest> requests = new ArrayList<>();
                                        for (String icon : moduleImageUrls) {
                                            try {
                                                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(iconSize).build());
                                            } catch (Exception ex) {
                                                ErrorLogger.log(ex);
                                            }
                                        }
                                        // When every URL failed to build, the icon is made
                                        // INVISIBLE and keeps its space, whereas a null URL list
                                        // removes it with GONE.
                                        if (requests.size() > 0) {
                                            ImageRequest[] rs = requests.toArray(new ImageRequest[requests.size()]);
                                            DraweeController requestController = Fresco.newDraweeControllerBuilder()
                                                    .setFirstAvailableImageRequests(rs, false)
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(holdr.subtitleIcon.getController())
                                                    .build();
                                            holdr.subtitleIcon.setController(requestController);
                                            holdr.subtitleIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            holdr.subtitleIcon.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        if (holdr.subtitleIcon != null)
                                            holdr.subtitleIcon.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // Layouts without a subtitle row hide the subtitle text itself.
                                if (holdr.subtitleLayout != null)
                                    holdr.subtitleLayout.setVisibility(View.GONE);
                                else
                                    holdr.subtitleView.setVisibility(View.GONE);
                            }
                        } else {
                            if (holdr.subtitleLayout != null)
                                holdr.subtitleLayout.setVisibility(View.GONE);
                        }

                        // Snippet
                        if (holdr.snippetView != null) {
                            holdr.snippetView.setText(item.getSnippet());
                        }

                        // Star
                        if (holdr.starIcon != null) {
                            if (item.getIsStar()) {
                                holdr.starIcon.setVisibility(View.VISIBLE);
                                holdr.starIcon.setColorFilter(context.themeManager.getAccentColor());
                            } else {
                                holdr.starIcon.setVisibility(View.GONE);
                            }
                        }

                        // Podcast
                        if (holdr.podcastIcon != null) {
                            if (item.getEnclosureLink() != null) {
                                holdr.podcastIcon.setVisibility(View.VISIBLE);
                                // The enclosure type must be non-null whenever an enclosure link
                                // exists, because it is lower-cased here. Any type containing
                                // video gets the movie icon; everything else gets the audio icon.
                                if (item.getEnclosureType().toLowerCase().contains("video")) {
                                    holdr.podcastIcon.setImageResource(R.drawable.status_movie);
                                } else {
                                    holdr.podcastIcon.setImageResource(R.drawable.status_audio);
                                }
                            } else {
                                holdr.podcastIcon.setVisibility(View.GONE);
                            }
                        }

                        if (holdr.progressBar != null) {
                            if (item.getEnclosureLink() != null) {
                                // The bar's maximum is the duration, or 1 when the duration is
                                // missing or not positive. With a duration of 300 and a position
                                // of 120, the bar shows 40 percent. ProgressBar clamps progress to
                                // the maximum, so a missing duration with any positive position
                                // shows a full bar.
                                if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                    holdr.progressBar.setMax(item.getEnclosureDuration());
                                } else {
                                    holdr.progressBar.setMax(1);
                                }
                                // Without a saved position, the bar is hidden even for items that
                                // have an enclosure.
                                if (item.getEnclosureCurrentPosition() != null) {
                                    holdr.progressBar.setProgress(item.getEnclosureCurrentPosition().intValue());
                                    holdr.progressBar.setVisibility(View.VISIBLE);
                                } else {
                                    holdr.progressBar.setVisibility(View.GONE);
                                }
                            } else {
                                holdr.progressBar.setVisibility(View.GONE);
                            }
                        }

                        // PubDate
                        if (item.getPubDate() == null) {
                            // A missing date makes the view INVISIBLE, so it keeps its space in
                            // the row.
                            if (holdr.pubDateView != null) {
                                holdr.pubDateView.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // The relative text is computed against the clock at bind time, so it
                            // changes only when the row is rebound.
                            CharSequence pubDate = DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
                            if (holdr.pubDateView != null) {
                                holdr.pubDateView.setText(pubDate);
                                // The date is hidden when the feed is unknown or does not show
                                // dates, although the text was already set.
                                if (feed != null && feed.getIsShowPubDate()) {
                                    holdr.pubDateView.setVisibility(View.VISIBLE);
                                } else {
                                    holdr.pubDateView.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Comments
                        if (holdr.commentsView != null && holdr.commentsIcon != null) {
                            // Comment views, when a layout has both of them, are always hidden by
                            // this adapter.
                            holdr.commentsView.setVisibility(View.GONE);
                            holdr.commentsIcon.setVisibility(View.GONE);
                        }

                        // Download
                        if (holdr.downloadWrap != null) {
                            // A DownloadState of -2 triggers a lookup in the shared download
                            // tracker by media URL. The result, or -1 when nothing is found, is
                            // stored on the item, so later binds skip the lookup.
                            if (item.DownloadState == -2) {
                                Download download = null;
                                // When the tracker or the media URL is null, no lookup happens and
                                // the item is marked -1.
                                DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
                                if (item.getMediaUrl() != null && downloadTracker != null)
                                    download = downloadTracker.getDownload(item.getMediaUrl());
                                if (download != null) {
                                    item.DownloadState = download.state;
                                    item.PercentDownloaded = download.getPercentDownloaded();
                                } else {
                                    item.DownloadState = -1;
                                }
                            }

                            // Only non-negative states show the download controls. A value of -1
                            // hides them, which covers items with no media URL or no tracked
                            // download.
                            if (item.DownloadState >= 0) {
                                if (item.DownloadState == Download.STATE_COMPLETED) {
                                    holdr.downloadButton.setImageResource(R.drawable.arrow_down_circle_outline);
                                    holdr.downloadButton.setColorFilter(context.themeManager.getSecondaryColor());
                                    holdr.downloadProgress.setVisibility(View.GONE);
                                } else if (item.DownloadState == Download.STATE_DOWNLOADING) {
                                    // The cast truncates the percentage, so 42.9 becomes 42.
                                    int progress = (int) item.PercentDownloaded;

                                    // Compares against what the recycled ring already shows. A
                                    // lower value, such as 30 after the holder showed 80, jumps
                                    // without animation. A higher value animates up. An equal
                                    // value leaves the ring untouched.
                                    if (holdr.downloadProgress.getProgress() > progress) {
                                        holdr.downloadProgress.setAnimationEnabled(false);
                                        holdr.downloadProgress.setCurrentProgress(progress);
                                    } else if (holdr.downloadProgress.getProgress() < progress) {
                                        holdr.downloadProgress.setAnimationEnabled(true);
                                        holdr.downloadProgress.setCurrentProgress(progress);
                                    }

                                    // At 0 percent the ring stays hidden and the plain arrow is
                                    // shown in the accent color.
                                    if (progress <= 0) {
                                        if (holdr.downloadProgress.getVisibility() != View.GONE) {
                                            holdr.downloadProgress.setVisibility(View.GONE);
                                        }
                                        holdr.downloadButton.setImageResource(R.drawable.arrow_down_circle_outline);
                                        holdr.downloadButton.setColorFilter(context.themeManager.getAccentColor());
                                    } else {
                                        // The progress color is set only when the ring turns
                                        // visible, not on every progress update.
                                        if (holdr.downloadProgress.getVisibility() != View.VISIBLE) {
                                            holdr.downloadProgress.setVisibility(View.VISIBLE);
                                            holdr.downloadProgress.setProgressColor(context.themeManager.getAccentColor());
                                        }
                                        holdr.downloadButton.setImageResource(R.drawable.arrow_down_circle_outline_down);
                                        holdr.downloadButton.setColorFilter(context.themeManager.getAccentColor());
                                    }
                                } else if (item.DownloadState == Download.STATE_QUEUED) {
                                    holdr.downloadButton.setImageResource(R.drawable.clock_check_outline);
                                    holdr.downloadButton.setColorFilter(context.themeManager.getAccentColor());
                                    holdr.downloadProgress.setVisibility(View.GONE);
                                } else {
                                    // Any other non-negative state gets the plain arrow in the
                                    // accent color; only a completed download uses the secondary
                                    // color.
                                    holdr.downloadButton.setImageResource(R.drawable.arrow_down_circle_outline);
                                    holdr.downloadButton.setColorFilter(context.themeManager.getAccentColor());
                                    holdr.downloadProgress.setVisibility(View.GONE);
                                }
                                holdr.downloadButton.setVisibility(View.VISIBLE);
                                holdr.downloadWrap.setVisibility(View.VISIBLE);
                            } else {
                                holdr.downloadWrap.setVisibility(View.GONE);
                                holdr.downloadButton.setVisibility(View.GONE);
                                holdr.downloadProgress.setVisibility(View.GONE);
                            }
                        }

                        // Podcast Layout
                        if (holdr.podcastLayout != null && holdr.podcastText != null) {
                            if (item.getEnclosureLink() != null) {
                                holdr.podcastLayout.setVisibility(View.VISIBLE);
                                // Uses the same enclosure duration that sets the progress bar's
                                // maximum, formatted by TimeFormatter.
                                holdr.podcastText.setText(TimeFormatter.formatDuration(item.getEnclosureDuration()));
                            } else {
                                holdr.podcastLayout.setVisibility(View.GONE);
                            }
                        }

                        // Tablets scale all text sizes below by 1.2, so the 17 dp title becomes
                        // 20.4 dp.
                        float scaleFactor = 1.0F;
                        // Android Tablet
                        if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
                            scaleFactor = 1.2F;
                        }

                        if (holdr.snippetView != null) {
                            // The layout style from the settings takes precedence: ClassicSimple
                            // always hides the snippet and ClassicRich always shows it. For other
                            // styles, when listLayoutId is the classic_mg_card_light layout, the
                            // snippet is hidden if the item has a thumbnail hash or a visible
                            // thumbnail.
                            if (context.settings.getLayoutStyle() == ThumbnailSettings.LayoutStyle.ClassicSimple) {
                                holdr.snippetView.setVisibility(View.GONE);
                            } else if (context.settings.getLayoutStyle() == ThumbnailSettings.LayoutStyle.ClassicRich) {
                                holdr.snippetView.setVisibility(View.VISIBLE);
                            } else if (listLayoutId == R.layout.feeditem_list_item_classic_mg_card_light && (item.getThumbnailMD5() != null || holdr.thumbView.getVisibility() == View.VISIBLE)) {
                                holdr.snippetView.setVisibility(View.GONE);
                            } else {

                                holdr.snippetView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (holdr.articleIcon != null) {
                            // Only a pending article download shows the icon; a completed download
                            // and any other status hide it.
                            if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted)
                                holdr.articleIcon.setVisibility(View.GONE);
                            else if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
                                holdr.articleIcon.setImageResource(R.drawable.article_red);
                                holdr.articleIcon.setVisibility(View.VISIBLE);
                            } else
                                holdr.articleIcon.setVisibility(View.GONE);
                        }

                        if (holdr.titleView != null) {
                            // Sizes are applied only when the layout has a title view. On a phone
                            // the title, subtitle, snippet, date and podcast text get 17, 11, 14,
                            // 12 and 14 dp.
                            holdr.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * scaleFactor);
                            if (holdr.subtitleView != null)
                                holdr.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * scaleFactor);
                            if (holdr.snippetView != null)
                                holdr.snippetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scaleFactor);
                            if (holdr.pubDateView != null)
                                holdr.pubDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * scaleFactor);
                            if (holdr.podcastText != null)
                                holdr.podcastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scaleFactor);
                        }

                        // The read state and layoutType go to the theme manager together with the
                        // views, some of which may be null for a given layout.
                        context.themeManager.applyItemStyle(item.getIsRead(), holdr.titleView, holdr.pubDateView, holdr.snippetView, holdr.podcastText, holdr.subtitleView, null, null, null, holdr.cardView, holdr.frameLayout, this.layoutType);
                    } else {
                        // Detail mode shows the title in fixed dark-theme colors: the title color
                        // while unread and the footer color once read.
                        if (holdr.titleView != null) {
                            holdr.titleView.setText(item.getTitle());
                            holdr.titleView.setVisibility(View.VISIBLE);
                            if (!item.getIsRead()) {
                                holdr.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                            } else {
                                holdr.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
                            }
                        }
                    }

                    // Star
                    if (holdr.starIcon != null) {
                        // This star update runs in both modes, so in detail mode it is the only
                        // place the star is set.
                        if (item.getIsStar()) {
                            holdr.starIcon.setVisibility(View.VISIBLE);
                            holdr.starIcon.setColorFilter(context.themeManager.getAccentColor());
                        } else {
                            holdr.starIcon.setVisibility(View.GONE);
                        }
                    }

                    if (holdr.mediaInfoLayout != null) {
                        // Media info shows only for enclosure items whose main thumbnail is
                        // visible; its text shows only when the duration is positive.
                        if (item.getEnclosureLink() == null || holdr.thumbView.getVisibility() != View.VISIBLE) {
                            holdr.mediaInfoLayout.setVisibility(View.GONE);
                        } else {
                            holdr.mediaInfoLayout.setVisibility(View.VISIBLE);
                            if (item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0) {
                                holdr.mediaInfoText.setVisibility(View.VISIBLE);
                                holdr.mediaInfoText.setText(TimeFormatter.formatDuration(item.getEnclosureDuration()));
                            } else {
                                holdr.mediaInfoText.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Logging instead of rethrowing keeps an exception from a single row from
                    // leaving onBindViewHolder.
                    ErrorLogger.log(ex);
                }
                break;
            }
        }
    }

    /**
     * Headers get a fixed height here, ad rows come from AdUtils, and item types inflate
     * listLayoutId or cardLayoutId depending on their family. Types 5 and 30 belong to the card
     * family, although they come from LIST and LIST_RICH.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Adds 46 dp of header height when useTopInset is set.
        int additional = 0;
        if (useTopInset)
            additional += 46;

        switch (viewType) {
            case -2: {
                // With the inset at density 3, this is 48 + 46 = 94 dp, or 282 px; the layout
                // height then adds topOffset on top.
                int height = DimensionUtils.dpToPx(context, 48 + additional);
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height + topOffset));
                // The minimum height leaves out topOffset, so only the dp part is enforced as a
                // minimum.
                view.setMinimumHeight(height);
                return new ActionBarViewHolder(view);
            }
            case -1: {
                // Same as the -2 header but with a 56 dp base; with the inset this is 102 dp, for
                // example 306 px at density 3.
                int height = DimensionUtils.dpToPx(context, 56 + additional);
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height + topOffset));
                view.setMinimumHeight(height);
                return new ActionBarViewHolder(view);
            }
            case 0: {
                // The ad container is built in code rather than inflated; AdViewHolder then looks
                // up its ad_view_layout and ad_root children.
                view = AdUtils.createAdView(context);
                return new AdViewHolder(view);
            }
            case 1:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31: {
                // List family: 1, 17 to 28, and 31. The progress bar is tinted once here, so binds
                // do not recolor it.
                view = LayoutInflater.from(parent.getContext()).inflate(listLayoutId, parent, false);
                ItemViewHolder holder = new ItemViewHolder(view);
                if (holder.progressBar != null)
                    holder.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
                return holder;
            }
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 30: {
                // Card family: 2, 5 to 16, and 30, inflated from cardLayoutId.
                view = LayoutInflater.from(parent.getContext()).inflate(cardLayoutId, parent, false);
                ItemViewHolder holder = new ItemViewHolder(view);
                if (holder.progressBar != null)
                    holder.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);
                return holder;
            }
        }
        // Reached only for a type not listed above, such as 3, 4 or 29, none of which
        // getItemViewType returns.
        return null;
    }

    /**
     * Caches every view that any feed item layout may contain. Ids absent from the inflated layout
     * leave the field null, which is why binding null-checks them.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView snippetView;
        public TextView pubDateView;
        public TextView subtitleView;
        public ImageView commentsIcon;
        public ImageView starIcon;
        public ImageView podcastIcon;
        public ImageView articleIcon;
        public TextView commentsView;
        public ProgressBar progressBar;
        public SimpleDraweeView thumbView;
        public SimpleDraweeView thumb1View;
        public SimpleDraweeView thumb2View;
        public SimpleDraweeView subtitleIcon;
        public LinearLayout contentLayout;
        public LinearLayout subtitleLayout;
        public LinearLayout podcastLayout;
        public TextView podcastText;
        public MaterialCardView cardView;
        public RelativeLayout frameLayout;
        public FrameLayout selectableItem;
        public LinearLayout mediaInfoLayout;
        public TextView mediaInfoText;
        public RelativeLayout downloadWrap;
        public ImageView downloadButton;
        public CircularProgressIndicator downloadProgress;
        public ImageView playingIcon;
        public ImageView pauseIcon;
        public AnimationDrawable playingAnimation;

        public ItemViewHolder(View itemView) {
            super(itemView);
            downloadWrap = itemView.findViewById(R.id.exo_media_player_download_wrap);
            downloadProgress = itemView.findViewById(R.id.exo_media_player_download_progress);
            downloadButton = itemView.findViewById(R.id.exo_media_player_download);
            mediaInfoLayout = itemView.findViewById(R.id.feeditem_item_media_info);
            mediaInfoText = itemView.findViewById(R.id.feeditem_item_media_info_text);
            titleView = itemView.findViewById(R.id.feeditem_item_title);
            snippetView = itemView.findViewById(R.id.feeditem_item_snippet);
            titleView = itemView.findViewById(R.id.feeditem_item_title);
            subtitleView = itemView.findViewById(R.id.feeditem_item_subtitle);
            pubDateView = itemView.findViewById(R.id.feeditem_item_pubdate);
            podcastText = itemView.findViewById(R.id.feeditem_item_podcasttxt);
            selectableItem = itemView.findViewById(R.id.selectableItem);
            starIcon = itemView.findViewById(R.id.feeditem_item_star);
            podcastIcon = itemView.findViewById(R.id.feeditem_item_podcast);
            articleIcon = itemView.findViewById(R.id.feeditem_item_article);
            progressBar = itemView.findViewById(R.id.feeditem_item_progressbar);
            thumbView = itemView.findViewById(R.id.feeditem_item_thumb);
            thumb1View = itemView.findViewById(R.id.feeditem_item_thumb1);
            thumb2View = itemView.findViewById(R.id.feeditem_item_thumb2);
            contentLayout = itemView.findViewById(R.id.feeditem_item_content);
            podcastLayout = itemView.findViewById(R.id.feeditem_item_podcast_layout);
            commentsView = itemView.findViewById(R.id.feeditem_item_comments);
            commentsIcon = itemView.findViewById(R.id.feeditem_item_comments_icon);
            subtitleIcon = itemView.findViewById(R.id.feeditem_item_subtitle_icon);
            subtitleLayout = itemView.findViewById(R.id.feeditem_item_subtitle_layout);
            cardView = itemView.findViewById(R.id.feeditem_item_cardview);
            frameLayout = itemView.findViewById(R.id.feeditem_item_frame);

            playingIcon = itemView.findViewById(R.id.exo_media_player_playing);
            // The playing icon's background must be an AnimationDrawable, since it is cast
            // directly; playingAnimation stays null when the layout has no playing icon.
            if (playingIcon != null)
                playingAnimation = (AnimationDrawable) playingIcon.getBackground();
            pauseIcon = itemView.findViewById(R.id.exo_media_player_pause);
        }
    }

    /**
     * Holds a header view; it has no fields because header rows are never bound.
     */
    public static class ActionBarViewHolder extends RecyclerView.ViewHolder {
        public ActionBarViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * adViewLayout is the container handed to the ad managers in onBindViewHolder.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout adViewLayout;
        public LinearLayout adRoot;

        public AdViewHolder(View itemView) {
            super(itemView);
            adViewLayout = itemView.findViewById(R.id.ad_view_layout);
            adRoot = itemView.findViewById(R.id.ad_root);
        }
    }
}

/*
 * Drives a RecyclerView that mixes three kinds of rows from one list of ListItem: header rows,
 * group title rows and regular rows with a title, a thumbnail and a check-mark badge. The row kind
 * comes from the item's type string, and getItemViewType, onCreateViewHolder and onBindViewHolder
 * all use the same mapping, so each bind receives the holder class it casts to. Regular rows take
 * their text colour, badge colours and group tag colour from the context's theme manager, and
 * their thumbnails load through Fresco at a fixed decode size. The adapter keeps the list it was
 * given and changes it in place when items are replaced.
 */
package app.feed.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.downloads.ModuleSelectorSheet.ListItem;
import app.util.ErrorLogger;
import app.core.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    /**
     * Layout resource inflated only for regular rows; header and group rows always use fixed
     * layouts.
     */
    public int itemLayoutId;
    public List<ListItem> items;
    /**
     * Square decode size passed to every thumbnail request, so images are downscaled to about
     * 150dp on each side before display.
     */
    public ResizeOptions imageResize;
    /**
     * Title size in dip: 13 on phones, and on tablets (int)(13 * 1.2f) = 15, because the cast
     * drops the .6.
     */
    public int titleTextSize;

    /**
     * Holds a regular row's views; the badge is attached to the thumbnail wrapper, so it sits over
     * the image and not over the whole row.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public SimpleDraweeView thumb;
        public Badge badge;
        public LinearLayout thumbWrap;
        public RelativeLayout root;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.home_item_root);
            title = itemView.findViewById(R.id.home_item_title);
            thumb = itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = itemView.findViewById(R.id.home_item_thumb_wrap);            
            // Check-mark badge attached to the thumbnail wrapper
            badge = new QBadgeView(itemView.getContext())
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);
            // The check-mark text is set once here; onBindViewHolder then hides the badge or sets
            // the text again, depending on the item's selection.
            badge.setBadgeText("√");
            badge.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.group_title);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public HomeListAdapter2(ApplicationContext context, List<ListItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        int thumbSize = DimensionUtils.dpToPx(context, 150.0F);
        this.imageResize = new ResizeOptions(thumbSize, thumbSize);
        this.titleTextSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            this.titleTextSize = (int)(titleTextSize * 1.2f);
        }
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Finds the row with indexOf, which compares by equals, and redraws only that row; an item
     * that is null or not in the list is ignored.
     */
    public void updateItem(ListItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    /**
     * The diff is dispatched before the stored list is changed, so notifications are computed
     * against the contents shown before the call; the list object itself is kept and refilled
     * rather than swapped.
     */
    public void replaceItems(List<ListItem> items) {
        DiffUtil.calculateDiff(new ListDiffCallback(items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    // 0 = header, 1 = regular item, 2 = group title
    @Override
    public int getItemViewType(int position) {
        // A null or unknown type counts as a regular row; only the exact strings "_HEADER" and
        // "_GROUP" select the other kinds.
        ListItem item = items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);

        // These tests repeat getItemViewType's, so each cast below matches the holder created for
        // that view type.
        if (item.type != null && item.type.equals("_HEADER")) {
            // Headers have nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupVH = (GroupViewHolder) holder;
            groupVH.title.setText(item.title);
        } else {
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.title.setText(item.title);
            // Theme and tablet checks run on every bind, so a recycled row picks up the current
            // theme.
            if (context.themeManager.isDarkTheme()) {
                vh.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                vh.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            vh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                vh.title.setTypeface(null, Typeface.BOLD);
            }
            // Selected rows show the check mark and a highlighted background; unselected rows hide
            // the badge and restore the normal background, because a recycled holder may still
            // show the last item's state.
            if (item.selected) {
                vh.badge.setBadgeText("√");
                vh.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                vh.badge.hide(false);
                vh.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));                
            }

            List<ImageRequest> requestList = new ArrayList<ImageRequest>();

            // Each URL becomes one request, kept in list order; Fresco later shows the first one
            // that is available.
            if (item.images != null && item.images.size() > 0) {
                for (String thumbUrl : item.images) {
                    // A URL whose request cannot be built is logged and skipped, so one bad entry
                    // does not stop the other thumbnails from loading.
                    try {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(thumbUrl))
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(imageResize)
                                .build();
                        requestList.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            // With no usable request, the controller is cleared, so a recycled row shows the
            // placeholder and not the image of the item it showed before.
            if (requests.length > 0) {
                // The false argument tells Fresco not to check only its cache first. Passing the
                // old controller lets Fresco reuse the existing one for this view, and animated
                // images stay still until they are started.
                DraweeController ctrl = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(vh.thumb.getController())
                        .build();
                vh.thumb.setController(ctrl);
                vh.thumb.setVisibility(View.VISIBLE);
            } else {
                vh.thumb.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // View type 0 is a header, 2 is a group title, and any other value is a regular row,
        // matching getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            vh = new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            View titleTag = view.findViewById(R.id.group_title_tag);
            // The group title tag gets the theme accent colour once, when the row is created, not
            // on each bind.
            titleTag.setBackgroundColor(context.themeManager.getAccentColor());
            vh = new GroupViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutId, parent, false);
            ItemViewHolder itemVH = new ItemViewHolder(view);
            // The theme's badge colours overwrite the resource colours the holder constructor set,
            // so regular rows follow the current theme.
            itemVH.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemVH.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            vh = itemVH;
        }

        return vh;
    }
}

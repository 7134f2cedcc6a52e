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

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.downloads.ModuleSelectorSheet.ListItem;
import app.logging.ErrorLogger;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public int itemLayoutId;
    public List<ListItem> items;
    public f.g.e.d.e imageResize;
    public int titleTextSize;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public SimpleDraweeView thumb;
        public s.a.a.a_2 badge;
        public LinearLayout thumbWrap;
        public RelativeLayout root;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            title = (TextView) itemView.findViewById(R.id.home_item_title);
            thumb = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);            
            // Check-mark badge attached to the thumbnail wrapper
            badge = new s.a.a.e(itemView.getContext())
                    .z(0.0F, true)
                    .h(17.0F, true)
                    .a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .g(false)
                    .f(0.0F, 0.0F, true)
                    .b(thumbWrap);
            badge.c("√");
            badge.a(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.d(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.group_title);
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
        // Thumbnails are requested at 150dp square, converted to pixels for this screen, and every
        // request built in onBindViewHolder shares this one imageResize.
        int thumbSize = DisplayUtils.dpToPx(context, 150.0F);
        this.imageResize = new f.g.e.d.e(thumbSize, thumbSize);
        // Title size in dp; on tablets 13 * 1.2 = 15.6, cast down to 15.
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
     * Matches by equals and notifies only the first equal element, passing the item as payload; a
     * null list, null item or absent item does nothing.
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
     * The callback holds this.items itself, so the diff must be built and dispatched before the
     * list is cleared and refilled. The same list instance is kept, so the list given to the
     * constructor is changed in place.
     */
    public void replaceItems(List<ListItem> items) {
        ListDiffCallback callback = new ListDiffCallback(items, this.items);
        b.x.e.f_2.b(callback).c(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // 0 = header, 1 = regular item, 2 = group title
    @Override
    public int getItemViewType(int position) {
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

        if (item.type != null && item.type.equals("_HEADER")) {
            // Headers have nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupVH = (GroupViewHolder) holder;
            groupVH.title.setText(item.title);
        } else {
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.title.setText(item.title);
            // Holders are recycled, so colour, badge and background are set on every bind, in both
            // branches.
            if (context.themeManager.isDarkTheme()) {
                vh.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                vh.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            vh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                vh.title.setTypeface(null, Typeface.BOLD);
            }
            if (item.selected) {
                vh.badge.c("√");
                vh.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                vh.badge.e(false);
                vh.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));                
            }

            List<f.g.e.q.a_2> requestList = new ArrayList<f.g.e.q.a_2>();

            // A URL whose request throws is logged and skipped, so one bad URL does not stop the
            // rest.
            if (item.thumbnailUrls != null && item.thumbnailUrls.size() > 0) {
                for (String thumbUrl : item.thumbnailUrls) {
                    try {
                        f.g.e.q.a_2 request = ImageRequestBuilder
                                .t(Uri.parse(thumbUrl))
                                .y(false)
                                .E(imageResize)
                                .a();
                        requestList.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            f.g.e.q.a_2[] backupRequests = requestList.toArray(new f.g.e.q.a_2[requestList.size()]);
            // With no usable request, the view keeps whatever controller and visibility it already
            // had.
            if (backupRequests.length > 0) {
                com.facebook.drawee.d.a_2 ctrl = com.facebook.drawee.b.a.c_2.g()
                        .C(backupRequests, false)
                        .y(false)
                        .b(vh.thumb.getController())
                        .build();
                vh.thumb.setController(ctrl);
                vh.thumb.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // View type values must match those returned by getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            vh = new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            View titleTag = view.findViewById(R.id.group_title_tag);
            titleTag.setBackgroundColor(context.themeManager.getAccentColor());
            vh = new GroupViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutId, parent, false);
            ItemViewHolder itemVH = new ItemViewHolder(view);
            // Theme badge colours replace the resource colours set in the ItemViewHolder
            // constructor.
            itemVH.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemVH.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            vh = itemVH;
        }

        return vh;
    }
}

/*
 * Binds each channel item to a row of a reorderable BaseQuickAdapter list: its name in a
 * theme-dependent colour, a thumbnail built from the item's image URLs, and a switch showing
 * whether the channel is a tab. The caller supplies the row layout through layoutResId, and the
 * items list is handed to the base adapter.
 */
package com.appyet.fragment.adapter;

import android.net.Uri;

import com.appyet.context.ApplicationContext;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.DraggableModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import app.downloads.ExploreChannelTabFragment;
import ke.news.kenya.R;

/** Rows of the channel tab editor: icon, name and tab switch; drag handle and more button are the layout's. */
public class ExploreChannelTabAdapter extends BaseQuickAdapter<ExploreChannelTabFragment.ChannelItem, BaseViewHolder> implements DraggableModule {
    private final ApplicationContext appContext;

    public ExploreChannelTabAdapter(ApplicationContext appContext, List<ExploreChannelTabFragment.ChannelItem> items, int layoutResId) {
        super(layoutResId, items);
        this.appContext = appContext;
    }

    @Override
    protected void convert(BaseViewHolder holder, ExploreChannelTabFragment.ChannelItem item) {
        holder.setText(R.id.explore_group_title, item.name);
        // The title colour is chosen from the current theme on every bind, so rebinding picks up a
        // theme change.
        holder.setTextColor(R.id.explore_group_title, appContext.getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.theme_dark_title : R.color.theme_light_title));
        // Fresco uses the first request in list order whose image it can obtain; a null image list
        // leaves the array empty.
        List<ImageRequest> requests = new ArrayList<>();
        if (item.images != null) {
            for (String url : item.images) {
                requests.add(ImageRequest.fromUri(Uri.parse(url)));
            }
        }
        SimpleDraweeView thumb = holder.getView(R.id.explore_group_thumb);
        // Passing the old controller lets Fresco reuse it when a row is recycled. Afterwards the
        // switch is set without firing its change event, so binding a row does not look like a
        // user toggle.
        thumb.setController(Fresco.newDraweeControllerBuilder()
                .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[0]))
                .setOldController(thumb.getController())
                .build());
        ((SwitchButton) holder.getView(R.id.explore_group_switch)).setCheckedImmediatelyNoEvent(item.isTab);
    }
}

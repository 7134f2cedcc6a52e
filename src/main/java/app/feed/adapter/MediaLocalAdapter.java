/*
 * Lists local media files as rows with a name, a duration and a preview image, grouped under
 * header rows. itemType 0 marks a header that shows the item's name, and every other value becomes
 * a media row. A preview is found by trying the file at the item's path, then its thumbnail URL,
 * then a default image for its name, each decoded at 200 by 200 pixels. A successful load records
 * the file URI in the FileUtils cache. The only theme state a holder keeps is the header tag
 * colour; text colours are set at every bind.
 */
package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.TimeFormatter;
import app.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;

public class MediaLocalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final ApplicationContext context;
		public List<MediaStoreItem> items;
		public final int itemLayoutId;
		public final ResizeOptions resizeOptions;

		public MediaLocalAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
				this.context = context;
				this.items = items;
				this.itemLayoutId = itemLayoutId;
				// 200 is used as raw pixels, not converted from dp, so previews decode to the same
				// pixel size on every screen density.
				this.resizeOptions = new ResizeOptions(200, 200);
		}

		/**
		 * Null only when no list is set; an index outside the list still throws.
		 */
		public MediaStoreItem getItem(int pos) {
				if (items == null) {
						return null;
				}
				return items.get(pos);
		}

		@Override
		public int getItemCount() {
				return (items == null ? 0 : items.size());
		}
		
		@Override
		public int getItemViewType(int position) {
				// Passed through unchanged; onCreateViewHolder separates only 0 from everything
				// else.
				return items.get(position).itemType;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
				if (getItemViewType(position) == 0) {
						// Header
						HeaderHolder holder = (HeaderHolder)viewHolder;
						holder.title.setText(items.get(position).name);
				} else {
						MediaItemHolder holder = (MediaItemHolder)viewHolder;

						// Name
						MediaStoreItem item = items.get(position);
						// Both views are made visible again here because a recycled holder may
						// have hidden them.
						if (item != null) {
								holder.name.setText(item.name);
								holder.name.setVisibility(View.VISIBLE);
								holder.duration.setText(TimeFormatter.formatDuration(item.duration));
								holder.duration.setVisibility(View.VISIBLE);
						} else {
								holder.name.setVisibility(View.GONE);
								holder.duration.setVisibility(View.GONE);
						}

						// Color
						if (holder.name != null) {
								if (context.themeManager.isDarkTheme()) { // is dark theme
										holder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
										holder.duration.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
								} else { // is light theme
										holder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
										holder.duration.setTextColor(context.getResources().getColor(R.color.theme_light_title));
								}
						}

						List<ImageRequest> imagesRequests = new ArrayList<ImageRequest>();

						// Using large image
						Uri uri = Uri.fromFile(new File(items.get(position).path));
						imagesRequests.add(ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(resizeOptions).build());

						// Try small image if large not available
						if (!TextUtils.isEmpty(item.thumbnailUrl)) {
								imagesRequests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl)).setResizeOptions(resizeOptions).build());
						}
						// Try default image
						imagesRequests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getDefaultImageUrl(item.name))).setResizeOptions(resizeOptions).build());

						// Build images
						ImageRequest[] imArray = imagesRequests.toArray(new ImageRequest[imagesRequests.size()]);
						DraweeController controller = Fresco
								.newDraweeControllerBuilder()
								.setFirstAvailableImageRequests(imArray, false)
								.setAutoPlayAnimations(false)
								.setOldController(holder.image.getController())
								.setImageOriginListener(new ImageOriginListener() {
												@Override
												public void onImageLoaded(String id, int index, boolean cached, String extras) {
														if (!FileUtils.isCached(uri)) {
																FileUtils.putCacheEntry(FileUtils.getCacheKey(uri.toString()), uri.toString());
														}
												}
										})
								.build();
						holder.image.setController(controller);
				}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				if (viewType == 0) {
						// Header
						View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
						HeaderHolder vh = new HeaderHolder(view);
						// Header tag colour is fixed when the holder is created.
						view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
						return vh;
				} else {
						// No rounding is applied to media row images, so they keep whatever their
						// layout defines.
						View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
						return new MediaItemHolder(view);
				}
		}

		public static class HeaderHolder extends RecyclerView.ViewHolder {
				public TextView title;
        public HeaderHolder(View v) {
            super(v);
            title = v.findViewById(R.id.group_ba_title);
        }
		}

    public static class MediaItemHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public SimpleDraweeView image;
        public TextView duration;

        public MediaItemHolder(View v) {
            super(v);
            name = v.findViewById(R.id.media_file_name);
            image = v.findViewById(R.id.media_file_image);
            duration = v.findViewById(R.id.media_folder_duration);
        }
    }

}

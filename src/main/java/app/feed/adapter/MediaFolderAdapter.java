/*
 * Shows folders of local media as cards with a name, an item count and a cover image, grouped
 * under header rows. Each item's itemType picks the row kind: 0 gives a header titled with the
 * item's name, and any other value gives a folder card. onCreateViewHolder colours the header tag
 * and rounds the card image once per holder, while onBindViewHolder fills text, colours and the
 * image chain on every bind. The cover comes from the first of three sources that loads: the file
 * at the item's path, its thumbnail URL, then a default image. After a load, the file's URI is
 * recorded in the FileUtils cache.
 */
package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.DimensionUtils;
import app.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;

public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final ApplicationContext context;
		/**
		 * Not final and not null-checked in getItemViewType or onBindViewHolder; only getItem and
		 * getItemCount treat null as empty.
		 */
		public List<MediaStoreItem> items;
		public final int itemLayoutId;
		public final ResizeOptions resizeOptions;
		public final Size thumbSize;

		public MediaFolderAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
				this.context = context;
				this.items = items;
				this.itemLayoutId = itemLayoutId;

				// A 200 dp square converted to pixels once; the same pixel value goes into both
				// resizeOptions and thumbSize.
				int size = DimensionUtils.dpToPx(context, 200);
				this.resizeOptions = new ResizeOptions(size, size);
				this.thumbSize = new Size(size, size);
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
				// The item's own itemType is passed straight through, and the other methods only
				// tell 0 apart from any other value.
				return items.get(position).itemType;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
				if (getItemViewType(position) == 0) {
						// Header
						HeaderHolder holder = (HeaderHolder)viewHolder;
						holder.title.setText(items.get(position).name);
				} else {
						MediaStoreItem item = items.get(position);
						FolderItemHolder holder = (FolderItemHolder)viewHolder;

						// Name
						if (item != null) {
								holder.name.setText(item.name);
								holder.name.setVisibility(View.VISIBLE);
								// String.valueOf is needed because setText with a bare int would
								// be read as a string resource id.
								holder.count.setText(String.valueOf(item.count));
								holder.count.setVisibility(View.VISIBLE);
						} else {
								holder.name.setVisibility(View.GONE);
								holder.count.setVisibility(View.GONE);
						}

						// Color
						if (holder.name != null) {
								if (context.themeManager.isDarkTheme()) { // is dark theme
										holder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
										holder.count.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
								} else { // is light theme
										holder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
										holder.count.setTextColor(context.getResources().getColor(R.color.theme_light_title));
								}
						}

						List<ImageRequest> imagesRequests = new ArrayList<ImageRequest>();

						// Using large image
						Uri uri = Uri.fromFile(new File(items.get(position).path));
						imagesRequests.add(ImageRequestBuilder.newBuilderWithSource(uri).build());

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
												// index is not checked, so the file URI is recorded
												// even when a fallback image is the one shown. The
												// entry is written only when FileUtils.isCached
												// reports the URI absent.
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
						// The tag takes the theme's primary colour once, when the header holder is
						// created.
						view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
						return vh;
				} else {
						View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
						FolderItemHolder vh = new FolderItemHolder(view);

            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
						// 10 dp corners; the overlay colour matches the surrounding background so
						// the cut corners blend in.
						roundingParams.setCornersRadius(DimensionUtils.dpToPx(context, 10));
						if (context.themeManager.isDarkTheme()) { // is dark theme
								roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
						} else { // is light theme
								roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));							
						}
						vh.image.getHierarchy().setRoundingParams(roundingParams);

						return vh;

				}
		}

		public static class HeaderHolder extends RecyclerView.ViewHolder {
				public TextView title;
        public HeaderHolder(View v) {
            super(v);
            title = v.findViewById(R.id.group_ba_title);
        }
		}

    public static class FolderItemHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView count;
        public SimpleDraweeView image;

        public FolderItemHolder(View v) {
            super(v);
            name = v.findViewById(R.id.media_file_name);
            count = v.findViewById(R.id.media_folder_count);
            image = v.findViewById(R.id.media_file_image);
        }
    }

}

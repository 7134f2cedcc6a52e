/*
 * Lists local media as image tiles under header rows, adding a duration strip only for items whose
 * mediaType is "Local.Video". itemType 0 gives a header showing the item's name, and any other
 * value gives a tile. A tile's image comes from the first of three sources that loads: the file at
 * the item's path, its thumbnail URL, then a default image. All three are decoded at 200 by 200
 * pixels, and a successful load records the file URI in the FileUtils cache. Each tile gets its
 * name set, but the name view is hidden in every branch.
 */
package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class MediaVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final ApplicationContext context;
		public List<MediaStoreItem> items;
		public final int itemLayoutId;
		public final ResizeOptions resizeOptions;

		public MediaVideoAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
				this.context = context;
				this.items = items;
				this.itemLayoutId = itemLayoutId;
				// Raw pixels, not dp, so tiles decode to the same pixel size on any screen
				// density.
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
				// Passed straight through; 0 means header and any other value a tile.
				return items.get(position).itemType;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
				if (getItemViewType(position) == 0) {
						// Header
						HeaderHolder holder = (HeaderHolder)viewHolder;
						holder.title.setText(items.get(position).name);
				} else {
						VideoItemHolder holder = (VideoItemHolder)viewHolder;

						// Title
						MediaStoreItem item = items.get(position);
						if (item != null) {
								// The name text is kept on the view, but the view is hidden, so a
								// tile shows only its image and any duration strip.
								holder.name.setText(item.name);
								holder.name.setVisibility(View.GONE);
								// Only an exact "Local.Video" match shows a duration. Every other
								// type hides both the text and its container, which a recycled
								// tile would otherwise still show.
								if (item.mediaType.equals("Local.Video")) {
										holder.infoText.setText(TimeFormatter.formatDuration(item.duration));
										holder.infoText.setVisibility(View.VISIBLE);
										holder.infoContainer.setVisibility(View.VISIBLE);
								} else {
										holder.infoText.setVisibility(View.GONE);
										holder.infoContainer.setVisibility(View.GONE);
								}
						} else {
								holder.name.setVisibility(View.GONE);
								holder.infoText.setVisibility(View.GONE);
								holder.infoContainer.setVisibility(View.GONE);
						}

						// Color
						if (holder.name != null) {
								if (context.themeManager.isDarkTheme()) { // is dark theme
										holder.name.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
								} else { // is light theme
										holder.name.setTextColor(context.getResources().getColor(R.color.theme_light_title));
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
						// The header tag takes the theme's primary colour once per holder.
						view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
						return vh;
				} else {
						View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
						return new VideoItemHolder(view);
				}
		}

		public static class HeaderHolder extends RecyclerView.ViewHolder {
				public TextView title;
        public HeaderHolder(View v) {
            super(v);
            title = v.findViewById(R.id.group_ba_title);
        }
		}

    public static class VideoItemHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public SimpleDraweeView image;
        public TextView infoText;
        public LinearLayout infoContainer;

        /**
         * Views are looked up once per holder. infoContainer wraps infoText, so hiding it hides
         * the whole duration strip.
         */
        public VideoItemHolder(View v) {
            super(v);
            name = v.findViewById(R.id.media_file_name);
            image = v.findViewById(R.id.media_file_image);
            infoText = v.findViewById(R.id.media_info_text);
            infoContainer = v.findViewById(R.id.media_info);
        }
    }

}

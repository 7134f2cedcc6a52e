/*
 * Binds a list of home feed entries to a RecyclerView. Each entry becomes either an empty spacer
 * row or a card with a title, an optional status badge and a thumbnail loaded through Fresco. The
 * constructor fixes the thumbnail decode size and the title size once. onCreateViewHolder applies
 * badge colours and corner rounding that stay with a holder for its life, and onBindViewHolder
 * sets the title, badge and image every time a row is shown. getItemViewType and onBindViewHolder
 * both read isDivider, and the bind casts to the card holder when it is false, so an item's flag
 * must not change without a notify call.
 */
package app.feed.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.downloads.HomeData;
import app.util.ErrorLogger;
import app.core.util.DimensionUtils;
import app.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Adapter for the home feed. Items flagged isDivider use view type 0 and get a bare
 * HeaderHolder with nothing bound. Every other item uses view type 1 and gets a content card. The
 * list is kept by reference, so removeItem and updateItems also change the caller's list.
 */
public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public ApplicationContext context;
		/**
		 * Read without a null check by getItem, getItemId, getItemViewType, updateItems and
		 * onBindViewHolder; only getItemCount and removeItem treat null as empty.
		 */
		public List<HomeData.HomeItem> items;
		public int itemLayoutId;
		public ResizeOptions resizeOptions;
		public boolean hasTabBar;
		public int textSize;

		public HomeListAdapter(ApplicationContext context, List<HomeData.HomeItem> items, int itemLayoutId, boolean hasTabBar) {
			this.context = context;
			this.items = items;
			this.itemLayoutId = itemLayoutId;
			this.hasTabBar = hasTabBar;

			// Thumbnails are decoded to a 144 dp square, converted to device pixels here once
			// rather than on every bind.
			int size = DimensionUtils.dpToPx(context, 144);
			this.resizeOptions = new ResizeOptions(size, size);
			this.textSize = 13;
			if (context.getResources().getBoolean(R.bool.is_tablet)) {
					// The cast drops the fraction, so tablets get int(13 * 1.2) = int(15.6) = 15
					// dp, while phones keep 13.
					textSize = (int)(textSize * 1.2f);
			}
		}

		public HomeData.HomeItem getItem(int index) {
				return items.get(index);
		}

		/**
		 * Removes the first element equal to item, since List.indexOf uses equals. It then asks
		 * the RecyclerView to rebind the rows from that index on so their positions are current.
		 * Null input and items not in the list are ignored.
		 */
		public void removeItem(HomeData.HomeItem item) {
				if (items == null || item == null)
						return;

				int index = items.indexOf(item);
				if (index >= 0) {
						items.remove(index);
						notifyItemRemoved(index);
						notifyItemRangeChanged(index, items.size());
				}
		}

		/**
		 * The diff has to be computed before the clear because it reads this.items while it still
		 * holds the old contents. The contents are then replaced in place, so the same list object
		 * stays shared with the caller.
		 */
		public void updateItems(List<HomeData.HomeItem> items) {
				DiffUtil.calculateDiff(new HomeItemDiffCallback(items, this.items)).dispatchUpdatesTo(this);
				this.items.clear();
				this.items.addAll(items);
		}

		@Override
		public int getItemCount() {
				return (items != null ? items.size() : 0);
		}

		@Override
		public long getItemId(int pos) {
				// A divider with no moduleId gets -1 at the first position and -2 at the last; any
				// other entry gets its moduleId, or -3 - pos without one. Example: an id-less
				// entry at position 4 gets -3 - 4 = -7. Id-less positions from 1 on fall at -4 or
				// lower, so they never share -1 or -2. In a one-item list position 0 matches the
				// first test and gets -1.
				if (pos == 0 && items.get(pos).moduleId == null) {
						return -1;
				} else if (pos == items.size() - 1 && items.get(pos).moduleId == null) {
						return -2;
				}
				return items.get(pos).moduleId != null ? items.get(pos).moduleId : -3 - pos; // inner dividers have no id: one per place
		}
		
    @Override
    public int getItemViewType(int position) {
        // The 0 and 1 returned here are the only values onCreateViewHolder distinguishes.
        if (items.get(position).isDivider) {
						return 0;
				}
        return 1;
    }

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0) {
					// The spacer layout depends only on hasTabBar, which is fixed for the
					// adapter's life.
					if (hasTabBar) {
							View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
							return new HeaderHolder(view);
					} else {
							View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer_notabbar, parent, false);
							return new HeaderHolder(view);
					}
			} else {
					View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
					HomeItemHolder vh = new HomeItemHolder(view);
					// Badge colours and the rounding below are read from the theme only when a
					// holder is created, so a recycled holder keeps them after a theme change. The
					// title colour, by contrast, is read on every bind.
					vh.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
					vh.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

					RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
					// Any shape value other than 1 falls to the else branch and gets 10 dp corners
					// instead of a circle.
					if (context.settings.getIconShape() == 1) { // Is Rounded Thumb
							roundingParams.setRoundAsCircle(true);
					} else {
							roundingParams.setCornersRadius(DimensionUtils.dpToPx(context, 10));
					}
					// The overlay colour paints the area outside the rounded shape, so it is set
					// to the colour the card sits on to hide the cut corners.
					if (context.themeManager.isDarkTheme()) { // is dark theme
							roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
					} else { // is light theme
							roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));							
					}
					vh.thumb.getHierarchy().setRoundingParams(roundingParams);

					return vh;
			}
		}
		
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        HomeData.HomeItem item = items.get(position);
        // Divider rows show their spacer layout as inflated; nothing is bound.
        if (item.isDivider) { // Header / Footer
        } else {
            // This cast holds only because a non-divider item always has view type 1, which
            // creates a HomeItemHolder.
            HomeItemHolder holder = (HomeItemHolder)viewHolder;
            holder.title.setText(item.title);
            if (context.themeManager.isDarkTheme()) { // is dark theme
							holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else { // is light theme
							holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

						// Size and typeface are set on each bind because holders are recycled
						// between items.
						holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
						if (context.getResources().getBoolean(R.bool.is_tablet)) {
								holder.title.setTypeface(null, Typeface.BOLD);
						}

						// A recycled holder may still carry an earlier item's badge, so a missing
						// label hides it explicitly.
						if (item.statusLabel == null) {
								holder.badge.hide(false);
						} else {
								holder.badge.setBadgeText(item.statusLabel);
						}

						List<ImageRequest> imagesRequests = new ArrayList<ImageRequest>();
            List<ImageRequest> fileImagesRequests = new ArrayList<ImageRequest>();

            if (!item.isDivider) {
								if (item.images != null && item.images.size() > 0) {
										// Each URL becomes one request, in list order. A URL that
										// throws while parsing or building is logged and skipped,
										// so the rest still load.
										for (String img : item.images) {
												try {
														Uri uri = Uri.parse(img);

														ImageRequest imgRequest = ImageRequestBuilder
																.newBuilderWithSource(uri)
																.setLocalThumbnailPreviewsEnabled(false)
																.setResizeOptions(this.resizeOptions)
																.build();
														imagesRequests.add(imgRequest);
														if (FileUtils.isCached(uri)) {
																fileImagesRequests.add(imgRequest);
														}
												} catch (Exception ex) {
														ErrorLogger.log(ex);
												}
										}
								}
            }

						ImageRequest[] imArray = imagesRequests.toArray(new ImageRequest[imagesRequests.size()]);

						// Fresco shows the first request in array order that yields an image, and
						// false skips a cache-only pass before fetching. setOldController lets the
						// recycled view reuse its controller. With no usable URL, the thumbnail is
						// removed from layout instead of showing a stale image.
						if (imArray.length > 0) {
								DraweeController controller = Fresco
										.newDraweeControllerBuilder()
										.setFirstAvailableImageRequests(imArray, false)
										.setAutoPlayAnimations(false)
										.setOldController(holder.thumb.getController())
										.build();

								holder.thumb.setController(controller);
								holder.thumb.setVisibility(View.VISIBLE);
						} else {
								holder.thumb.setVisibility(View.GONE);
						}

				}
    }

		public static class HeaderHolder extends RecyclerView.ViewHolder {
			  public HeaderHolder(View v) {
            super(v);
        }
    }

		/**
		 * Looks up the card views once per holder. The badge is a QBadgeView bound to thumbWrap,
		 * so it is anchored to the thumbnail area, with no shadow and zero offset.
		 */
		public static class HomeItemHolder extends RecyclerView.ViewHolder {
				public MaterialCardView card;
				public TextView title;
        public TextView subtitle;
				public SimpleDraweeView thumb;
				public LinearLayout thumbWrap;
				public Badge badge;

        public HomeItemHolder(View v) {
            super(v);
						card = v.findViewById(R.id.card_view);
            title = v.findViewById(R.id.home_item_title);
            subtitle = v.findViewById(R.id.home_item_subtitle);
            thumb = v.findViewById(R.id.home_item_thumb);
            thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);
            badge = new QBadgeView(v.getContext()).setShowShadow(false).setGravityOffset(0, 0, true).bindTarget(thumbWrap);
        }
    }

}

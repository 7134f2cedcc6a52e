/*
 * Shows channel items in a RecyclerView as four kinds of rows: a header, group titles, a search
 * box, and channel rows with a title, a status badge and a thumbnail. getItemViewType turns each
 * ChannelItem's type string into a view type number. onCreateViewHolder inflates the layout for
 * that number. onBindViewHolder casts the holder by the same strings and fills it. The adapter
 * keeps the caller's list object and changes it in place in setItems, while refreshItem rebinds a
 * single row. Theme colors, tablet sizing and the image resize limit come from the
 * ApplicationContext.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.util.ErrorLogger;
import app.downloads.ExploreChannelSheet;
import app.core.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The list passed to the constructor is kept as is, not copied. setItems clears and refills
	 * this same object, so whoever passed it in sees every change.
	 */
	public List<ExploreChannelSheet.ChannelItem> items;
	public ApplicationContext context;
	/**
	 * Layout inflated only for ordinary channel rows (view type 1); header, group and search rows
	 * use fixed layouts.
	 */
	public int layoutResId;
	public ExploreChannelSheet section;

	/**
	 * Decode size for every thumbnail request: a 150 dp square converted to pixels once in the
	 * constructor.
	 */
	public ResizeOptions imageSize;
	/**
	 * Title size in dip, applied on each bind of a channel row.
	 */
	public int textSize;

	public ExploreListAdapter(ApplicationContext context, ExploreChannelSheet section, List<ExploreChannelSheet.ChannelItem> items, int layoutResId) {
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResId;
		this.section = section;
		int imageDim = DimensionUtils.dpToPx(context, 150F);

		this.imageSize = new ResizeOptions(imageDim, imageDim);
		// On a tablet the size becomes 13 * 1.2 = 15.6, which the int cast truncates to 15.
		this.textSize = 13;
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			this.textSize = (int) (this.textSize * 1.2f);
		}
	}

	public ExploreChannelSheet.ChannelItem getItem(int position) {
		return items.get(position);
	}

	public List<ExploreChannelSheet.ChannelItem> getItems() {
		return this.items;
	}

	/**
	 * indexOf finds the row by equals. A null item, a null list or an item not in the list does
	 * nothing. The item is passed as payload, but the two-argument onBindViewHolder rebinds the
	 * whole row.
	 */
	public void refreshItem(ExploreChannelSheet.ChannelItem item) {
		if (this.items != null && item != null) {
			int pos = this.items.indexOf(item);
			if (pos >= 0) {
				this.notifyItemChanged(pos, item);
			}
		}
	}

	public void setItems(List<ExploreChannelSheet.ChannelItem> items) {
		// Dispatch the list differences to this adapter before replacing the contents
		DiffUtil.calculateDiff(new ExploreDiffTask(items, this.items)).dispatchUpdatesTo(this);

		// The new contents are copied into the existing list object, not assigned, so the
		// reference held since the constructor stays the one the adapter reads.
		this.items.clear();
		this.items.addAll(items);
	}

	/**
	 * A null list reports zero rows, so RecyclerView never calls the position-based methods that
	 * index into it.
	 */
	public int getItemCount() {
		if (this.items != null) {
			return this.items.size();
		}
		return 0;
	}

	/**
	 * Maps _HEADER to 0, _GROUP to 2 and _SEARCH to 3. Any other value, including a null type,
	 * becomes 1, an ordinary channel row. onCreateViewHolder and onBindViewHolder rely on these
	 * same numbers and strings, so all three must change together or a cast fails.
	 */
	public int getItemViewType(int position) {
		ExploreChannelSheet.ChannelItem item = this.items.get(position);
		if (item.type != null && item.type.equals("_HEADER")) {
			return 0;
		} else if (item.type != null && item.type.equals("_GROUP")) {
			return 2;
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			return 3;
		} else {
			return 1;
		}
	}

	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		final ExploreChannelSheet.ChannelItem item = this.items.get(position);

		// Header rows carry no item data, so nothing is bound.
		if (item.type != null && item.type.equals("_HEADER")) {

		} else if (item.type != null && item.type.equals("_GROUP")) {
			GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
			groupViewHolder.titleView.setText(item.name);

		} else if (item.type != null && item.type.equals("_SEARCH")) {
			final SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
			// The clear icon goes on the side where text ends: left for right-to-left layouts,
			// right otherwise.
			if (context.isRtl()) {
				searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
			} else {
				searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}
			// A TextView keeps a single editor action listener, so each bind replaces the one set
			// earlier on this recycled view.
			searchViewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the keyboard's search action is consumed, by hiding the keyboard. Every
					// other action returns false and keeps its default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager imm = (InputMethodManager) ExploreListAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchViewHolder.searchEdit.getWindowToken(), 0);
						handled = true;
					}
					return handled;
				}
			});
			searchViewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
				}
			});
		} else {
			final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
			itemViewHolder.titleView.setText(item.name);
			// The dark or light setting is read from the theme manager on every bind, so rows
			// rebound after a theme change pick up the new colors.
			if (this.context.themeManager.isDarkTheme()) {
				itemViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
			} else {
				itemViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
			}
			itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
			if (context.getResources().getBoolean(R.bool.is_tablet)) {
				itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
			}

			// A null statusLabel hides the badge. The branch below then sets the badge text again
			// for both states.
			if (item.statusLabel == null) {
				itemViewHolder.badge.hide(false);
			} else {
				itemViewHolder.badge.setBadgeText(item.statusLabel);
			}

			// Selected rows get a check mark in the badge and the selected background. Other rows
			// get the status label and the normal background. Both branches set the background, so
			// a recycled view never keeps the previous row's color.
			if (item.selected) {
				itemViewHolder.badge.setBadgeText("√");
				itemViewHolder.rootView.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background_selected));
			} else {
				itemViewHolder.badge.setBadgeText(item.statusLabel);
				itemViewHolder.rootView.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background));
			}

			ImageRequest[] requests;
			final List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
			// Thumbnails come from item.images. A URL that throws while building its request is
			// logged and skipped.
			if (item.images != null && item.images.size() > 0) {
				for (String imageUrl : item.images) {
					try {
						ImageRequest imageRequest = ImageRequestBuilder
								.newBuilderWithSource(Uri.parse(imageUrl))
								.setLocalThumbnailPreviewsEnabled(false)
								.setResizeOptions(imageSize)
								.build();
						imageRequests.add(imageRequest);
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			}
			// An empty array here means no URL produced a request, whether the list was null,
			// empty, or every URL failed.
			requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);

			// When no request was built, the controller is cleared, so a recycled row shows the
			// placeholder and not the image of the item it showed before.
			if (requests.length > 0) {
				// The requests are tried in order and the first image available is shown; the
				// false flag skips a cache-only pass first. Animations do not start by themselves,
				// and passing the old controller lets Fresco reuse it for this view.
				DraweeController controller = Fresco.newDraweeControllerBuilder()
						.setFirstAvailableImageRequests(requests, false)
						.setAutoPlayAnimations(false)
						.setOldController(itemViewHolder.thumbView.getController())
						.build();
				itemViewHolder.thumbView.setController(controller);
				itemViewHolder.thumbView.setVisibility(View.VISIBLE);
			} else {
				itemViewHolder.thumbView.setController(null);
			}

		}
	}

	/**
	 * View type numbers come from getItemViewType: 0 header, 2 group, 3 search, anything else a
	 * channel row.
	 */
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		if (viewType == 0) {
			// Header

			// Create a new view.
			View headerFooterView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_header_footer, viewGroup, false);
			return new HeaderViewHolder(headerFooterView);

		} else if (viewType == 2) {
			// Group
			View groupView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_group, viewGroup, false);
			View titleTag = groupView.findViewById(R.id.group_title_tag);
			// The group title tag is tinted with the accent color once, when the view is created,
			// not on each bind.
			titleTag.setBackgroundColor(context.themeManager.getAccentColor());
			return new ExploreListAdapter.GroupViewHolder(groupView);
		} else if (viewType == 3) {
			// Search
			View searchView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_search, viewGroup, false);
			return new ExploreListAdapter.SearchViewHolder(searchView);
		} else {
			// Create a new view.
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutResId, viewGroup, false);

			final ItemViewHolder holder = new ItemViewHolder(v);

			// These theme colors replace the resource colors set in the ItemViewHolder
			// constructor, so the theme manager's badge colors are the ones shown.
			holder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
			holder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());

			return holder;
		}
	}

	/**
	 * Holds the views of one channel row, looked up once by id. It also creates a badge attached
	 * to the thumbnail wrapper.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public MaterialCardView cardView;
		public RelativeLayout rootView;
		public TextView subtitleView;
		public TextView titleView;
		public SimpleDraweeView thumbView;
		public LinearLayout thumbWrap;
		public Badge badge;

		public ItemViewHolder(View v) {
			super(v);
			this.cardView = v.findViewById(R.id.card_view);
			this.rootView = v.findViewById(R.id.home_item_root);
			this.titleView = v.findViewById(R.id.home_item_title);
			this.subtitleView = v.findViewById(R.id.home_item_subtitle);
			this.thumbView = v.findViewById(R.id.home_item_thumb);
			this.thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);

			// The badge has zero padding, text of 17 dp, no shadow and zero gravity offset; the
			// true flags make the values dp. It is bound to thumbWrap, so it sits over the
			// thumbnail area.
			this.badge = new QBadgeView(v.getContext()).setBadgePadding(0F, true).setBadgeTextSize(17F, true)
					.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color)).setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color)).setShowShadow(false).setGravityOffset(0F, 0F, true).bindTarget(thumbWrap);
			this.badge.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
			this.badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
		}
	}

	/**
	 * Header rows have nothing to bind, so the holder only wraps the inflated view.
	 */
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View v) {
			super(v);
		}
	}

	public static class GroupViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;

		public GroupViewHolder(View v) {
			super(v);
			this.titleView = v.findViewById(R.id.group_title);
		}
	}

	public static class SearchViewHolder extends RecyclerView.ViewHolder {
		public ClearableEditText searchEdit;

		public SearchViewHolder(View v) {
			super(v);
			this.searchEdit = v.findViewById(R.id.search_edittext);
		}
	}
}

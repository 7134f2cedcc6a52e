/*
 * Shows explore items in a RecyclerView as a header, group titles, a search box and item rows with
 * title, subtitle, status badge and thumbnail. getItemViewType turns each ExploreItem's type
 * string into a view type number. onCreateViewHolder inflates the layout for that number.
 * onBindViewHolder casts the holder by the same strings and fills it. The search box reports
 * submitted text and clearing back to the owning ExploreFragment through search. Dark or light
 * colors come from a flag fixed in the constructor. The tab bar flag picks the header layout.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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
import app.downloads.ExploreFragment;
import app.core.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class HomeListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The list passed to the constructor is kept, not copied. setItems clears and refills this
	 * same object in place.
	 */
	public List<ExploreFragment.ExploreItem> items = null;
	public ApplicationContext context;
	public int layoutResId;
	/**
	 * Fragment that receives search requests from the search row.
	 */
	public ExploreFragment section;
	/**
	 * Read in onCreateViewHolder to choose between the header layout with a tab bar and the one
	 * without.
	 */
	public boolean showTabBar;

	/**
	 * Decode size for each thumbnail: a 150 dp square converted to pixels once.
	 */
	public ResizeOptions imageSize;
	public int textSize;
	/**
	 * Fixed for the adapter's lifetime. Switching theme needs a new adapter, since no method here
	 * changes it.
	 */
	public boolean darkTheme;

	public HomeListAdapter3(ApplicationContext context, ExploreFragment section, List<ExploreFragment.ExploreItem> items, int layoutResId, boolean showTabBar, boolean darkTheme) {
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResId;
		this.darkTheme = darkTheme;
		this.section = section;
		this.showTabBar = showTabBar;
		int imageDim = DimensionUtils.dpToPx(context, 150F);

		this.imageSize = new ResizeOptions(imageDim, imageDim);
		// Tablets get 13 * 1.2 = 15.6, which the int cast truncates to 15 dip.
		this.textSize = 13;
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			this.textSize = (int) (this.textSize * 1.2f);
		}
	}

	public ExploreFragment.ExploreItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Row lookup uses equals. A null item, a null list or an absent item changes nothing. The
	 * payload still leads to a full rebind, because only the two-argument onBindViewHolder is
	 * overridden.
	 */
	public void refreshItem(ExploreFragment.ExploreItem item) {
		if (this.items != null && item != null) {
			int pos = this.items.indexOf(item);
			if (pos >= 0) {
				this.notifyItemChanged(pos, item);
			}
		}
	}

	public void setItems(List<ExploreFragment.ExploreItem> items) {

		// Dispatch the list differences to this adapter before replacing the contents
		DiffUtil.calculateDiff(new HomeDiffTask(items, this.items)).dispatchUpdatesTo(this);

		// Refills the existing list object so that the reference shared with the caller stays the
		// adapter's data.
		this.items.clear();
		this.items.addAll(items);

	}

	/**
	 * With a null list the adapter shows no rows, so the position-based methods are never reached.
	 */
	public int getItemCount() {
		if (this.items != null) {
			return this.items.size();
		}
		return 0;
	}

	/**
	 * _HEADER gives 0, _GROUP 2, _SEARCH 3. Any other type, null included, gives 1. These numbers
	 * must match onCreateViewHolder, and the strings must match onBindViewHolder, or the holder
	 * casts fail.
	 */
	public int getItemViewType(int position) {
		ExploreFragment.ExploreItem item = this.items.get(position);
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
		final ExploreFragment.ExploreItem item = this.items.get(position);

		// Header rows have no item data to bind.
		if (item.type != null && item.type.equals("_HEADER")) {

		} else if (item.type != null && item.type.equals("_GROUP")) {
			GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
			groupViewHolder.titleView.setText(item.title);
			// Group titles follow the same dark or light title colors as item rows.
			if (darkTheme) {
				groupViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
			} else {
				groupViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));

			}
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			final SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
			// The clear icon is placed on the left in right-to-left layouts, on the right
			// otherwise.
			if (context.isRtl()) {
				searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
			} else {
				searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}
			searchViewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						// The search text is trimmed before it is passed on, so "  news " searches
						// for "news". Keyboard search is the only action consumed; any other
						// action returns false.
						section.search(v.getText().toString().trim());
						InputMethodManager imm = (InputMethodManager) HomeListAdapter3.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchViewHolder.searchEdit.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});
			searchViewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
					// Clearing the field sends null, which the fragment receives as the signal
					// that there is no search term.
					section.search(null);
				}
			});
			// Typed search text uses the title color of the current theme flag.
			if (darkTheme) {
				searchViewHolder.searchEdit.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
			} else {
				searchViewHolder.searchEdit.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));

			}
		} else {
			final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
			itemViewHolder.titleView.setText(item.title);
			if (darkTheme) {
				itemViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
				// Subtitles use the footer color of the same theme as the title.
				itemViewHolder.subtitleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
			} else {
				itemViewHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
				itemViewHolder.subtitleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_footer));
			}
			itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
			if (context.getResources().getBoolean(R.bool.is_tablet)) {
				itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
			}
			// Null and empty subtitles both collapse the view. Visibility is set in both branches,
			// so a recycled row never keeps the previous item's state.
			if (TextUtils.isEmpty(item.subtitle)) {
				itemViewHolder.subtitleView.setVisibility(View.GONE);
			} else {
				itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
				itemViewHolder.subtitleView.setText(item.subtitle);
			}
			// A null statusLabel hides the badge. The added check below sets the badge text again
			// in both of its branches.
			if (item.statusLabel == null) {
				itemViewHolder.badge.hide(false);
			} else {
				itemViewHolder.badge.setBadgeText(item.statusLabel);
			}

			// Added items show a check mark and the selected background. Others show the status
			// label and the normal background, and every row has its background reset.
			if (item.added) {
				itemViewHolder.badge.setBadgeText("√");
				itemViewHolder.rootView.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background_selected));
			} else {
				itemViewHolder.badge.setBadgeText(item.statusLabel);
				itemViewHolder.rootView.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background));
			}

			ImageRequest[] requests;
			final List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
			// Each URL becomes a resized request. A URL that throws while its request is built is
			// logged and left out, so the others still load.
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
			// Zero length means no usable URL: the list was null or empty, or every URL failed.
			requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);

			// A controller is set and the thumbnail shown only when at least one request was
			// built. Otherwise the controller is cleared, so a recycled row shows the placeholder.
			if (requests.length > 0) {
				// Requests are tried in order and the first available image is shown, with no
				// cache-only pass first and no animation autoplay. The old controller is handed
				// over so Fresco can reuse it.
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
	 * Type numbers match getItemViewType: 0 header, 2 group, 3 search, others a standard item row
	 * from layoutResId.
	 */
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {

		if (viewType == 0) {
			// Header

			// Create a new view.
		    int resId = showTabBar ? R.layout.home_list_header_footer: R.layout.home_list_header_footer_notabbar;
			View headerFooterView = LayoutInflater.from(viewGroup.getContext()).inflate(resId, viewGroup, false);
			return new HeaderViewHolder(headerFooterView);

		} else if (viewType == 2) {
			// Group
			View groupView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_group, viewGroup, false);
			View titleTag = groupView.findViewById(R.id.group_title_tag);
			// The group tag takes the accent color at creation, so it is set once per view, not
			// per bind.
			titleTag.setBackgroundColor(context.themeManager.getAccentColor());
			return new HomeListAdapter3.GroupViewHolder(groupView);
		} else if (viewType == 3) {
			// Search
			View searchView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_search, viewGroup, false);
			return new HomeListAdapter3.SearchViewHolder(searchView);
		} else {
			// Create a new view.
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutResId, viewGroup, false);

			final ItemViewHolder holder = new ItemViewHolder(v);

			// Theme badge colors set here override the resource colors the holder constructor
			// applied.
			holder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
			holder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());

			return holder;
		}
	}

	/**
	 * Looks up the row's views once and attaches a badge to the thumbnail wrapper for status or
	 * check-mark text.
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

			// The badge has no padding, 17 dp text, no shadow and zero offset, and sits over
			// thumbWrap.
			this.badge = new QBadgeView(v.getContext()).setBadgePadding(0F, true).setBadgeTextSize(17F, true)
					.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color)).setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color)).setShowShadow(false).setGravityOffset(0F, 0F, true).bindTarget(thumbWrap);

		}
	}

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

	/**
	 * Wraps the search field, whose listeners are reassigned each time the row is bound.
	 */
	public static class SearchViewHolder extends RecyclerView.ViewHolder {
		public ClearableEditText searchEdit;
		public SearchViewHolder(View v) {
			super(v);
			this.searchEdit = v.findViewById(R.id.search_edittext);
		}
	}
}

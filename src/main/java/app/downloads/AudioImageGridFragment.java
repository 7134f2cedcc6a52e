/*
 * Lists the audio files of one MediaStore bucket in a grid and opens or plays the tapped entry.
 * onCreate takes the application context, the host activity and the bucket item from the
 * arguments. onActivityCreated reads the module id, styles the views and starts
 * AudioImageLoadTask. That task fetches the module and queries the bucket off the UI thread, then
 * on the UI thread builds the grid through setupRecyclerView, switches between list and empty
 * view, and sets the toolbar title. The module field the task writes is later read by
 * setupRecyclerView, openItem and showTitle, so those depend on the load having run.
 */
package app.downloads;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.ImageViewerActivity;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.view.GridEqualSpacingDecoration;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;

import app.feed.adapter.MediaLocalAdapter;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;

public class AudioImageGridFragment extends Fragment implements ObservableScrollViewCallbacks{

	public ApplicationContext context;
	public MainActivity activity;
	public MediaPlayback.MediaSource mediaSource;
	public ObservableRecyclerView recyclerView;
	public GridLayoutManager layoutManager;
	public TextView emptyView;
	public MediaLocalAdapter adapter;
	public int spanCount = 0;
	public int orientation;
	public Module module;
	public long moduleId;
	public MediaStoreItem item;

	/**
	 * Collects the bucket's rows into items in doInBackground and hands them to the grid in
	 * onPostExecute; items is filled nowhere else.
	 */
	public class AudioImageLoadTask extends BackgroundTask<Void, Void, Void> {
		public List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();
		public Cursor cursor;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// The empty message stays hidden until onPostExecute decides from the item count
			// whether to show it.
			emptyView.setVisibility(View.GONE);
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The module is looked up off the UI thread, and its type both tags each item and
				// later picks the column count; if the lookup returns null, getType() throws and
				// the catch leaves items empty.
				module = context.dataManager.getModule(moduleId);

				// Columns are read back by index in the loop, so their order matters: 1 is the
				// bucket id, 2 the file path, 3 the title, 4 the duration and 5 the album id.
				String[] thumbColumns = { MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, MediaStore.Audio.Media.BUCKET_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID };
				// Only rows whose bucket id equals the opened item's bucketId come back, newest
				// first by date added; the id goes in as a selection argument rather than being
				// spliced into the SQL.
				cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Audio.Media.BUCKET_ID + " = ?", new String[] { String.valueOf(item.bucketId) }, MediaStore.Audio.Media.DATE_ADDED + " DESC");
				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
				while (cursor.moveToNext()) {
					MediaStoreItem mediaStoreItem = new MediaStoreItem();
					mediaStoreItem.bucketId = cursor.getString(1);
					mediaStoreItem.name = cursor.getString(3);
					mediaStoreItem.path = cursor.getString(2);
					mediaStoreItem.duration = cursor.getInt(4);
					// The thumbnail is the album-art content URI with the row's album id appended,
					// so album id 42 gives ".../albumart/42".
					mediaStoreItem.thumbnailUrl = ContentUris.withAppendedId(sArtworkUri, cursor.getLong(5)).toString();
					// itemType 1 gives each loaded item a single cell in the span lookup; only
					// itemType 0 would take a full row.
					mediaStoreItem.itemType = 1;
					mediaStoreItem.mediaType = module.getType();
					items.add(mediaStoreItem);
				}

			} catch (Exception ex) {
				// Any failure, a null cursor included, is logged and leaves items holding whatever
				// rows were added before it, so the grid shows that partial list or the empty
				// view.
				ErrorLogger.log(ex);
			} finally {
				// The cursor is closed on every path, whether the loop finished or threw.
				if (cursor != null) {
					cursor.close();
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// If the fragment was detached while loading, the result is dropped without
				// touching any view.
				if (!isAdded()) {
					return;
				}

				// populate adapter if not populated
				if (adapter == null || recyclerView.getAdapter() == null) {
					// setupRecyclerView builds the adapter and layout but does not attach the
					// adapter; that happens below, and only when there is something to show.
					setupRecyclerView(items);
				}

				// A bucket with zero audio rows ends here: the list is hidden and the empty view
				// shown instead.
				if (adapter.getItemCount() == 0) {
					recyclerView.setVisibility(View.GONE);
				} else {
					if (recyclerView.getAdapter() == null)
						recyclerView.setAdapter(adapter);
					recyclerView.setVisibility(View.VISIBLE);
				}

				emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

				// The title needs module, which doInBackground set, so it is built only after the
				// load.
				showTitle();

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	private void onItemClick(RecyclerView recyclerView, int position, View v) {
		openItem(position);
	}

	private boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
		handleLongPress(position);
		return true;
	}

	public AudioImageGridFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both casts assume the application is an ApplicationContext and the host is a
		// MainActivity; any other host throws ClassCastException here.
		context = (ApplicationContext) getActivity().getApplicationContext();
		activity = (MainActivity) getActivity();

		mediaSource = context.mediaController.getMediaSource();

		// The bucket comes from the "MediaStoreItem" argument; its bucketId drives the query and
		// its name the title.
		item = getArguments().getParcelable("MediaStoreItem");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recycler_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// moduleId has to be read before the task starts, since doInBackground looks the
			// module up by it.
			moduleId = getArguments().getLong("ModuleId");

			// get controls

			View rootView = getView();
			if (context.themeManager.isDarkTheme()) {
				rootView.findViewById(R.id.recycler_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
			} else {
				rootView.findViewById(R.id.recycler_layout).setBackgroundColor(getResources().getColor(R.color.main_background_light));
			}

			activity.prepareToolbar();

			recyclerView = rootView.findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			recyclerView.setScrollViewCallbacks(this);

			recyclerView.setVerticalFadingEdgeEnabled(false);

			emptyView = rootView.findViewById(R.id.empty);
			if (context.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
			}

			// Loading starts only once emptyView and recyclerView are found, because onPreExecute
			// and onPostExecute use both.
			new AudioImageLoadTask().execute();

			orientation = getActivity().getResources().getConfiguration().orientation;

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the toolbar and media controller, scrolling down shows both; the
		// visibility checks make repeated gestures in one direction do nothing.
		if (scrollState == ScrollState.UP) {
			if (activity.isToolbarVisible()) {
				activity.hideToolbar(null);
				context.mediaController.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!activity.isToolbarVisible()) {
				activity.showToolbar(null);
				context.mediaController.show();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public final void setupRecyclerView(final List<MediaStoreItem> items) {
		adapter = new MediaLocalAdapter(context, items, R.layout.media_local_audio);
		int numOfColumn = 3;
		// Audio modules get a one-column list; any other type gets three columns.
		if (module.getType().equals("Local.Audio")) {
			numOfColumn = 1;
		}
		final int fullSpan = numOfColumn;
		layoutManager = new GridLayoutManager(context, numOfColumn);
		recyclerView.setLayoutManager(layoutManager);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The lookup indexes the same list the adapter holds; with three columns and every
				// loaded item at itemType 1, items fill three per row.
				if (items != null && items.get(position).itemType == 0) {
					return fullSpan;
				} else {
					return 1;
				}
			}
		});

		// With a tab bar the paddings are 106 dp on top and 98 dp at the bottom, without one 56 dp
		// and 48 dp, converted to pixels; cells sit 4 dp apart.
		int tabBarSize = activity.hasTabBar() ? 50 : 0;

		int topPadding = DimensionUtils.dpToPx(context, tabBarSize + 56);
		int bottomPadding = DimensionUtils.dpToPx(context, tabBarSize + 48);

		recyclerView.addItemDecoration(
				new GridEqualSpacingDecoration(DimensionUtils.dpToPx(context, 4.0F), topPadding, bottomPadding));

		RecyclerItemEvents.addTo(recyclerView).setOnItemClickListener(this::onItemClick);
		RecyclerItemEvents.addTo(recyclerView).setOnItemLongClickListener(this::onItemLongClick);
	}

	public final void openItem(int position) {
		// For image modules the viewer gets every path in adapter order plus the tapped position,
		// so it can page through the whole bucket; other types go one item at a time to the media
		// controller.
		if (module.getType().equals("Local.Image")) {

			ArrayList<String> images = new ArrayList<String>();
			for (int i = 0; i < adapter.getItemCount(); i++) {
				images.add(adapter.getItem(i).path);
			}

			Intent mIntent = new Intent(context, ImageViewerActivity.class);
			mIntent.putExtra("SHARE_TITLE", "");
			mIntent.putExtra("SHARE_URL", "");
			mIntent.putExtra("SHOW_GALLERY_BUTTON", true);
			mIntent.putExtra("SELECTED_POSITION", position);
			mIntent.putExtra("SHOW_DOWNLOAD", false);
			mIntent.putStringArrayListExtra("IMAGE_LINKS", images);
			startActivityForResult(mIntent, 10013);

		} else {
			//play local media

			context.mediaController.playLocalMedia(adapter.getItem(position));
		}
	}

	public final void handleLongPress(int position) {

	}

	public void showTitle() {
		try {
			if (module != null) {
				// The title reads as the formatted module name, " - ", then the bucket item's
				// name.
				String title = MediaTitleFormatter.format(context, module.getName()) + " - " + item.name;
				activity.setToolbarTitle(title);
			}
		} catch (Exception ex) {
			// Exceptions without a message are dropped; only those carrying one are logged.
			if (ex.getMessage() != null) {
				ErrorLogger.log(ex);
			}
		}
	}
}

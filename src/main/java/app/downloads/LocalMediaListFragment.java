/*
 * Lists the device's media folders for one module by grouping MediaStore files by bucket, one
 * entry per folder, in a card grid or a list. Each resume checks read-storage permission and
 * starts LoadMediaTask. The task queries in the background, then on the main thread swaps the
 * folder list into the adapter, building the layout manager and adapter through updateLayout and
 * setupGrid when they are missing. Taps go through selectItem to the parent container acting as
 * ItemSelectionListener. Scroll position is kept in listState on pause, save and rotation, and is
 * reapplied whenever setupGrid builds a new layout manager.
 */
package app.downloads;

import android.Manifest;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.appyet.view.GridEqualSpacingDecoration;
import com.appyet.view.ListSpacingDecoration;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;

import app.feed.adapter.MediaFolderAdapter;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ke.news.kenya.R;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LocalMediaListFragment extends Fragment implements ObservableScrollViewCallbacks {

	public static interface ItemSelectionListener {
		public void onMediaItemSelected(MediaStoreItem item);
	}

	/**
	 * Set only when the parent is a LocalMediaContainerFragment; while it is null, taps do
	 * nothing.
	 */
	public ItemSelectionListener listener;

	public ApplicationContext appContext;
	public MainActivity mainActivity;
	/**
	 * Replaced as a whole by each load and also read by the span lookup, so it has to match the
	 * list the adapter shows.
	 */
	public List<MediaStoreItem> mediaItems;
	/**
	 * Last captured scroll state of the layout manager, applied in setupGrid whenever a new
	 * manager is created.
	 */
	public Parcelable listState;
	public long moduleId;
	public Module module;
	public ObservableRecyclerView recyclerView;
	public MediaFolderAdapter adapter;
	public TextView emptyView;
	public int orientation;
	/**
	 * Added twice to the width thresholds in setupGrid; at 0 the two-column threshold is 660 dp.
	 */
	public int basePadding = 0;
	public GridLayoutManager layoutManager;
	/**
	 * Starts at -1 and is set in onCreate, so only an actual change of orientation triggers a
	 * rebuild.
	 */
	public int lastOrientation = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			moduleId = getArguments().getLong("ModuleId");
			View view = getView();
			if (appContext.themeManager.isDarkTheme()) {
				view.findViewById(R.id.recycler_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
			} else {
				view.findViewById(R.id.recycler_layout).setBackgroundColor(getResources().getColor(R.color.main_background_light));
			}
			
			// recycler list
			recyclerView = view.findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			
			// empty view
			emptyView = view.findViewById(R.id.empty);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
			}
			emptyView.setVisibility(View.GONE);

			orientation = getActivity().getResources().getConfiguration().orientation;

			if (getParentFragment() != null && (getParentFragment() instanceof LocalMediaContainerFragment)) {
				listener = (LocalMediaContainerFragment) getParentFragment();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Saves the scroll position, then clears the layout manager so that setupGrid, reached
		// through updateLayout, builds a new one with columns for the new width.
		if (newConfig.orientation != lastOrientation) {
			lastOrientation = newConfig.orientation;
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            this.recyclerView.setLayoutManager(null);
			updateLayout(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();
		lastOrientation = getActivity().getResources().getConfiguration().orientation;
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recycler_list, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_layout) {
			toggleLayout();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (layoutManager != null)
			listState = layoutManager.onSaveInstanceState();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_layout);
		// The layout switch is hidden when the metadata setting forbids changing layouts;
		// otherwise it stays as inflated.
		if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
			menuItem.setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mainActivity.isPanelOpen()) {
			mainActivity.closePanel(null, false);
		}
		// Runs on every resume, so coming back to this screen reloads the folders whenever
		// permission is held.
		checkPermRefresh();
		if (!appContext.isReady) {
			mainActivity.showStartupMessage();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("LIST_STATE_KEY", listState);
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
		// The toolbar is only hidden or shown when its state actually changes, so mediaController
		// gets one call per change.
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarVisible()) {
				mainActivity.hideToolbar(null);
				appContext.mediaController.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarVisible()) {
				mainActivity.showToolbar(null);
				appContext.mediaController.show();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
		}
	}

	/**
	 * Picks a column count from the screen width in dp and, only if no layout manager is attached,
	 * builds one with its span rule and spacing. For example, 720 px at density 2.0 is 360 dp,
	 * below 660, so columns is 1 and the grid gets 2 spans in layout mode 1 (cards) or 3 spans
	 * otherwise.
	 */
	public final void setupGrid() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;
		int columns = 1;

        FragmentActivity  parentActivity = getActivity();
        if (parentActivity != null) {
            // With basePadding at 0, any width of at least 660 dp gives 2 columns.
            columns = dpWidth >= 640 + basePadding * 2 + 20 ? 2 : 1;
            columns = dpWidth >= 960 + basePadding * 2 + 20 ? 2 : columns;
        }
		if (recyclerView.getLayoutManager() == null) {
			layoutManager = new GridLayoutManager(appContext, appContext.settings.getLayoutMode() == 1 ? columns * 2 : columns * 3);
			recyclerView.setLayoutManager(layoutManager);
			final int spans = columns;
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {

					// items of type 0 take the whole row
					if (mediaItems != null && mediaItems.get(position).itemType == 0) {
						return appContext.settings.getLayoutMode() == 1 ? spans * 2 : spans * 3;
					}

					// LoadMediaTask marks every folder entry as type 1, so each takes one span and
					// a row holds as many folders as there are spans.
					return 1;
				}
			});

			// A tab bar adds 50 dp to both paddings, giving 106 dp at the top and 98 dp at the
			// bottom instead of 56 and 48.
			int extraPadding = mainActivity.hasTabBar() ? 50 : 0;
			int topPadding = DimensionUtils.dpToPx(appContext, 56 + extraPadding);
			int bottomPadding = DimensionUtils.dpToPx(appContext, 48 + extraPadding);

			// Old decorations are removed first so a rebuilt grid does not stack a second set of
			// spacing on top of the first.
			while (recyclerView.getItemDecorationCount() > 0)
				recyclerView.removeItemDecorationAt(0);

			if (appContext.settings.getLayoutMode() == 1) {
				recyclerView.addItemDecoration(new GridEqualSpacingDecoration(DimensionUtils.dpToPx(appContext, 10.0F), topPadding, bottomPadding));
			} else {
				recyclerView.addItemDecoration(new ListSpacingDecoration(0, topPadding, bottomPadding));
			}

			// Puts the saved scroll position back onto the newly created manager.
			if (listState != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
				recyclerView.getLayoutManager().onRestoreInstanceState(listState);
			}
		}

        // These listeners are set on every call, including when the existing layout manager is
        // kept.
        RecyclerItemEvents.addTo(this.recyclerView).setOnItemClickListener((parentView, position, clickedView) -> onItemClick(parentView, position, clickedView));
        RecyclerItemEvents.addTo(this.recyclerView).setOnItemLongClickListener((parentView, position, clickedView) -> onItemLongClick(parentView, position, clickedView));
	}

	private void onItemClick(RecyclerView parentView, int position, View clickedView) {
		selectItem(position);
	}

	private boolean onItemLongClick(RecyclerView parentView, int position, View clickedView) {
		onLongPressItem(position);
		return true;
	}

	public final void onLongPressItem(int position) {

	}

	/**
	 * Flips between layout modes 0 and 1 and detaches the adapter and manager; the reload then
	 * finds both missing and rebuilds them with the new span count, decoration and item layout.
	 */
	public final void toggleLayout() {
		if (appContext.settings.getLayoutMode() == 1) {
			appContext.settings.setLayoutMode(0);
		} else {
			appContext.settings.setLayoutMode(1);
		}

		adapter = null;
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		new LoadMediaTask().execute();
	}

	/**
	 * Returns at once when the fragment is no longer attached to an activity. With notifyData true
	 * it saves the scroll state and always calls setupGrid. It only creates an adapter when none
	 * exists or none is attached, and attaching it is left to LoadMediaTask.onPostExecute.
	 */
	public final void updateLayout(boolean notifyData) {
        if (getActivity() == null) return;
		if (notifyData && recyclerView.getLayoutManager() != null)
			listState = recyclerView.getLayoutManager().onSaveInstanceState();

		if (recyclerView.getLayoutManager() == null || notifyData)
			setupGrid();

		if (adapter == null || recyclerView.getAdapter() == null) {
			if (appContext.settings.getLayoutMode() == 1) {
				adapter = new MediaFolderAdapter(appContext, mediaItems, R.layout.media_local_folder_card);
			} else {
				adapter = new MediaFolderAdapter(appContext, mediaItems, R.layout.media_local_folder);
			}
		}
	}

	/**
	 * Request code 1029 links this method to the permission result, so EasyPermissions calls it
	 * again after access is granted, and the load then starts.
	 */
	@AfterPermissionGranted(1029)
	private void checkPermRefresh() {
		String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE };
		if (EasyPermissions.hasPermissions(getActivity(), perms)) {
			new LoadMediaTask().execute();
		} else {
			EasyPermissions
					.requestPermissions(getActivity(), null,
							1029, perms);
		}
	}

	public final void selectItem(int position) {
		// position indexes the adapter's items, which are the loaded folders in order.
		if (listener != null && adapter != null) {
			listener.onMediaItemSelected(adapter.getItem(position));
		}
	}

	public void updateTitle() {
		try {
			// module is set by LoadMediaTask, so no title is set before the first load finishes.
			if (module != null) {
				String moduleTitle = MediaTitleFormatter.format(appContext, module.getName());
				mainActivity.setToolbarTitle(moduleTitle);
			}
		} catch (Exception ex) {
			// Exceptions without a message are not logged.
			if (ex.getMessage() != null) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * folders is filled on the background thread and only handed to the fragment in onPostExecute.
	 */
	public class LoadMediaTask extends BackgroundTask<Void, Void, Void> {
		public Cursor cursor;
		public List<MediaStoreItem> folders = new ArrayList<MediaStoreItem>();

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				module = appContext.dataManager.getModule(moduleId);
				// The module type picks the MediaStore table, and each query keeps rows that have
				// a bucket, newest first. A type other than these three leaves cursor null, so the
				// loop below throws, the catch logs it, and folders stays empty.
				if (module.getType().equals("Local.Video")) {
					Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					String[] projection = { MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA };
					cursor = appContext.getContentResolver().query(uri, projection, "bucket_id IS NOT NULL", null, MediaStore.Video.Media.DATE_ADDED + " DESC");
				} else if (module.getType().equals("Local.Audio")) {
					Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					String[] projection = { MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, MediaStore.Audio.Media.BUCKET_ID, MediaStore.Audio.Media.DATA };
					cursor = appContext.getContentResolver().query(uri, projection, "bucket_id IS NOT NULL", null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
				} else if (module.getType().equals("Local.Image")) {
					Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					String[] projection = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA };
					cursor = appContext.getContentResolver().query(uri, projection, "bucket_id IS NOT NULL", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
				}

				// one entry per bucket, counting the files found in it
				Hashtable<String, MediaStoreItem> itemsByBucket = new Hashtable<String, MediaStoreItem>();
				// Example: rows in buckets A, A, B give two folders, A with count 2 and B with
				// count 1, in order of first appearance; each folder keeps the name and path of
				// its newest file, because that row comes first.
				while (cursor.moveToNext()) {
					MediaStoreItem item = new MediaStoreItem();
					item.bucketId = cursor.getString(1);
					item.name = cursor.getString(0);
					item.path = cursor.getString(2);
					item.itemType = 1;
					item.mediaType = module.getType();

					if (!itemsByBucket.containsKey(item.bucketId)) {
						item.count = 1;
						folders.add(item);
						itemsByBucket.put(item.bucketId, item);
					} else {
						itemsByBucket.get(item.bucketId).count = itemsByBucket.get(item.bucketId).count+1;
					}
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			} finally {
				// Closes the cursor on every path, including when the query or the loop throws.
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
				// Results are dropped once the fragment is no longer added.
				if (!LocalMediaListFragment.this.isAdded()) return;
				// Each load replaces the folders; the adapter's list is swapped here on the main thread.
				mediaItems = folders;
				if (adapter != null) {
					adapter.items = mediaItems;
					adapter.notifyDataSetChanged();
				}
				// On the first load, or after toggleLayout, this builds the manager and adapter
				// around the new list.
				if (adapter == null || recyclerView.getAdapter() == null) {
					updateLayout(false);
				}

				// An empty result hides the list and shows the empty message; the adapter is
				// attached only when there are folders to show.
				if (adapter.getItemCount() == 0) {
					recyclerView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}

					recyclerView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// The title is set after each load because module is only known once
				// doInBackground has run.
				updateTitle();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

}

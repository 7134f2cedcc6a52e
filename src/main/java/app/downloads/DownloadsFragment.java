/*
 * Shows the files known to the app's file manager as a grid and lets the user preview, share,
 * delete or reopen them, and manage running system downloads. Files are loaded by LoadFilesTask in
 * the sort order stored in settings, and populateList wraps the result in a FileAdapter and a grid
 * layout. The current list is held in the shared adapter field, and the file actions in the menu,
 * the preview and the delete step all read it by position. Scroll position, screen orientation and
 * the last matched download id are kept in fields between callbacks. A load is started when the
 * activity is created, on resume once storage permission is held, on refresh, and after a sort
 * change.
 */
package app.downloads;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appyet.activity.ImageViewerActivity;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.ListSpacingDecoration;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.data.FileManager;
import app.core.fragment.adapter.FileAdapter;
import app.common.BackgroundTask;
import app.ui.MenuIconTinter;
import app.core.helper.MimeTypeUtil;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also gets swipe-to-refresh and scroll callbacks, so it can reload the list and hide or show the
 * toolbar as the list moves.
 */
public class DownloadsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks{
	public TextView emptyView;
	public FileAdapter adapter;
	public int orientation = -1;
	public int downloadId = -1;
	public ApplicationContext appContext;
	public MainActivity mainActivity;
	public ObservableRecyclerView recyclerView;
	public MultiSwipeRefreshLayout swipeRefresh;
	public Parcelable listState;
	/**
	 * Turns a list position into a file and previews it, doing nothing when the adapter has no
	 * file at that position.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			File file = adapter.getFile(position);
			if (file != null) {
				previewFile(file);
			}
		}
	};
	
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the toolbar and the media controller together, and scrolling down
		// shows both again. The visibility checks make sure each call only happens when the state
		// actually changes.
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
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		
	}

	@Override
	public void onDownMotionEvent() {
		
	}	

	// refresh callback of the swipe-to-refresh listener
	@Override
	public void onRefresh() {
		// The spinner is always stopped after 1000 ms, whether or not the load below has finished.
		// The two steps do not wait for each other.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		new LoadFilesTask().execute();
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		// The key is the same one that onSaveInstanceState writes. populateList applies this state
		// to the next grid layout manager it creates.
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
		}
		
		emptyView = getView().findViewById(R.id.empty);
		
		recyclerView = getView().findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setScrollViewCallbacks(this);

        if (appContext.themeManager.isDarkTheme()) {
        	view.findViewById(R.id.recycler_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
        	view.findViewById(R.id.recycler_layout).setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
		
		// onResume also starts a load through checkPermRefresh, so the first display can trigger
		// two loads.
		new LoadFilesTask().execute();
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		

		try {
			// orientation starts at -1, so the first call always counts as a change. Setting the
			// layout manager to null makes populateList build a new grid whose column count fits
			// the new screen width, and it restores the scroll state saved just above.
			if (newConfig.orientation != orientation) {
				orientation = newConfig.orientation;
				
				if (recyclerView != null && recyclerView.getLayoutManager() != null) {
					listState = recyclerView.getLayoutManager().onSaveInstanceState();
				}
				
				recyclerView.setLayoutManager(null);
			}
			// Passing false keeps the current adapter and its files, so no reload happens.
			populateList(false, null);
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These casts require the host to be MainActivity and the application to be
		// ApplicationContext, or they throw ClassCastException.
		appContext = (ApplicationContext) getActivity().getApplicationContext();	
		mainActivity = (MainActivity) getActivity();		
		setHasOptionsMenu(true);		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.download_option_menu, menu);	

		MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);

        // Both branches set the same icon and differ only in tint: white when white contrasts with
        // the action bar colour, otherwise grey.
        if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
    		menuItemRefresh.setIcon(R.drawable.refresh);
            MenuIconTinter.tint(appContext, menuItemRefresh, R.color.white);
        } else {
    		menuItemRefresh.setIcon(R.drawable.refresh);
            MenuIconTinter.tint(appContext, menuItemRefresh, R.color.grey600);
        }
        super.onCreateOptionsMenu(menu, inflater);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout params are not resolved against the
		// container.
		return inflater.inflate(R.layout.recycler_list, null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cancel_all:
			cancelAllDownloads();
			break;		
		case R.id.menu_refresh:
			new LoadFilesTask().execute();
			break;	
			
		case R.id.menu_sortby:
			showSortDialog();
			break;	
			
		default:
			break;
		}
		// super is called for every item, including the three handled here, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {	
		super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public void onResume() {
		super.onResume();
		checkPermRefresh();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved if no layout manager exists yet, for example before the first load has
		// finished.
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			  outState.putParcelable("LIST_STATE_KEY", listState);
		}		
	}	
    
	public class LoadFilesTask extends BackgroundTask<Void, Void, List<File>> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public List<File> doInBackground(Void... params) {
			try {
				// Sort orders 0, 1 and 2 mean name, date and size, matching the index that
				// showSortDialog stores. Any other value, or an exception, returns null.
				if (appContext.settings.getFileSortOrder() == 0) {
					return appContext.fileManager.getFiles(FileManager.SortBy.Name);
				} else if (appContext.settings.getFileSortOrder() == 1) {
					return appContext.fileManager.getFiles(FileManager.SortBy.Date);
				} else if (appContext.settings.getFileSortOrder() == 2) {
					return appContext.fileManager.getFiles(FileManager.SortBy.Size);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}
		


		@Override
		public void onPostExecute(List<File> result) {
			super.onPostExecute(result);
			
			// A null result and an empty list both hide the grid and show the empty view instead.
			if (result != null && result.size() > 0) {
            	// Every load builds a new adapter from its result, so a sort or refresh shows.
            	populateList(true, result);
            	recyclerView.setAdapter(adapter);
				recyclerView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			} else {
				recyclerView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public final void clearItemDecorations() {
		// The first decoration is removed each time because indices shift after a removal. This
		// leaves none, so only one spacing decoration is added afterwards.
		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}
	}

	public final void populateList(boolean newList, List<File> result) {
		//Determine number of columns
		int numberOfColumns = 1;
		// The column count comes from the window width in dp. Example: 1080 px at density 2.625 is
		// about 411 dp, giving 1 column. 1400 px at 2.0 is 700 dp, giving 2 columns. 1920 px at
		// 2.0 is 960 dp, giving 3 columns. Without an activity the count stays 1.
		if (getActivity() != null) {
			Display mDisplay = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			mDisplay.getMetrics(mDisplayMetrics);
			float density = getResources().getDisplayMetrics().density;
			float dpWidth = mDisplayMetrics.widthPixels / density;
			if (dpWidth >= 600) {
				numberOfColumns = 2;
			}
			if (dpWidth >= 900) {
				numberOfColumns = 3;
			}
		}

		// When newList is false, the existing adapter is kept. The row layout is chosen by theme
		// only when a new adapter is built.
		if (newList) {
			if (appContext.themeManager.isDarkTheme()) {
				adapter = new FileAdapter(appContext, result, R.layout.download_row_dark);
			} else {
				adapter = new FileAdapter(appContext, result, R.layout.download_row_light);
			}
		}

		// Set again on each call, so a newly built adapter also opens the file menu when an item
		// is clicked.
		adapter.setItemClickListener(new FileAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position, View view) {
				showFileMenu(position);
			}
		});

		// The grid, its column count, its decoration and its touch listeners are only set up when
		// no layout manager exists. That happens the first time and after onConfigurationChanged
		// clears it, so a plain reload keeps the old column count.
		if (recyclerView.getLayoutManager() == null) {
			GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, numberOfColumns);
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Every position takes one column, whatever its view type.
					if (adapter == null) {
						return 1;
					}
					switch (adapter.getItemViewType(position)) {
						default:
							return 1;
					}
				}
			});
			// The saved state is applied once and then cleared, so later rebuilds do not jump back
			// to an old scroll position.
			if (listState != null) {
				gridLayoutManager.onRestoreInstanceState(listState);
				listState = null;
			}
			recyclerView.setLayoutManager(gridLayoutManager);
			clearItemDecorations();
			// Zero spacing between items, with the same edge padding on both sides.
			int spacingDp = 0;
			int edgePadding = getEdgePadding();
			recyclerView.addItemDecoration(
					new ListSpacingDecoration(DimensionUtils.dpToPx(appContext, spacingDp), edgePadding, edgePadding));
			setupItemListeners();
		}
	}

	/**
	 * Returns pixels. The padding is larger inside a parent fragment and smaller in landscape. For
	 * example, 56 dp at density 2.0 is 112 px.
	 */
	public int getEdgePadding() {
		// orientation is only set in onConfigurationChanged. While it is still -1, the portrait
		// values are used.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getParentFragment() != null) {
				return DimensionUtils.dpToPx(appContext, 98);
			}
			return DimensionUtils.dpToPx(appContext, 48);
		} else {
			if (getParentFragment() != null) {
				return DimensionUtils.dpToPx(appContext, 106);
			}
			return DimensionUtils.dpToPx(appContext, 56);
		}
	}

	public void showFileMenu(final int position) {
		// options and actions are parallel lists: the index chosen in the dialog is looked up in
		// actions. Labels can therefore be translated without changing how the choice is handled.
		List<String> options = new ArrayList<String>();
		final List<String> actions = new ArrayList<String>();
		
		options.add(getResources().getString(R.string.share)); 
		actions.add("SHARE");		
		
		// Besides choosing the middle entry, this call records downloadId, which cancelDownload
		// later uses.
		if (isDownloading(position)) {
			options.add(getResources().getString(R.string.cancel_download)); 
			actions.add("CANCEL_DOWNLOAD");			
		} else {
			options.add(getResources().getString(R.string.delete)); 
			actions.add("DELETE");				
		}
		
		options.add(getResources().getString(R.string.open_as));
		actions.add("OPEN_AS");

		String[] menuOptions = new String[options.size()];
		options.toArray(menuOptions);
				
		// list dialog with the file actions
		MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity());
		dialog.items(menuOptions);
		dialog.itemsCallback(new MaterialDialog.ListCallback() {

			@Override
			public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
				String action = actions.get(which);
				
				if (action.equals("SHARE")) {
					shareFile(position);
				} else if (action.equals("DELETE")) {
					confirmDelete(position);
				} else if (action.equals("CANCEL_DOWNLOAD")) {
					cancelDownload(position);
				} else if (action.equals("OPEN_AS")) {
					// The file is looked up again at selection time, so a position that no longer
					// holds a file does nothing.
					File file = adapter.getFile(position);
					if (file != null) {
						showOpenAsDialogFor(file);
					}
				}
				
				materialDialog.dismiss();				
			}
		}
		
		);
		dialog.show();			
	}
	
	private void onItemClicked(RecyclerView recyclerView, final int position, View v) {
		previewItem(position);
	}
	
	private boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {
		showMenuForItem(position);
		// Returning true consumes the long press.
		return true;
	}
	
	public final void previewItem(int position)  {
		previewFile(adapter.getFile(position));
	}
	
	public final void showMenuForItem(int position)  {
		showFileMenu(position);
	}
	
	public final void showOpenAsDialogFor(final File file) {
		try {
			// lets the user pick the MIME type to open the file as
			new MaterialDialog.Builder(getActivity()).title(R.string.open_as).items(R.array.open_as).itemsCallback(new MaterialDialog.ListCallback() {

				@Override
				public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
					// The indices must follow the order of the open_as array. Any index above 3
					// opens the file as any type.
					switch (which) {
					case 0:
						openFileWithType(file, "text/*");
						break;
					case 1:
						openFileWithType(file, "audio/*");
						break;
					case 2:
						openFileWithType(file, "video/*");
						break;
					case 3:
						openFileWithType(file, "image/*");
						break;
					default:
						openFileWithType(file, "*/*");
						break;
					}
				}
			}).show();
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	public final void openFileWithType(File file, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(mimeType);
		// The authority is the package name plus ".provider", which must match the provider
		// declared for the app. The read grant lets the chosen app open the content URI.
		Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// This sets the URI and the type together, replacing the type-only value set above.
		intent.setDataAndType(uri, mimeType);
		startActivity(Intent.createChooser(intent, getString(R.string.open_as)));
	}
	
	public final void previewFile(File file) {
		try {		
			// The MIME type comes from the path. A null or empty type falls through to the open-as
			// dialog at the end.
			String mimeType = MimeTypeUtil.getMimeType(file.getPath());
			
			if (!TextUtils.isEmpty(mimeType)) {
				
				// contains() matches any subtype, so "video/mp4" goes here, and video and audio
				// both go to the shared media controller.
				if (mimeType.contains("video")) {
					//play video
					appContext.mediaController.play(file);
					
				} else if (mimeType.contains("audio")) {
					//play audio
					appContext.mediaController.play(file);
					
				} else if (mimeType.contains("image")) {
					//show images in the image viewer
					ArrayList<String> fileLinks = new ArrayList<String>();
					int selectedPosition = 0;
					int realPosition = 0;
					// Collects every image in adapter order and records where the tapped file
					// falls among the images only. Example: for rows [a.pdf, b.jpg, c.png],
					// tapping c.png gives links [b.jpg, c.png] and position 1. If no path matches,
					// the position stays 0.
					for (int i = 0; i < adapter.getItemCount(); ++i) {
						File curr = adapter.getFile(i);
						if (curr != null) {
							String path = curr.getPath();
							String mimeType2 = MimeTypeUtil.getMimeType(path);
							if (mimeType2 != null && mimeType2.contains("image")) {
								fileLinks.add(path);
								if (path.equals(file.getPath())) {
									selectedPosition = realPosition;
								}
								realPosition++;
							}
						}
					}
					Intent intent = new Intent(appContext, ImageViewerActivity.class);
					intent.putExtra("SHARE_TITLE", "");
					intent.putExtra("SHARE_URL", "");
					intent.putExtra("SHOW_GALLERY_BUTTON", true);
					intent.putExtra("SELECTED_POSITION", selectedPosition);
					intent.putExtra("SHOW_DOWNLOAD", false);
					intent.putStringArrayListExtra("IMAGE_LINKS", fileLinks);
					
					// 10013 is the request code for this viewer launch.
					startActivityForResult(intent, 10013);
					
				}  else {
					//else launch intent
					Intent launchIntent = new Intent(Intent.ACTION_VIEW);
					Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
					launchIntent.setDataAndType(uri, mimeType);
					launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(launchIntent, ""));				
				}
			
			} else {
				showOpenAsDialogFor(file);
			}
			
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
		}
	}
	
	public final void setupItemListeners() {
		// A tap previews the file and a long press opens the file menu. These are separate from
		// the adapter's own click listener set in populateList.
		RecyclerItemEvents.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
			onItemClicked(recyclerView, position, v);
		});
		
		RecyclerItemEvents.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> {
			return onItemLongClicked(recyclerView, position, v);
		});		
	}	
	
	public final void shareFile(int position) {
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			
			File file = adapter.getFile(position);
			if (file == null) {
				return;
			}
			
			// The generic type plus the content URI in EXTRA_STREAM lets any app that accepts a
			// stream receive the file, with the file name as the subject.
			share.setType("*/*");
			Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			

			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.putExtra(Intent.EXTRA_SUBJECT, file.getName());
			
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			
		} catch (Exception ex)   {
			ErrorLogger.log(ex);
		}
	}	
	
	public final void confirmDelete(final int position) {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
		        		// The position was captured when the dialog was built, and the file is
		        		// read again when OK is pressed. It is removed from the adapter before it
		        		// is deleted from storage.
		        		File currentFile = adapter.getFile(position);
		        		if (currentFile != null) {
		        			adapter.removeFile(currentFile);
		        			currentFile.delete();
		        		}				        		
		        		// Runs even when no file was found, so the list always redraws after OK.
		        		adapter.notifyDataSetChanged();		        		
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }
			    }
			};			
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			builder.setMessage(R.string.confirm_message)
			    .setPositiveButton(getString(R.string.ok), dialogClickListener)
			    .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
	
	public final void cancelAllDownloads() {
		
		DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query q = new DownloadManager.Query();
		// Only downloads whose status is running are returned, and each one is removed by its id.
		// The cursor is closed after the loop.
		q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		Cursor c = dm.query(q);
		while (c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
			dm.remove(id);
		}				
		c.close();
	}
	
	public final boolean isDownloading(int position) {
		String title = "";
		int id = -1;
		File file = adapter.getFile(position);
		if (file == null) {
			return false;
		}
		
		DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterByStatus(DownloadManager.STATUS_RUNNING);
		Cursor c = dm.query(q);
		// A download counts as this file when its title equals the file name exactly. A match
		// stores its id in downloadId, and no match resets it to -1.
		while (c.moveToNext()) {
			title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
			id = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));
			if (file.getName().equals(title)) {
				downloadId = id;
				c.close();
				return true;
			}
		}
		c.close();
		downloadId = -1;
		return false;
	}

	/**
	 * position is not used. The download removed is the one recorded by the last isDownloading
	 * call, which showFileMenu makes before offering this action.
	 */
	public final void cancelDownload(int position) {
		try {
			if (downloadId != -1) {
				DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				dm.remove(downloadId);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	public final void showSortDialog() {
		try {
			CharSequence[] items = getResources().getTextArray(R.array.sort_file_entries);
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			// The current sort order is preselected. The chosen index is stored and a reload is
			// started, so its order must match the mapping in doInBackground: 0 for name, 1 for
			// date, 2 for size.
			builder.setSingleChoiceItems(items, appContext.settings.getFileSortOrder(), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	appContext.settings.setFileSortOrder(which);
			    	new LoadFilesTask().execute();
			    	dialog.dismiss();
			    }
			}).show();
			
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
    /**
     * The annotation's code 1029 must match the request code below, so that EasyPermissions calls
     * this method again once the permission is granted and the load then runs.
     */
    @AfterPermissionGranted(1029)
    private void checkPermRefresh()   {
    	String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};    	
    	if (EasyPermissions.hasPermissions(getActivity(), perms)) {
    		new LoadFilesTask().execute();
    	}   else   {
    		EasyPermissions.requestPermissions(getActivity(), null, 1029, perms);
    	}
    }    
}

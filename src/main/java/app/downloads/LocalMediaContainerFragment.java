/*
 * Hosts the local media browser as a stack of child fragments inside one frame. On first creation
 * it places a folder list in the frame. When the list reports a chosen folder, it swaps in a grid
 * for that folder and pushes the swap onto the child back stack, which onBackPressed pops. It
 * reads the module id and tab-strip flag from its arguments and passes the module id on to each
 * child. Later callbacks use the activity and application context cached in onCreate.
 */
package app.downloads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.google.android.material.appbar.AppBarLayout;

import app.player.dialog.BackHandler;

import ke.news.kenya.R;

public class LocalMediaContainerFragment extends Fragment implements LocalMediaListFragment.ItemSelectionListener, BackHandler {

	/**
	 * Cached in onCreate; onMediaItemSelected and onResume both call into this activity.
	 */
	public ApplicationContext appContext;
	public MainActivity mainActivity;
	public long moduleId;
	public boolean hideTabStrip;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		moduleId = bundle.getLong("ModuleId");
		// A missing HideTabStrip key counts as true, so the tab strip is hidden unless the caller
		// passes false.
		if (bundle.containsKey("HideTabStrip")) {
			hideTabStrip = bundle.getBoolean("HideTabStrip");
		} else {
			hideTabStrip = true;
		}

		if (hideTabStrip)
			mainActivity.setTabStripVisibility(View.GONE);

		// The child manager restores its fragments after recreation, so this tag check stops a
		// second list being placed over a restored child; the grid fragments are added under the
		// same tag.
		if (getChildFragmentManager().findFragmentByTag("LocalMediaRootFragment") == null) {
			Fragment listFragment = new LocalMediaListFragment();
			listFragment.setRetainInstance(true);
			bundle = new Bundle();
			bundle.putLong("ModuleId", moduleId);
			bundle.putBoolean("HideTabStrip", true);
			listFragment.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.local_media_root_frame, listFragment, "LocalMediaRootFragment");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning true tells the caller the back press was used to pop a grid back to the list;
		// with an empty child stack it returns false so the activity handles it.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.media_local_root_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_media_root, container, false);
	}

	@Override
	public void onMediaItemSelected(MediaStoreItem item) {
		if (mainActivity.isPanelOpen()) {
			mainActivity.closePanel(null, false);
		}

		Fragment f = null;
		Bundle bundle = null;
		// Audio folders open in AudioImageGridFragment and every other media type in
		// LocalMediaGridFragment; both replace the current child and join the back stack under the
		// same name.
		if (item.mediaType.equals("Local.Audio")) {
			f = new AudioImageGridFragment();
			bundle = new Bundle();
			bundle.putParcelable("MediaStoreItem", item);
			bundle.putLong("ModuleId", moduleId);
			bundle.putBoolean("HideTabStrip", false);
			f.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.local_media_root_frame, f, "LocalMediaRootFragment");
			transaction.addToBackStack("LocalMediaRootFragment");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		} else {
			f = new LocalMediaGridFragment();
			bundle = new Bundle();
			bundle.putParcelable("MediaStoreItem", item);
			bundle.putLong("ModuleId", moduleId);
			bundle.putBoolean("HideTabStrip", false);
			f.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.local_media_root_frame, f, "LocalMediaRootFragment");
			transaction.addToBackStack("LocalMediaRootFragment");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers itself as the active fragment and expands the app bar each time it comes to
		// the foreground, so returning here restores the full toolbar.
		mainActivity.setActiveFragment(this);
		setMenuVisibility(true);
		AppBarLayout appbar = getActivity().findViewById(R.id.appBarLayout);
		appbar.setExpanded(true);
		mainActivity.setFooterVisibility(View.GONE);

		if (mainActivity.isPanelOpen()) {
			mainActivity.closePanel(null, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}

/*
 * Hosts the forum browse screen for one module by placing a ForumBrowseFragment in its own frame,
 * and registers a forum tab listener with the main activity on each resume. The module id comes
 * from the "ModuleId" argument and is passed on to the child.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.player.dialog.ForumTabListener;
import app.util.ErrorLogger;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import ke.news.kenya.R;

public class ForumBrowseHostFragment extends Fragment {

	public long moduleId;
	public ApplicationContext appContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Posted to the main thread's queue with no delay, so the child transaction runs after
			// the current callback; by then the fragment may have been removed, which is why
			// isAdded is checked.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!ForumBrowseHostFragment.this.isAdded())
						return;

					// Create the list fragment and add it as our sole content.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						ForumBrowseFragment fragmentForumBrowse = new ForumBrowseFragment();

						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragmentForumBrowse.setArguments(args);

						fragmentForumBrowse.setRetainInstance(true);
						FragmentTransaction ft = getChildFragmentManager()
								.beginTransaction();

						ft.replace(R.id.forum_browse_root_frame,
								fragmentForumBrowse, "ForumBrowseFragment");

						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Read here because onActivityCreated, which passes it to the child, runs later.
		moduleId = getArguments().getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			this.setMenuVisibility(true);

			// The host must be MainActivity; each resume gives it a new ForumTabListener bound to
			// this fragment, and any failure is logged.
			MainActivity activity = ((MainActivity) getActivity());
			activity.setTabListener(new ForumTabListener(
					activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}

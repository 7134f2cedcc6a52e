/*
 * Shows one forum message box as a paged list and loads each page with a background task that
 * appends it to a list adapter as the user scrolls to the end. onActivityCreated reads the module
 * and box ids from the arguments, wires up the list and adds a loading footer. It then starts the
 * first load, or reattaches the adapter from an earlier finished load. pageIndex, hasMore,
 * loadTask and adapter are shared by the scroll listener, the refresh menu item and the task's
 * onPostExecute, which advances pageIndex only on success. Taps go to the host activity through
 * OnMessageBoxListener, which onAttach requires it to implement.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewMessageActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ke.news.kenya.R;

import app.model.ForumMessage;
import app.core.data.forum.ForumState;
import app.service.ServiceCalls.ServiceResult;
import app.common.BackgroundTask;
import app.common.BackgroundTask.TaskStatus;
import app.ui.MenuIconTinter;
import app.util.ColorUtil;
import app.util.ErrorLogger;
import app.core.util.TimeFormatter;

public class MessageBoxFragment extends Fragment {

	private OnMessageBoxListener listener;
	private ApplicationContext appContext;
	private ListView listView;
	private MessageAdapter adapter;
	private TextView emptyView;
	/**
	 * Index of the last page loaded successfully; -1 means none yet, so the next request asks for
	 * page pageIndex + 1 = 0.
	 */
	private int pageIndex = -1;
	/**
	 * Page length requested from the forum manager; a page with fewer items than this is taken as
	 * the last one, e.g. 12 items out of 20 sets hasMore to false.
	 */
	private int pageSize = 20;
	/**
	 * True while more pages may exist; it decides whether the footer is attached and whether
	 * reaching the end of the list starts another load.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	private long moduleId;
	private String boxId;
	private ForumState forumState;
	/**
	 * Most recent load, kept across view recreation so onActivityCreated can tell a finished load
	 * from none at all; scroll and refresh start a new one only after it has finished.
	 */
	private LoadMessagesTask loadTask;
	/**
	 * Loading footer; removed once hasMore turns false and inflated again by refresh.
	 */
	private View footerView;

	/**
	 * Implemented by the host activity, which receives the module id, box id and message id of a
	 * tapped row.
	 */
	public interface OnMessageBoxListener {
		public void onMessageSelected(Long moduleId, String boxId, String messageId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// The application context is cast to ApplicationContext because it carries the forum and
		// theme managers used throughout.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh stays enabled here; onOptionsItemSelected itself ignores it while a load is
		// running.
		menu.findItem(R.id.menu_refresh).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_messagebox_option_menu, menu);

		// Icons are tinted white when the action bar background calls for white contrast,
		// otherwise grey, so they stay readable; failures are logged rather than breaking menu
		// creation.
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newItem = menu.findItem(R.id.menu_new_message);
			
			//tint
			if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);
				
				newItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
				
				newItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newItem, R.color.grey600);
			}
		} catch (Exception exc) {
			ErrorLogger.log(exc);
		}

	}

	/**
	 * Inflated without a parent, so the layout root's params are not resolved against the
	 * container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_message_box, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = this.getView();

		try {
			// load args
			Bundle args = this.getArguments();
			// Arguments are required; a missing bundle throws here and is caught and logged below,
			// leaving the list unset.
			moduleId = args.getLong("ARG_MODULE_ID");
			boxId = args.getString("ARG_BOX_ID");
			forumState = appContext.forumManager.getForumState(moduleId);

			// get views
			emptyView = view.findViewById(R.id.empty);
			// The list and the empty text both start hidden; onPostExecute or the restored-adapter
			// branch below decides which one to show.
			emptyView.setVisibility(View.GONE);
			
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openMessage(position);
				}

			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				// Loads the next page only when the last row, the footer included, is visible,
				// more pages may exist and the previous task has finished; e.g. rows 10 to 19
				// visible out of 20 gives 10 + 10 == 20.
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// load the next page once the end of the list is reached
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !loading) {
						// A null loadTask is not replaced here; the first load is started from
						// onActivityCreated.
						if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
							loadTask = new LoadMessagesTask();
							loadTask.execute();
						}
					}
				}
			});

			// The footer is added before setAdapter; refresh adds it again after it has been
			// removed.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// A non-null task means this fragment instance already loaded, e.g. before its view
			// was recreated, so finished data is reattached rather than reloaded; a task still
			// running fills the list in its own onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == TaskStatus.FINISHED) {
					// populate if available
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// With no adapter yet, setAdapter(null) leaves the list empty and the
						// empty text is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// load data
				loadTask = new LoadMessagesTask();
				loadTask.execute();
			}

		} catch (Exception exc) {
			ErrorLogger.log(exc);
		}

	}

	/**
	 * Positions map straight to adapter items because the list has no header views.
	 */
	private void openMessage(int position) {

		ForumMessage message = adapter.getItem(position);
		listener.onMessageSelected(moduleId, boxId, message.id);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at once, with a clearer message, when the host activity does not
			// implement the listener.
			listener = (OnMessageBoxListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMessageBoxListener");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_message:
			// Without sign-in, the sign-in screen opens instead of the compose screen; the compose
			// screen is started for a result with request code 5.
			if (!forumState.isSignedIn()) {
				Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
				signInIntent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(signInIntent);
			} else {
				Intent newMessageIntent = new Intent(appContext, ForumNewMessageActivity.class);
				newMessageIntent.putExtra("ARG_MODULE_ID", moduleId);
				startActivityForResult(newMessageIntent, 5);
			}
			break;
		case R.id.menu_refresh:
			if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
				if (adapter != null) {
					// Clearing and notifying empties the list at once; the list and empty text
					// both stay hidden until the reload finishes.
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// The reset to -1 makes the next request ask for page 0 again, with paging and its
				// footer back. Refresh is ignored while a load is still running.
				pageIndex = -1;
				// The footer was removed when the last page arrived, so it is re-added before
				// paging resumes.
				if (!hasMore) {
					hasMore = true;
					footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
					listView.addFooterView(footerView, null, false);
				}
				loadTask = new LoadMessagesTask();
				loadTask.execute();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Loads one page in the background and merges it into the adapter on the UI thread; the page
	 * requested is pageIndex + 1, and pageIndex advances only on success.
	 */
	private class LoadMessagesTask extends BackgroundTask<Void, Void, ServiceResult<List<ForumMessage>>> {

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ServiceResult<List<ForumMessage>> doInBackground(Void... params) {
			try {
				// Any exception from the forum manager is logged and becomes a null result, which
				// onPostExecute treats as a failure.
				return appContext.forumManager.getMessages(moduleId, boxId, (pageIndex + 1), pageSize);
			} catch (Exception exc) {
				ErrorLogger.log(exc);
				return null;
			}
		}

		@Override
		public void onPostExecute(ServiceResult<List<ForumMessage>> result) {
			// The fragment may be detached by the time the result arrives; views and resources are
			// then out of reach, so the result is dropped.
			if (!MessageBoxFragment.this.isAdded()) return;
			
			// An empty data list still counts as success; it advances pageIndex and, being shorter
			// than pageSize, ends paging.
			if (result != null && result.success && result.data.size() >= 0) {
				pageIndex += 1;
				// check if adapter is null
				if (adapter == null) {
					// The first successful page builds the adapter over result.data itself, and
					// the adapter's messages field references that same list, so getView sees
					// later pages appended by addAll.
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new MessageAdapter(appContext, R.layout.forum_message_box, result.data, R.layout.forum_message_box_card_dark);
					} else {
						adapter = new MessageAdapter(appContext, R.layout.forum_message_box, result.data, R.layout.forum_message_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data);
					// if adapter was already created but listview was not set
					// properly
					// (because no data has been available at the
					// onActivityCreated() call)
					// this will reset the adapter
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// With pageSize 20, a full page of 20 keeps hasMore, so one more request may
				// follow; if it returns 0 items, that ends paging.
				if (result.data.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// After the first page, including one reloaded by refresh, the list scrolls back
				// to its top.
				if (pageIndex == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgress();

			} else {
				// A failed later page keeps the messages already shown.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String errorMessage;
				// A server message is shown when present, otherwise a generic string resource.
				if (result != null && result.message != null && result.message.length() > 0) {
					errorMessage = result.message;
				} else {
					errorMessage = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public SimpleDraweeView iconView;
		public TextView titleView;
		public TextView authorView;
		public TextView timeView;
		public TextView contentView;
	}

	/**
	 * Renders messages into themed card rows; rows are inflated from layoutId, the dark or light
	 * card picked by the caller, not from the resource passed to super.
	 */
	private class MessageAdapter extends ArrayAdapter<ForumMessage> {

		private LayoutInflater inflater;
		private List<ForumMessage> messages;
		private ApplicationContext appContext;
		private int layoutId;

		public MessageAdapter(Context context, int resource, List<ForumMessage> objects, int layoutId) {
			super(context, resource, objects);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.messages = objects;
			this.layoutId = layoutId;
			inflater = (LayoutInflater) appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			try {
				ViewHolder holder;

				if (rowView == null) {
					rowView = inflater.inflate(layoutId, null, false);
					holder = new ViewHolder();
					holder.authorView = rowView.findViewById(R.id.messageauthor);
					holder.timeView = rowView.findViewById(R.id.messagetime);
					holder.titleView = rowView.findViewById(R.id.messagetitle);
					holder.contentView = rowView.findViewById(R.id.shortcontent);
					holder.iconView = rowView.findViewById(R.id.usericon);

					rowView.setTag(holder);
				} else {
					holder = (ViewHolder) rowView.getTag();
				}

				// messages is the list the adapter holds, so this index matches getItem and the
				// positions used by openMessage.
				ForumMessage message = messages.get(position);

				// assign values

				// Excerpt
				if (message.content != null && message.content.length() > 0) {
					holder.contentView.setText(message.content);
					holder.contentView.setVisibility(View.VISIBLE);
				} else {
					holder.contentView.setVisibility(View.GONE);
				}

				// Author
				if (boxId.equalsIgnoreCase("INBOX") && message.senderName != null ) {
					// In the inbox the sender name wins; elsewhere the first entry of users comes
					// first, then the sender, then blank text, so a recycled row never keeps an
					// old name.
					holder.authorView.setText(message.senderName );
				} else if (message.users != null && message.users.size() > 0) {
					holder.authorView.setText(message.users.get(0).name);
				} else if (message.senderName != null) {
					holder.authorView.setText(message.senderName);
				} else {
					holder.authorView.setText("");
				}
				

				// Date
				if (message.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// Messages from today show only a time and older ones a date, both in the
					// device's default time zone.
					if (TimeFormatter.isSameDay(message.date, new Date())) {
						holder.timeView.setText(TimeFormatter.formatTime(appContext, message.date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(TimeFormatter.formatDate(appContext, message.date, TimeZone.getDefault()));
					}
				} else {
					// A row without a date keeps its time view visible with empty text, clearing
					// any text left from a recycled row.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// black or white
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Title
				if (message.title != null && message.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(message.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

				// Icon
				if (message.avatarUrl != null && message.avatarUrl.length() > 0) {
					Uri uri = Uri.parse(message.avatarUrl);
					// Passing the old controller lets Fresco reuse it when the row is recycled;
					// animated images play on their own.
					DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.iconView.getController()).build();
					holder.iconView.setController(controller);
				} else {
					// Without an avatar URL a themed default image replaces whatever a recycled
					// row showed.
					if (appContext.themeManager.isDarkTheme()) {
						holder.iconView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.iconView.setImageResource(R.drawable.default_avatar_light);
					}
				}
			} catch (Exception exc) {
				// Errors while binding are logged, and the row, possibly partly filled, is still
				// returned.
				ErrorLogger.log(exc);
			}
			return rowView;
		}
	}

	/**
	 * Shows the spinner from the fragment layout; a missing view is logged rather than thrown.
	 */
	private void showProgressBar() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception exc) {
			ErrorLogger.log(exc);
		}
	}

	/**
	 * The fade animation alone does not change the bar's visibility, so FadeOutListener sets it to
	 * GONE when the fade ends.
	 */
	private void fadeOutProgress() {
		try {
			if (getView() != null) {

				final ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(anim);

			}
		} catch (Exception exc) {
			ErrorLogger.log(exc);
		}
	}

	/**
	 * Keeps a reference to the bar being faded so it can be hidden once the animation ends.
	 */
	private class FadeOutListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}

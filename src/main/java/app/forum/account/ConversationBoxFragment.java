/*
 * Shows one forum module's private conversation list, loaded 20 at a time and appended as the user
 * scrolls. onActivityCreated sets up the list with an action-bar-height spacer header and a
 * loading footer, then starts a ConversationLoadTask. That task fetches page pageIndex+1 off the
 * main thread and, on success, advances pageIndex and appends the rows to ConversationAdapter. The
 * scroll listener starts the next task once the last row is visible, provided hasMore is true and
 * the previous task has finished; a short page clears hasMore and drops the footer. Refresh, or a
 * finished new-conversation screen, clears the list, resets pageIndex to -1 and calls
 * restartPaging before loading again. Tapping a row stores that conversation on the shared forum
 * session and hands its id to the host activity.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.data.forum.ConversationInfo;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumState;
import app.service.ServiceCalls.ServiceResult;
import app.common.BackgroundTask;
import app.ui.MenuIconTinter;
import app.util.ColorUtil;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.core.util.TimeFormatter;

import ke.news.kenya.R;

public class ConversationBoxFragment extends Fragment {
	public long moduleId;
	public ForumState forumState;
	
	public TextView emptyView;
	public ListView listView;
	public ConversationLoadTask loadTask;
	public ConversationAdapter conversationAdapter;
	/**
	 * Index of the last page loaded successfully; -1 means none, so the next request is for page
	 * 0.
	 */
	public int pageIndex = -1;
	/**
	 * Rows asked for per request; a page shorter than this marks the end of the list.
	 */
	public int pageSize = 20;
	public OnConversationSelectedListener listener;
	/**
	 * True while more pages may exist; the footer spinner is attached only while this holds.
	 */
	public boolean hasMore = true;
	public View footerView;
	public ApplicationContext appContext;
	/**
	 * Checked by the scroll listener before it starts another page; set back to false after each
	 * successful page.
	 */
	public boolean loading = false;
	
	public interface OnConversationSelectedListener {
		/**
		 * Called when the user selects an Conversation
		 */
		void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Reads the theme's actionBarSize attribute in pixels, used to size the list's header spacer;
	 * getDimensionPixelSize gives -1 if the attribute is not set. The TypedArray is recycled
	 * because the platform pools these arrays.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int actionBarSize = 0 ;
		int[] actionBarSizeTypedArray = {R.attr.actionBarSize } ;
		TypedArray a = getActivity().obtainStyledAttributes(tv.data,actionBarSizeTypedArray) ;
		actionBarSize = a.getDimensionPixelSize(0, -1) ;
		a.recycle();
		return actionBarSize ;
	}
	
    /**
     * Fades the progress spinner out and hides it when the animation ends; does nothing if the
     * view is gone, and logs any failure instead of throwing.
     */
    public final void fadeOutProgress()
    {
        try {
			if (getView() != null) {
			    ProgressBar progressBar = getView().findViewById(R.id.progress);
			    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			    anim.setAnimationListener(new ProgressFadeOutListener(progressBar));
			    progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

    }
    
	/**
	 * Hides the spinner it was built with once the fade has finished; the start and repeat events
	 * need no action.
	 */
	public class ProgressFadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;
		
		public ProgressFadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	/**
	 * Takes a ListView position, where position 0 is the header spacer, so position 1 maps to
	 * adapter item 0. The chosen conversation is stored on appContext.forumSession before the
	 * listener is given its id.
	 */
	public final void openConversation(int position) {
		// Send the event to the host activity
		ConversationInfo selectedConversation = conversationAdapter.getItem(position - 1);
		appContext.forumSession.conversation = selectedConversation;
		listener.onConversationSelected(moduleId, selectedConversation.id);
			
	}
	
	/**
	 * Makes the spinner visible again; failures, such as having no view yet, are logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}	
	}
	
	/** A reload from page 0 pages on again: the footer that the last page removed comes back. */
	public final void restartPaging() {
		// While hasMore is still true the footer is still attached, so the footer is re-added only
		// after a final page removed it; adding it twice would show two spinners.
		if (!hasMore) {
			hasMore = true;
			footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
			listView.addFooterView(footerView, null, false);
		}
	}
	
	/**
	 * Loads one page: onPreExecute hides the empty text and shows the spinner, doInBackground asks
	 * forumManager for page pageIndex+1, and onPostExecute merges the result into the list.
	 */
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ServiceResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ServiceResult<ConversationPage> doInBackground(Void... params) {
			try {		
				// pageIndex is advanced only in onPostExecute after a success, so a failed page is
				// requested again with the same index next time.
				int currentPageIndex = pageIndex +1;
				return appContext.forumManager.getConversations(moduleId, currentPageIndex, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			// A thrown exception is logged and reported as null, which onPostExecute treats as a
			// failure.
			return null;
		}
		
		@Override
		public void onProgressUpdate(Void... progress) {

		}

		@Override
		public void onPostExecute(ServiceResult<ConversationPage> result) {  
			// The task can finish after the fragment is detached, when getString and getActivity
			// could no longer be used, so the result is dropped.
			if (!ConversationBoxFragment.this.isAdded())
				return;
			
			// Any missing piece of the result shows a toast, and the empty view unless earlier pages
			// are shown. A non-empty server message is shown instead of the generic text.
			if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
				// On failure, pages already shown stay on screen; the empty text replaces the list
				// only when nothing has been loaded yet.
				if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE); 
				}
				String message = getString(R.string.standard_error_message);
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				}
				
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			} else {
				// Example: from -1 the request was for page 0; this success makes pageIndex 0, so
				// the next request is for page 1.
				pageIndex++;
				
				// If listView is blank, create adapter; otherwise, merge
				if (conversationAdapter == null) {
					// The first page picks the dark or light card layout once, from the current
					// theme; later pages reuse that adapter.
					if (appContext.themeManager.isDarkTheme()) {
						conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);						
					}
					listView.setAdapter(conversationAdapter);
				} else {
					conversationAdapter.addAll(result.data.conversations);
					// If the view was rebuilt while a task was running, the new ListView has no
					// adapter yet, so the existing adapter is bound here.
					if (listView.getAdapter() == null) {
						listView.setAdapter(conversationAdapter);
					}
				}
				
				// Example with pageSize 20: a page of 15 rows means no more pages. A final page of
				// exactly 20 leaves hasMore true, so one more request returns fewer rows and ends
				// paging then.
				if (result.data.conversations.size() < pageSize)
					hasMore = false;
				
				// Remove the footer view if there aren't any more pages
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}
				
				// Visibility is recomputed after the merge: the list shows when any row exists,
				// otherwise the empty text shows.
				if (conversationAdapter == null || conversationAdapter.getCount() == 0 ) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE); 
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				
				// First page loaded
				if (pageIndex == 0) {
					// After the first page, scrolls to the first row below the header spacer.
					listView.setSelectionAfterHeaderView();
				}
				
				loading = false;
				
				fadeOutProgress();
			}
			
			fadeOutProgress();
		}
	}
	
	/**
	 * Turns each ConversationInfo into a card with the author's name and avatar from the
	 * per-author user info, a time or date stamp, and a title that is hidden when empty.
	 */
	public class ConversationAdapter extends ArrayAdapter<ConversationInfo> {
		/**
		 * The same list that was given to ArrayAdapter, which uses it as its backing list, so
		 * addAll and clear on the adapter are seen by items.get in getView.
		 */
		public List<ConversationInfo> items;
        public LayoutInflater inflater;
        /**
         * Card layout inflated for each new row; the fragment passes the dark or light variant.
         */
        public int layoutResId;
        public ApplicationContext appContext;

        public ConversationAdapter(Context context, int textViewResourceId, List<ConversationInfo> items, int layoutResId) {
                super(context, textViewResourceId, items);
                this.appContext = (ApplicationContext) context.getApplicationContext();
                this.items = items;
                this.layoutResId = layoutResId;
                this.inflater = (LayoutInflater)this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ConversationViewHolder in the view tag, so findViewById
            // runs only when a row is first inflated. Every field below is therefore set on each
            // call, or a recycled row would show an earlier conversation's values.
            View v = convertView;
            ConversationViewHolder holder = null;  
            try {
                if (v == null) {
                    v = inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = v.findViewById(R.id.conversationauthor);
                    holder.timeView = v.findViewById(R.id.conversationtime);
                    holder.titleView = v.findViewById(R.id.conversationtitle);
                    holder.contentView = v.findViewById(R.id.shortcontent);
                    holder.avatarView = v.findViewById(R.id.usericon);
                    v.setTag(holder);  
                }      
                else  
                    holder = (ConversationViewHolder) v.getTag();  
                ConversationInfo conversation = items.get(position);      
            	// Author name and avatar from the user info map
            	HashMap<String, ?> lastReplyInfo;
            	String lastReplyAuthor = null;
            	String iconUrl = null;
            	if (conversation.userInfo != null) {
                	// userInfo maps an author name to that user's attributes; the icon URL and
                	// username are read only when the conversation's author has an entry.
                	if (conversation.userInfo.containsKey(conversation.author)) {
                		lastReplyInfo = conversation.userInfo.get(conversation.author);
                    	if (lastReplyInfo.containsKey("icon_url")) {
                    		iconUrl = (String)lastReplyInfo.get("icon_url");
                    	}
                    	
                    	if (lastReplyInfo.containsKey("username")) {
                    		// The username arrives as raw bytes and is decoded with the platform
                    		// default charset.
                    		lastReplyAuthor = new String(((byte[]) lastReplyInfo.get("username")));
                    	}
                	}
            	}
                	
                	// A missing or empty icon URL, or no user info map, falls back to the theme's
                	// default avatar.
                	if (iconUrl != null && iconUrl.length() > 0) {
                        Uri uri = Uri.parse(iconUrl);

                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setUri(uri)
                                    .setAutoPlayAnimations(true)
                                    .setOldController(holder.avatarView.getController())
                                    .build();
                        // Passing the old controller lets Fresco reuse it for the recycled row's
                        // avatar.
                        holder.avatarView.setController(controller);
                	} else {
                      	if (appContext.themeManager.isDarkTheme()) {
                    		holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                       	} else {
                    		holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                       	}
                   	}
            	
            	// Without a username entry, the raw author field is shown instead.
            	if (lastReplyAuthor == null) {
            		lastReplyAuthor = conversation.author;
            	}
            	
            	// author
            	holder.authorView.setText(lastReplyAuthor);

             	// date
            	Date messageDate = conversation.date;
             	// Messages from today show only the time and older ones show the date, both in the
             	// device time zone.
             	if (messageDate != null) {
            		holder.timeView.setVisibility(View.VISIBLE);
            		if (TimeFormatter.isSameDay(messageDate, new Date())) {
             			holder.timeView.setText(TimeFormatter.formatTime(appContext, messageDate, TimeZone.getDefault()));
             		} else {
             			holder.timeView.setText(TimeFormatter.formatDate(appContext, messageDate, TimeZone.getDefault()));
             		}
             	} else {
            		// A missing date keeps the field visible but blank, which replaces any text
            		// left over from a recycled row.
            		holder.timeView.setVisibility(View.VISIBLE);
             		holder.timeView.setText("");
             	}  
             	
        		// Theme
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
            	
            	// Visibility is set in both branches because a recycled row may have hidden or
            	// shown the title for an earlier item.
            	if (conversation.title != null && conversation.title.length() > 0) {
             		holder.titleView.setVisibility(View.VISIBLE);
             		holder.titleView.setText(conversation.title);  
              	} else {
            		holder.titleView.setVisibility(View.GONE);
              	}
            } catch (Exception ex) {
                // A failure in one row is logged, and the row is still returned, possibly only
                // partly filled.
                ErrorLogger.log(ex);
            }  
            return v;  
        } 
        
	}
	     
    /**
     * Holds a row's child views; getView stores it as the row's tag.
     */
    public class ConversationViewHolder {
    	public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView contentView;  
        public SimpleDraweeView avatarView;
    }   
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        View v = getView();
        try {
        	ActionBar mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    		
    		mActionBar.setDisplayHomeAsUpEnabled(true);
    		mActionBar.setHomeButtonEnabled(true);
        	
            // Relies on appContext from onCreate, which runs before this method; forumState is
            // used later to check sign-in before composing.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forumState = appContext.forumManager.getForumState(moduleId);
            
   		 	// Show/hide empty text
            emptyView = v.findViewById(R.id.empty);
    		emptyView.setVisibility(View.GONE);  
    		if (appContext.themeManager.isDarkTheme()) {
    			emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
    		} else {
    			emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
    		}
    		
            // List view
            listView = v.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            
            // Spacer header of action bar height plus 2 dp, so the first row starts below the
            // action bar; it takes list position 0, which is why openConversation subtracts one.
            View space = new View(getActivity());
            space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
            space.setMinimumHeight(getActionBarHeight());
            space.setClickable(true);
            listView.addHeaderView(space);
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	@Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		openConversation(position);
            	}
		    });
            
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            	@Override
            	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            		// Fires when the last row, usually the loading footer, is in view; a new task
            		// starts only if one has already run and finished, so scrolling does not start
            		// a second load while one is running.
            		if (hasMore && visibleItemCount > 0  && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount)
            		{
            			if (!loading) {
                			if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED){
                				loadTask = new ConversationLoadTask();
                				loadTask.execute();
                			}
            			}
            		}  		
            	}
            	 
            	@Override
            	public void onScrollStateChanged(AbsListView view, int scrollState) {
            	}
            }); 
            
            
            // The footer is added here only while hasMore holds, so a view rebuilt after the last
            // page gets no spinner.
            if (hasMore) {
    			footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
            	listView.addFooterView(footerView, null, false);
            }
            
            // A task already exists when the view is rebuilt while the fragment keeps its fields;
            // in that case the existing adapter is rebound instead of loading again.
            if (loadTask != null) {
            	// If the loading task is complete, fill the list.
                // Otherwise, the onPostExecute will fill the list for us
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {                       
                	if (conversationAdapter != null) {
                        // If listView is non-empty, fill listView
                        if (conversationAdapter.getCount() > 0) {
                        	listView.setAdapter(conversationAdapter);
                        	listView.setVisibility(View.VISIBLE);
                        	emptyView.setVisibility(View.GONE);
                        } else {
                        	listView.setAdapter(conversationAdapter);
                        	listView.setVisibility(View.GONE);
                        	emptyView.setVisibility(View.VISIBLE); 
                        }
                    				
                	} else {
                    	// conversationAdapter is still null here, for example because the first
                    	// page failed, so the empty text is shown.
                    	listView.setAdapter(conversationAdapter);
                    	listView.setVisibility(View.GONE);
                    	emptyView.setVisibility(View.VISIBLE); 
                    }
                }
            } else {
    			// First display: start loading page 0.
    			loadTask = new ConversationLoadTask();
    			loadTask.execute();
            }
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.forum_conversation_box, null);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    	// Request code 8 is the one used when the menu opens the new-conversation screen; a result
    	// code of 1 reloads the list from the start.
    	if (requestCode == 8 && resultCode == 1) {
            if (conversationAdapter != null) {
            	conversationAdapter.clear();
            	conversationAdapter.notifyDataSetChanged();
            	listView.setVisibility(View.GONE);
            	emptyView.setVisibility(View.GONE);
            }
            
            // Reset to -1 so the next request is page 0 again, with paging and its footer back.
            pageIndex = -1;
            restartPaging();
			loadTask = new ConversationLoadTask();
			loadTask.execute();
			
    	}
    }
       
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            listener = (OnConversationSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
            		+ " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment receive onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);	    

        // Set here so it is ready before onActivityCreated and the menu callbacks use it.
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);

    	// Inflate the menu; this adds items to the action bar if it is present.
    	inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

    	try {
    		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem addItem = menu.findItem(R.id.menu_new_conversation);
            
    		// Icons are tinted white when white contrasts with the theme's action bar color, and
    		// grey otherwise.
    		if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
    			refreshItem.setIcon(R.drawable.refresh);
    			MenuIconTinter.tint(appContext, refreshItem, R.color.white);
    			addItem.setIcon(R.drawable.pencil_outline);
    			MenuIconTinter.tint(appContext, addItem, R.color.white);
    		} else {
    			refreshItem.setIcon(R.drawable.refresh);
    			MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
    			addItem.setIcon(R.drawable.pencil_outline);
    			MenuIconTinter.tint(appContext, addItem, R.color.grey600);
    		}
    	} catch (Exception ex) {
    		ErrorLogger.log(ex);
    	}
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        setMenuVisibility(true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.menu_new_conversation:
	        	// Without a sign-in, the sign-in screen opens instead; with one, the compose
	        	// screen is started for a result, which onActivityResult handles.
	        	if (!forumState.isSignedIn()) {
                	Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                	signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                	appContext.startActivity(signInIntent);	 
				} else {
		            Intent newConversationIntent = new Intent(appContext, ForumNewConversationActivity.class);
		            newConversationIntent.putExtra("ARG_MODULE_ID", moduleId);
		            getActivity().startActivityForResult(newConversationIntent, 8);
				}	
				            
	            break;
	        case R.id.menu_refresh:
				// A refresh is ignored while a load is still running, so pages from two tasks
				// cannot interleave in the adapter.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED){
		            if (conversationAdapter != null) {
		            	conversationAdapter.clear();
		            	conversationAdapter.notifyDataSetChanged();
		            	listView.setVisibility(View.GONE);
		            	emptyView.setVisibility(View.GONE);
		            }
		            
		            // Same reset as after a new conversation: pageIndex goes back to -1, the
		            // footer is restored, then page 0 is loaded.
		            pageIndex = -1;
		            restartPaging();
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				} 
		        break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
	    // Refresh is enabled each time the menu is prepared; the refresh handler itself ignores
	    // taps during a load.
	    menu.findItem(R.id.menu_refresh).setEnabled(true);
	    super.onPrepareOptionsMenu(menu);
    }
    
}

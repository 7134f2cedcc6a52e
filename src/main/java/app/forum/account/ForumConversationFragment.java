/*
 * Shows one forum conversation as swipeable pages, with one child fragment for each page of posts.
 * onCreate reads the module, the conversation id and the start page from its arguments. It takes
 * the conversation from the shared forum session and derives pageCount from the post count and the
 * configured page size. onViewCreated connects the pager, the adapter and the underline indicator,
 * and page changes reach onPageSelected. A reply with result code 1 bumps the post count,
 * recomputes pageCount and makes the adapter rebuild every page.
 */
package app.forum.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.viewpagerindicator.UnderlinePageIndicator;

import app.content.ArticleDisplay;
import app.core.data.forum.ConversationInfo;
import app.core.data.forum.ForumState;
import app.downloads.ViewPagerTransformer;
import app.ui.MenuIconTinter;
import app.util.ColorUtil;
import app.util.ErrorLogger;

import java.util.ArrayList;

import ke.news.kenya.R;

public class ForumConversationFragment extends Fragment implements ViewPager.OnPageChangeListener{
	public ApplicationContext appContext;

	/**
	 * Starts as the ARG_POSITION argument, but trackPage overwrites it with each selected
	 * position, so later it holds the latest page.
	 */
	public int startPage;
	public RtlViewPager pager;
	public UnderlinePageIndicator pageIndicator;
	public ConversationPagerAdapter pagerAdapter;
	public ConversationInfo conversation;
	/**
	 * The default of 10 is replaced in onCreate by the configured forum page size; it is the
	 * divisor for every page count, so a zero size would throw ArithmeticException.
	 */
	public int pageSize = 10;
	
	public Long moduleId;
	public com.appyet.data.Module module;	
	public String conversationId;
	public ForumState forumState;
	/**
	 * Number of pager pages, read live by the adapter's getCount; it is recomputed whenever
	 * postCount changes here.
	 */
	public int pageCount;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
		
		this.startPage = this.getArguments().getInt("ARG_POSITION");
		this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		this.module = appContext.dataManager.getModule(moduleId);
		this.forumState = appContext.forumManager.getForumState(moduleId);
		this.conversationId = this.getArguments().getString("ARG_CONVERSATION_ID");
		// Comes from the shared session rather than the arguments and may be null, which leaves
		// pageCount at 0 and the pager empty.
		this.conversation =	appContext.forumSession.conversation;
		this.pageSize = appContext.config.getForumPageSize();
		if(conversation != null) {
	    	// Integer division plus one, e.g. 25 posts with page size 10 gives 25/10 + 1 = 3
	    	// pages, and 0 posts still gives 1 page.
	    	pageCount = ((conversation.postCount/pageSize) + 1);
	    } else {
	    	pageCount = 0;
	    }
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		pager = getView().findViewById(R.id.pager);
		pager.setPageTransformer(true, new ViewPagerTransformer());
		// Reuses an existing adapter when the view is rebuilt on the same fragment instance
		// instead of creating a second one.
		if(pagerAdapter == null) {
			pagerAdapter = new ConversationPagerAdapter(this.getChildFragmentManager());
		}
        pager.setAdapter(pagerAdapter);         
        // The argument page is applied and tracked first, then a saved position, if present,
        // overrides it.
        pager.setCurrentItem(this.startPage); 
        this.trackPage(startPage);
        
        if (savedInstanceState != null)
        {
            // Reads the key written by onSaveInstanceState and falls back to page 0 when it is
            // absent.
            int pageItem = savedInstanceState.getInt("pageItem", 0);
            pager.setCurrentItem(pageItem);           
        }
        
        pageIndicator = getView().findViewById(R.id.indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setThumbWidth(130);
        pageIndicator.setCurrentItem(this.startPage);
        // The listener is set on the indicator, which is attached to the pager, so page events
        // reach onPageSelected through the indicator.
        pageIndicator.setOnPageChangeListener(this);
        pageIndicator.setSelectedColor(getResources().getColor(R.color.underline_page_indicator));
        
    	AppCompatActivity baseActivity = (AppCompatActivity) this.getActivity();    	
        ActionBar actionBar = baseActivity.getSupportActionBar();
    	// Enables the up arrow in the hosting activity's support action bar, so that activity must
    	// be an AppCompatActivity with an action bar.
    	actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
		super.onViewCreated(view, savedInstanceState);
	}	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    // Stores the current pager position so that onViewCreated can restore it after recreation.
	    savedInstanceState.putInt("pageItem", pager.getCurrentItem());
	}	
	
	/* Pager Adapter */
	
	public class ConversationPagerAdapter extends FragmentPagerAdapter {			 
        /**
         * Builds pages on demand from the child fragment manager, and its count follows the outer
         * pageCount field.
         */
        public ConversationPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public int getCount() {
            return pageCount;
        }
        
        // Pages are always rebuilt when the data set changes
        @Override
        public int getItemPosition(Object object) {
           return PagerAdapter.POSITION_NONE;
        }
 
        @Override
        public Fragment getItem(int position) {
        	// Each page fragment gets the page size, its zero-based index, the module id and the
        	// conversation id.
        	ConversationPageFragment fragment = new ConversationPageFragment();
        	fragment.setPageSize(pageSize);
       		fragment.setPage(position);
       		fragment.setModuleId(moduleId);
       		fragment.setConversationId(conversationId);
        	return fragment;
        }
	}		
	
	/**
	 * The title text comes from the session conversation and is colored to contrast with the
	 * theme's action bar background; a null conversation or an unparsable color is logged instead
	 * of thrown.
	 */
	public final void updateActionBarTitle() {
		try {
	        SpannableString s = new SpannableString(appContext.forumSession.conversation.title);
	        s.setSpan(new ForegroundColorSpan(ColorUtil.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(s);
    	}
    	catch (Exception ex)
    	{
    		ErrorLogger.log(ex);
    	} 		
	}
	
	/**
	 * Records the position in startPage and reports the same screen name for every page.
	 */
	public final void trackPage(int position) {
		try {
			startPage = position;
			appContext.analytics.trackScreen("ForumThread");
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		this.trackPage(position);
		
		AppCompatActivity baseActivity = (AppCompatActivity) this.getActivity();    	
		// Rebuilds the options menu on each page change, so onCreateOptionsMenu runs again and
		// re-evaluates reply visibility.
		baseActivity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.forum_conversation_option_menu, menu);			
		try {
			
			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem menuReply = menu.findItem(R.id.menu_reply);
			
			// Icons are tinted white when white contrasts with the action bar background, and
			// grey600 otherwise.
			if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE)
			{
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
				
				menuReply.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuReply, R.color.white);
			}
			else
			{
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
				
				menuReply.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuReply, R.color.grey600);
			}
			
			// Hides reply for a locked conversation; with a null conversation this throws after
			// the icons are set, and the catch logs it.
			menuReply.setVisible(!conversation.isLocked);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}		
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 6 and 9 are handled the same way; this fragment itself only launches 9,
		// from the reply menu item.
		if (requestCode == 6) {
			if (resultCode == 1) {
				if(conversation != null) {
					// Result code 1 counts as one new post, e.g. with page size 10, going from 19
					// to 20 posts takes pageCount from 2 to 3.
					conversation.postCount++;
					pageCount = ((conversation.postCount/pageSize) + 1);
			    } else {
			    	pageCount = 0;
			    }
				if (pagerAdapter != null)
					pagerAdapter.notifyDataSetChanged();
			}
		}  else 		
		if (requestCode == 9) {
			if (resultCode == 1) {
				if(conversation != null) {
					conversation.postCount++;
					pageCount = ((conversation.postCount/pageSize) + 1);
			    } else {
			    	pageCount = 0;
			    }
				if (pagerAdapter != null)
					pagerAdapter.notifyDataSetChanged();
			}
		}	
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		try
		{
			this.setMenuVisibility(true);
			// Refreshes the title on every resume, because the session conversation may have
			// changed while paused.
			this.updateActionBarTitle();
			
	        appContext.screenTracker
	        .setScreen(ArticleDisplay.ScreenType.FeedArticleView);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
		switch (item.getItemId()) {
		case R.id.menu_go_to:
			this.showPageSelectionDialog();
			break;
		case R.id.menu_refresh:
			if (pagerAdapter != null) {
				// Refresh only rebuilds the page fragments through the adapter; pageCount is not
				// recomputed.
				pagerAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.menu_reply:
			// Without a sign-in, the sign-in screen opens from the application context and no
			// result comes back.
			if (!forumState.isSignedIn()) {
				Intent i = new Intent(appContext, ForumSignInActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(i);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_CONVERSATION_ID", conversationId);
				// Request code 9 is matched in onActivityResult to count the new post.
				startActivityForResult(intent, 9); 
			}
			break;
			
		}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		// Returns the superclass result even for the items handled above.
		return super.onOptionsItemSelected(item);
	}		
	
	public void goToPreviousPage() {
		// Stays on page 0 instead of moving to a negative index.
		if (pager.getCurrentItem() != 0) {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}
	
	public void goToNextPage() {
		// Moves forward only while the current page is not the last one, pageCount - 1.
		if (pager.getCurrentItem() != pageCount - 1) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
	}
	
	public void goToFirstPage() {
		if (pager.getCurrentItem() != 0) {
			pager.setCurrentItem(0);
		}
	}
	
	public void goToLastPage() {
		if (pager.getCurrentItem() != pageCount - 1) {
			pager.setCurrentItem(pageCount - 1);
		}
	}	
	
	public void showPageSelectionDialog() {
		try {
	    	ArrayList<CharSequence> stringArrayList = new ArrayList<CharSequence>();
	    	// Recomputes the count from the current postCount rather than reading the pageCount
	    	// field.
	    	int subPageCount = ((conversation.postCount/pageSize) + 1);
	    	for (int i = 0; i < subPageCount; i++) {
	    		int startPostCount = i * pageSize + 1;
	    		int endPostCount = (i + 1) * pageSize;
	    		// The label's end is clamped to postCount + 1, e.g. with 25 posts and size 10 the
	    		// labels read 1-10, 11-20 and 21-26.
	    		if (endPostCount > conversation.postCount + 1) {
	    			endPostCount = conversation.postCount + 1;
	    		} 
	    		stringArrayList.add(getResources().getString(R.string.page) + " " + (i + 1) + " (" + startPostCount + "-" + endPostCount + ")");
	    	}
	    	final CharSequence[] items = stringArrayList.toArray(new CharSequence[stringArrayList.size()]);

	    	new MaterialAlertDialogBuilder(this.getActivity())
	    	        .setSingleChoiceItems(items, pager.getCurrentItem(), new DialogInterface.OnClickListener() {
	    	            @Override
	    	            public void onClick(DialogInterface dialog, int item) {
	    	            	pager.setCurrentItem(item);
	    	                dialog.dismiss();
	    	            }
	    	    }).show();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}

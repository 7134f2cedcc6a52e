/*
 * Shows a forum module's account screen as two cards built from the module's ForumState. The
 * account card's rows depend on sign-in state, and the links card offers people and statistics.
 * onActivityCreated reads the module id, hides both cards and starts ForumLoadTask, which loads
 * missing config and user data off the main thread and then rebuilds both cards. Each row stores
 * an action string, and its click listener maps that string to an activity launched with the
 * module id. An options-menu search field, shown in MainActivity, opens a search activity, and
 * signing out clears the stored credentials before syncing and reloading.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;
import app.ui.MenuIconTinter;
import app.core.data.forum.ForumState;
import app.util.ColorUtil;
import app.util.ErrorLogger;
import ke.news.kenya.R;

/**
 * Serves as both the query listener and the close listener for its own search view. appContext is
 * set in onCreate and forumState in onActivityCreated, and the menu, cards and tasks below read
 * both of them.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Read from the ARG_MODULE_ID argument. Every activity this screen starts gets it as
     * ARG_MODULE_ID, and it is the key passed to the forum manager's config, user and sync calls.
     */
    public long moduleId;
    /**
     * Found through the activity's view tree and kept GONE until a load finishes and a card has
     * been set on it.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    public ApplicationContext appContext;
    public ForumState forumState;
    /**
     * The latest load. The refresh item starts a new one only when this is null or finished, while
     * other reload paths replace it without that check.
     */
    public ForumLoadTask loadTask;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchItem = null;

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapsing the expanded action view closes the search field, so the bar is back to its
        // icon when the user returns from the results.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get parameters
        moduleId = getArguments().getLong("ARG_MODULE_ID");

        // Shared forum state for this module. The cards, the menu and both tasks read this
        // instance, and sign-out changes it in place.
        forumState = appContext.forumManager.getForumState(moduleId);

        // Both cards are hidden at this point so that no stale or empty card shows while the first
        // ForumLoadTask is running.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new ForumLoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            loadTask = new ForumLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        // Cast to the app's own context type, which exposes the forum manager, theme manager and
        // settings used throughout. The cast fails if the application object is of another type.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any exception here, for instance from a null forumState or a missing menu item, is only
        // logged, and the menu stays as inflated.
        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);
            // Search needs the forum to allow guest search or the user to be signed in. It is also
            // shown only when the host is MainActivity, and every other host hides it.
            if (forumState.isGuestSearchEnabled() || forumState.isSignedIn()) {
                // Display search items
                if (getActivity() instanceof MainActivity) {
                    searchItem.setVisible(true);
                    searchView = (SearchView) searchItem.getActionView();
                    configureSearchView();
                    // White icons when the action bar color calls for a white contrast
                    if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                        refresh.setIcon(R.drawable.refresh);
                        MenuIconTinter.tint(appContext, refresh, R.color.white);
                        searchItem.setIcon(R.drawable.magnify);
                        MenuIconTinter.tint(appContext, searchItem, R.color.white);
                    } else {
                        refresh.setIcon(R.drawable.refresh);
                        MenuIconTinter.tint(appContext, refresh, R.color.grey600);
                        searchItem.setIcon(R.drawable.magnify);
                        MenuIconTinter.tint(appContext, searchItem, R.color.grey600);
                    }
                } else {
                    searchItem.setVisible(false);
                }
            } else {
                // Hide search items
                searchItem.setVisible(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The status check keeps repeated taps from starting a second load while one is still
            // running. The super result is returned for every item, refresh included.
            case R.id.menu_refresh:
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new ForumLoadTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items show again whenever it resumes.
        setMenuVisibility(true);
    }

    /**
     * Skips the work when the view is gone, for example when a load finishes after the view has
     * been destroyed. A fade animation alone does not change visibility, so the listener sets the
     * bar to GONE at the end to stop it reappearing at full opacity.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOutFast = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutFast.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOutFast);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Expects searchView to be set already, as onCreateOptionsMenu does just before calling this.
     * It starts iconified, so only the magnifier shows until it is tapped.
     */
    public final void configureSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager sm = (SearchManager) appContext.getSystemService(android.content.Context.SEARCH_SERVICE);
            // The searchable configuration comes from the host activity's component and is applied
            // only when the search service is available. The query and close listeners are
            // attached whether or not that happens.
            if (null != sm) {
                SearchableInfo info = sm.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Shows the progress bar before a load. If this is called before the view exists, getView() is
     * null, and the resulting exception is logged instead of thrown.
     */
    public final void displayProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Hides the given progress bar once the fade-out animation ends. The start and repeat
     * callbacks are not used.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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

    /**
     * Card listing the forum's feature links. CardWithList builds its header and rows from the
     * overrides below when init() is called in ForumLoadTask.onPostExecute.
     */
    public class ForumLinksCard extends CardWithList {

        public List<CardWithList.ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            // Nothing in this card sets avatarUrl, so this header shows only the title and hides
            // its icon.
            ForumLinksHeader header = new ForumLinksHeader(getContext());
            header.setTitle(ForumAccountFragment.this.getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Rebuilt from forumState on each call, with People before Statistics and each row
            // gated by its own flag. With both flags off, the card gets a header and no rows.
            items = new ArrayList<CardWithList.ListObject>();

            if (forumState.isPeopleEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumState.isStatisticsEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject card, View convertView, ViewGroup parent) {
            // Fills a row from its item. The subtitle is not assigned anywhere in this file, so
            // the value text comes out empty. The icon is tinted with the value view's text colour
            // so it matches the theme's row colours.
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView iconView = convertView.findViewById(R.id.icon);

            ForumLinkItem item = (ForumLinkItem) card;
            labelView.setText(item.title);
            valueView.setText(item.subtitle);
            iconView.setImageResource(item.iconRes);
            iconView.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {

        }

        /**
         * Header that can show an avatar beside the title. When avatarUrl is empty, the icon is
         * hidden instead of showing a placeholder.
         */
        public class ForumLinksHeader extends CardHeader {

            public String avatarUrl;

            public ForumLinksHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView headerIcon = view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        // A null or empty avatarUrl hides the icon. Otherwise Fresco loads the
                        // URL, and setOldController lets the view reuse its previous controller. A
                        // parse or load setup failure is logged and leaves the icon as it was.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            headerIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                headerIcon.setController(Fresco.newDraweeControllerBuilder().
                                        setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).
                                        setAutoPlayAnimations(false).
                                        setOldController(headerIcon.getController()).
                                        build());
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }

                    TextView textTitle = view.findViewById(R.id.card_header_title);
                    if (textTitle != null) {
                        // mTitle holds the text given to setTitle in initCardHeader. The colour
                        // comes from the theme's title colour rather than from the layout.
                        textTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            textTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                }
            }
        }

        /**
         * Row for the links card. The constructor attaches the click listener, so each row routes
         * its own clicks using its action string.
         */
        public class ForumLinkItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            public ForumLinkItem(Card parentCard) {
                super(parentCard);
                setupClick();
            }

            public final void setupClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView listView, View listItemView, int listPosition, CardWithList.ListObject listCard) {
                        // Both rows built in initChildren set action, and equals() needs it to be
                        // non-null. An action matching neither branch does nothing.
                        ForumLinkItem card = (ForumLinkItem) listCard;
                        if (card.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

    }

    /**
     * Card whose rows follow sign-in state. A signed-out user with sign-up enabled gets Sign in
     * and Sign up. A signed-in user with messages on and conversations off gets Messages, Profile,
     * Settings and Sign out.
     */
    public class ForumAccountCard extends CardWithList {

        public List<CardWithList.ListObject> items;

        public ForumAccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumAccountHeader header = new ForumAccountHeader(getContext());
            // The user's name becomes the title and their avatar URL is passed on only when signed
            // in with a non-empty user name. Otherwise the generic account title is used and
            // avatarUrl stays null, so the header falls back to a default avatar.
            if (forumState.isSignedIn() && !TextUtils.isEmpty(forumState.user.userName)) {
                header.setTitle(forumState.user.userName);
                header.avatarUrl = forumState.user.avatarUrl;
            } else {
                header.setTitle(ForumAccountFragment.this.getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Rows are added in a fixed order. The sign-in and sign-up rows appear only when
            // signed out, and the message, conversation, profile, settings and sign-out rows only
            // when signed in.
            items = new ArrayList<CardWithList.ListObject>();

            if (!forumState.isSignedIn()) {
                ForumAccountItem item = new ForumAccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (!forumState.isSignedIn() && forumState.isSignUpEnabled()) {
                ForumAccountItem item = new ForumAccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumState.isSignedIn() && forumState.isMessageEnabled()) {
                ForumAccountItem item = new ForumAccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (forumState.isSignedIn() && forumState.isConversationEnabled()) {
                ForumAccountItem item = new ForumAccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (forumState.isSignedIn()) {
                ForumAccountItem item = new ForumAccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumState.isSignedIn()) {
                ForumAccountItem item = new ForumAccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.forum_settings);
                item.action = "SETTINGS";
                item.iconRes = R.drawable.pencil_outline;
                items.add(item);
            }

            if (forumState.isSignedIn()) {
                ForumAccountItem item = new ForumAccountItem(this);
                item.title = ForumAccountFragment.this.getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject card, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView iconView = convertView.findViewById(R.id.icon);

            ForumAccountItem item = (ForumAccountItem) card;
            labelView.setText(item.title);
            valueView.setText(item.subtitle);
            iconView.setImageResource(item.iconRes);
            iconView.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {

        }

        /**
         * Unlike the links header, an empty avatarUrl here shows a bundled default avatar that
         * matches the theme, so the icon slot is not hidden.
         */
        public class ForumAccountHeader extends CardHeader {

            public String avatarUrl;

            public ForumAccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // Set avatar
                    DraweeView headerIcon = view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        try {
                            // Each branch builds a fresh Fresco controller, either from a drawable
                            // resource id or from the parsed URL. It reuses the old controller and
                            // turns off animated playback.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    headerIcon.setController(Fresco.newDraweeControllerBuilder().
                                            setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).
                                            setAutoPlayAnimations(false).
                                            setOldController(headerIcon.getController()).
                                            build());
                                } else {
                                    headerIcon.setController(Fresco.newDraweeControllerBuilder().
                                            setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).
                                            setAutoPlayAnimations(false).
                                            setOldController(headerIcon.getController()).
                                            build());
                                }
                            } else {
                                headerIcon.setController(Fresco.newDraweeControllerBuilder().
                                        setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).
                                        setAutoPlayAnimations(false).
                                        setOldController(headerIcon.getController()).
                                        build());
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    TextView textTitle = view.findViewById(R.id.card_header_title);
                    if (textTitle != null) {
                        textTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            textTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                }
            }
        }

        /**
         * Row for the account card. The listener attached in its constructor maps the action
         * string to an activity, or to the sign-out dialog.
         */
        public class ForumAccountItem extends CardWithList.DefaultListObject {

            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            public ForumAccountItem(Card parentCard) {
                super(parentCard);
                setupClick();
            }

            public final void setupClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView listView, View listItemView, int listPosition, CardWithList.ListObject listCard) {
                        // The action is compared with each known string in turn, and an action
                        // with no match does nothing.
                        ForumAccountItem card = (ForumAccountItem) listCard;
                        if (card.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (card.action.equals("PROFILE")) {
                            // Signed-in state is checked again at click time because forumState
                            // may have changed since the card was built. The profile screen gets
                            // the current user's name and id along with the module id.
                            if (forumState.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumState.user.userName);
                                intent.putExtra("ARG_USER_ID", forumState.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (card.action.equals("SIGNIN")) {
                            // Sign-in and sign-up are launched through the host activity with
                            // request codes 3 and 7. Other rows use the application context's
                            // startActivity.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                        } else if (card.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                        } else if (card.action.equals("SIGNOUT")) {
                            // Asks for confirmation first. The No button has no listener, so it
                            // only closes the dialog.
                            new MaterialAlertDialogBuilder(ForumAccountFragment.this.getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
                                    .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Clearing the in-memory user means the next
                                                    // ForumLoadTask takes its sign-in branch. That
                                                    // branch reads the stored credentials, which are
                                                    // cleared on the next two lines.
                                                    forumState.user = null;
                                                    appContext.settings.setForumUserName(forumState, null);
                                                    appContext.settings.setForumPassword(forumState, null);
                                                    // The sync runs on its own. Nothing here waits for
                                                    // it before the reload below starts, so the two can
                                                    // overlap.
                                                    new ForumSyncTask().execute();
                                                    // MainActivity rebuilds the forum screen; another
                                                    // host gets the cards reloaded here.
                                                    if (ForumAccountFragment.this.getActivity() instanceof MainActivity) {
                                                        ((MainActivity) ForumAccountFragment.this.getActivity()).refreshModule(true, false, moduleId);
                                                    } else {
                                                        loadTask = new ForumLoadTask();
                                                        loadTask.execute();
                                                    }
                                                }
                                            }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads whatever forum data is missing and then rebuilds both cards on the main thread.
     */
    public class ForumLoadTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Runs before the background work, so the progress bar is visible while config and
            // user data load.
            displayProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config is fetched only while forumState has none, so later reloads reuse it.
                if (forumState.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // When a user is already loaded, nothing is fetched, and a refresh only rebuilds
                // the cards from cached state. Otherwise it signs in with the stored credentials
                // if the manager is not signed in, and then loads the user.
                if (forumState.user == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        String userName = appContext.settings.getForumUserName(forumState);
                        String password = appContext.settings.getForumPassword(forumState);
                        appContext.forumManager.signIn(userName, password);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }
                // Any exception is logged and turned into false. onPostExecute ignores the result
                // and builds the cards either way from what forumState holds.
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Building the cards calls the fragment's getString, which fails once the fragment is
            // detached, so a late result is dropped here.
            if (!isAdded()) return;

            ForumAccountCard accountCard = new ForumAccountCard(appContext);
            accountCard.init();
            // The first load attaches a new card to the view, and later loads replace the existing
            // one in place.
            if (ForumAccountFragment.this.accountCard.getCard() == null) {
                ForumAccountFragment.this.accountCard.setCard(accountCard);
            } else {
                ForumAccountFragment.this.accountCard.replaceCard(accountCard);
            }
            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            // Load Forum Links
            ForumLinksCard forumCard = new ForumLinksCard(appContext);
            forumCard.init();
            if (ForumAccountFragment.this.forumCard.getCard() == null) {
                ForumAccountFragment.this.forumCard.setCard(forumCard);
            } else {
                ForumAccountFragment.this.forumCard.replaceCard(forumCard);
            }
            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
            // Runs after both cards are shown, so the progress bar fades out over the finished
            // content.
            fadeOutProgress();
        }
    }

    /**
     * Runs the forum manager's sync for this module and then its reset, both on the background
     * thread. It is started after sign-out.
     */
    public class ForumSyncTask extends BackgroundTask<Void, Void, Void> {

        public boolean synced;

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public Void doInBackground(Void... params) {
            // The sync result is stored in synced. This file does not read it.
            synced = appContext.forumManager.sync(moduleId);
            appContext.forumManager.reset();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Ends with no UI work. The only check is whether the fragment is still added.
                if (!isAdded()) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
}

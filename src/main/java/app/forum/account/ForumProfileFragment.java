/*
 * Loads one forum user's profile in the background and shows it as a card of label and value rows,
 * or an empty view when nothing can be shown. onActivityCreated reads the module and the optional
 * user name or id from the arguments, hides both result views and starts a ProfileLoadTask. The
 * task shows the progress bar, fetches a ServiceResult<UserProfile> through the forum manager,
 * turns the profile's non-null fields into ProfileDetailItems for a ProfileInfoCard, then fades
 * the progress bar out. The refresh menu item and a result for request 111 start the task again,
 * and a submitted query opens the forum search for this module.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.common.BackgroundTask;
import app.ui.MenuIconTinter;
import app.service.ServiceCalls;
import app.core.model.ProfileDetailItem;
import app.core.data.forum.ForumState;
import app.core.model.forum.UserProfile;
import app.util.ColorUtil;
import app.util.ErrorLogger;
import app.core.util.TimeFormatter;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ForumProfileFragment extends Fragment implements
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener{
    /**
     * Read from the arguments; it selects the ForumState and is passed to every forum manager call
     * and to the search intent.
     */
    public long moduleId;

    public ApplicationContext appContext;
    public ForumState forumState;

    public CardViewNative statsCard;
    public TextView emptyView;
    public UserProfile userProfile;
    /**
     * Set only when the arguments hold ARG_USER_NAME or ARG_USER_ID; when both stay null the task
     * loads the signed-in user's own profile.
     */
    public String userName;
    public String userId;

    /**
     * The most recently started load; the refresh item checks its status so a new load starts only
     * after the last one finished.
     */
    public ProfileLoadTask loadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = this.getArguments();

        // Bundle.getLong gives 0 when the key is absent.
        moduleId = bundle.getLong("ARG_MODULE_ID");
        if(bundle.containsKey("ARG_USER_NAME")) {
            userName = bundle.getString("ARG_USER_NAME");
        }
        if(bundle.containsKey("ARG_USER_ID")) {
            userId = bundle.getString("ARG_USER_ID");
        }

        // Per-module forum state. ProfileLoadTask reads its config and user.
        forumState = appContext.forumManager.getForumState(moduleId);

        // The views are found through the activity rather than getView(), and both start hidden so
        // neither shows before a result arrives.
        statsCard = getActivity().findViewById(ke.news.kenya.R.id.card_profile_stats);
        statsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(ke.news.kenya.R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Assigning the field before execute lets the refresh item see this load as running.
        loadTask = new ProfileLoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 111 reloads the profile whatever the resultCode is.
        switch (requestCode) {
            case 111:
                loadTask = new ProfileLoadTask();
                loadTask.execute();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        // Cached here because onCreateView and onActivityCreated both run after onCreate and read
        // the theme and forum manager from it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ke.news.kenya.R.menu.forum_profile_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(ke.news.kenya.R.id.menu_refresh);

            // A white contrast color means the action bar background is dark, so the refresh icon
            // is tinted white; otherwise it is tinted grey600. Both branches set the same icon and
            // differ only in tint.
            if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(ke.news.kenya.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, ke.news.kenya.R.color.white);
            } else {
                refreshItem.setIcon(ke.news.kenya.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, ke.news.kenya.R.color.grey600);
            }
        } catch (Exception e) {
            // A failure while tinting is logged, and the inflated menu stays in place.
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v;
        // The dark and light layouts are chosen here; ProfileInfoCard makes the same theme choice
        // for its rows.
        if (appContext.themeManager.isDarkTheme()) {
            v = inflater.inflate(ke.news.kenya.R.layout.forum_profile_dark, null);
        } else {
            v = inflater.inflate(ke.news.kenya.R.layout.forum_profile_light, null);
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ke.news.kenya.R.id.menu_refresh:
                // Taps during a running load are ignored, so two loads never write the card at
                // once from this path.
                if(loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new ProfileLoadTask();
                    loadTask.execute();
                }
                break;
        }
        // Super's result is returned even after handling refresh.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    public final void hideProgress() {
        try {
            // With no view there is no progress bar to hide. The fade animation's listener sets
            // GONE at its end, because the bar would show again once the animation stops.
            if (getView() != null) {
                final ProgressBar progressView = getView().findViewById(ke.news.kenya.R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), ke.news.kenya.R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHideListener(progressView));
                progressView.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // No view check here: a missing view throws, and that is caught and logged.
            ProgressBar progressView = getView().findViewById(ke.news.kenya.R.id.progress);
            progressView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search activity is started from the application context with the module id and the
        // submitted text; returning true marks the submit as handled.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        return true;
    }

    /**
     * Hides its ProgressBar when the fade-out ends, which keeps the bar from reappearing after the
     * animation.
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
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Card with one row per ProfileDetailItem. setProfileItems must run before initChildren,
     * because initChildren iterates profileItems without a null check.
     */
    public class ProfileInfoCard extends CardWithList {
        /**
         * The items given to setProfileItems; rows holds the list objects built from them in
         * initChildren.
         */
        public List<ProfileDetailItem> profileItems;
        public List<CardWithList.ListObject> rows;

        public ProfileInfoCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the same dark or light theme as the fragment layout.
            if (appContext.themeManager.isDarkTheme()) {
                return ke.news.kenya.R.layout.forum_profile_cardwithlist_item_dark;
            } else {
                return ke.news.kenya.R.layout.forum_profile_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {

        }

        @Override
        public CardHeader initCardHeader() {
            // The title falls back to the generic info string when no profile is loaded or its
            // display name is empty, and an empty avatar URL becomes null so the header shows the
            // default avatar.
            ProfileHeaderCard header = new ProfileHeaderCard(getContext());
            if(userProfile != null && !TextUtils.isEmpty(userProfile.displayName)) {
                header.setTitle(userProfile.displayName);
            } else {
                header.setTitle(getString(ke.news.kenya.R.string.info));
            }
            if(userProfile != null && !TextUtils.isEmpty(userProfile.avatarUrl)) {
                header.avatarUrl = userProfile.avatarUrl;
            } else {
                header.avatarUrl = null;
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            rows = new ArrayList<CardWithList.ListObject>();
            // One row per item in list order, each with the same outline label icon.
            for (ProfileDetailItem profileItem : profileItems) {
                ProfileInfoRow row = new ProfileInfoRow(this);
                row.label = profileItem.label;
                row.value = profileItem.value;
                row.icon = ke.news.kenya.R.drawable.label_variant_outline;

                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject card, View view, ViewGroup viewGroup) {
            TextView textLabel = view.findViewById(ke.news.kenya.R.id.row_label);
            TextView textValue = view.findViewById(ke.news.kenya.R.id.row_value);
            ImageView icon = view.findViewById(ke.news.kenya.R.id.icon);

            ProfileInfoRow row = (ProfileInfoRow) card;

            textLabel.setText(row.label);
            // Values over 20 characters are cut to their first 19 plus "...": a 25-character value
            // shows 19 characters and the dots, 22 in all, while a 20-character value is shown
            // whole.
            if (row.value.length() > 20) {
                textValue.setText(row.value.substring(0, 19) + "...");
            } else {
                textValue.setText(row.value);
            }
            icon.setImageResource(row.icon);
            // The icon takes the value text's color, so it follows the theme of the inflated row
            // layout.
            icon.setColorFilter(textValue.getCurrentTextColor());

            return view;
        }

        /**
         * The list is stored before init() because init() builds the card's header and children,
         * and initChildren reads profileItems.
         */
        public void setProfileItems(List<ProfileDetailItem> profileItems) {
            this.profileItems = profileItems;
            init();
        }

        public class ProfileInfoRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int icon;

            public ProfileInfoRow(Card parentCard) {
                super(parentCard);

                // Tapping a row shows its full value in a long Toast, which recovers text that
                // setupChildView truncated.
                initClickListener();
            }

            public final void initClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject card) {
                        ProfileInfoRow row = (ProfileInfoRow) card;

                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public class ProfileHeaderCard extends CardHeader {
            /**
             * Null or empty selects the theme's default avatar drawable; otherwise the URL is
             * loaded.
             */
            public String avatarUrl;

            public ProfileHeaderCard(Context context) {
                super(context, ke.news.kenya.R.layout.forum_profile_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup viewGroup, View view) {

                if (view != null) {
                    // Each branch passes the current controller as the old one so Fresco can reuse
                    // it, and keeps animated images from playing.
                    final DraweeView draweeView = view.findViewById(ke.news.kenya.R.id.card_header_ico);
                    if (draweeView != null) {
                        try {
                            if(TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    draweeView.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(ke.news.kenya.R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(draweeView.getController())
                                                    .build());
                                } else {
                                    draweeView.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(ke.news.kenya.R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(draweeView.getController())
                                                    .build());
                                }
                            } else {
                                draweeView.setController(Fresco.newDraweeControllerBuilder()
                                        .setUri(Uri.parse(avatarUrl))
                                        .setAutoPlayAnimations(false)
                                        .setOldController(draweeView.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            // An image failure is logged and the title below is still filled in.
                            ErrorLogger.log(ex);
                        }
                    }
                    final TextView titleView = view.findViewById(ke.news.kenya.R.id.card_header_title);
                    if (titleView != null) {
                        // mTitle is the value given to setTitle in initCardHeader; its color
                        // follows the theme.
                        titleView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(ke.news.kenya.R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(ke.news.kenya.R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the profile fetch off the UI thread; a null result means nothing was fetched, either by
     * choice or after a logged exception.
     */
    public class ProfileLoadTask extends BackgroundTask<Void, Void, ServiceCalls.ServiceResult<UserProfile>> {

        public ProfileLoadTask() {
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ServiceCalls.ServiceResult<UserProfile> doInBackground(Void... params) {
            try {
                // The forum config is loaded only while the state has none, so later loads skip
                // it.
                if(forumState.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // Either a name or an id selects another user; both are passed as they are,
                // possibly one null.
                if(userName != null || userId != null) {
                    return appContext.forumManager.getUserProfile(moduleId, userName, userId);
                } else {
                    // For the own profile, a stored session is restored into the manager first if
                    // it has none, and then the current user is fetched. This is skipped once
                    // the user is known.
                    if(forumState.user == null) {
                        if(!appContext.forumManager.isSignedIn()) {
                            final String storedUserName = appContext.settings.getForumUserName(forumState);
                            final String storedPassword = appContext.settings.getForumPassword(forumState);
                            appContext.forumManager.signIn(storedUserName, storedPassword);
                        }
                        appContext.forumManager.loadUser(moduleId);
                    }
                    // If no sign-in is in place after the restore attempt, control falls through
                    // to return null, which shows the empty view without a Toast.
                    if (forumState.isSignedIn())
                        return appContext.forumManager.getUserProfile(moduleId, forumState.user.userName, forumState.user.userId);
                }
                return null;
            } catch (Exception ex) {
                // Any failure in config, sign-in or fetch is logged and reported as a null result.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceCalls.ServiceResult<UserProfile> result) {
            // A result that arrives after the fragment is detached is dropped, since getString and
            // the views need an attached fragment.
            if (!isAdded()) {
                return;
            }
            if (result != null && result.success && result.data != null) {
                // Rows are built in a fixed order: online, last activity, registration, posts,
                // following, followers, then custom fields; each null field is skipped.
                userProfile = result.data;

                List<ProfileDetailItem> profileItemList = new ArrayList<>();
                if (userProfile.online != null) {
                    ProfileDetailItem profileItem = new ProfileDetailItem();
                    profileItem.label = getString(ke.news.kenya.R.string.online);
                    // The online flag is shown as the localized yes or no.
                    profileItem.value = userProfile.online ? getString(ke.news.kenya.R.string.yes) : getString(ke.news.kenya.R.string.no);
                    profileItemList.add(profileItem);
                }
                if (userProfile.lastActivity != null) {
                    ProfileDetailItem profileItem = new ProfileDetailItem();
                    profileItem.label = getString(ke.news.kenya.R.string.last_activity);
                    // Both timestamps are formatted in the device's default time zone.
                    profileItem.value = TimeFormatter.format(appContext, userProfile.lastActivity, TimeZone.getDefault());
                    profileItemList.add(profileItem);
                }
                if (userProfile.registeredOn != null) {
                    ProfileDetailItem profileItem = new ProfileDetailItem();
                    profileItem.label = getString(ke.news.kenya.R.string.register_on);
                    profileItem.value = TimeFormatter.format(appContext, userProfile.registeredOn, TimeZone.getDefault());
                    profileItemList.add(profileItem);
                }
                if (userProfile.postCount != null) {
                    ProfileDetailItem profileItem = new ProfileDetailItem();
                    profileItem.label = getString(ke.news.kenya.R.string.post_count);
                    profileItem.value = userProfile.postCount.toString();
                    profileItemList.add(profileItem);
                }
                if (userProfile.followingCount != null) {
                    ProfileDetailItem profileItem = new ProfileDetailItem();
                    profileItem.label = getString(ke.news.kenya.R.string.following_count);
                    profileItem.value = userProfile.followingCount.toString();
                    profileItemList.add(profileItem);
                }
                if (userProfile.followerCount != null) {
                    ProfileDetailItem profileItem = new ProfileDetailItem();
                    profileItem.label = getString(ke.news.kenya.R.string.follower_count);
                    profileItem.value = userProfile.followerCount.toString();
                    profileItemList.add(profileItem);
                }
                if (userProfile.customFields != null) {
                    for (ProfileDetailItem profileItem : userProfile.customFields) {
                        // Skip entries without a label or a value
                        if (TextUtils.isEmpty(profileItem.label) || TextUtils.isEmpty(profileItem.value))
                            continue;

                        // Custom fields are copied into new items instead of reusing the profile's
                        // objects.
                        ProfileDetailItem customItem = new ProfileDetailItem();
                        customItem.label = profileItem.label;
                        customItem.value = profileItem.value;
                        profileItemList.add(customItem);
                    }
                }

                // A profile with every field null and no usable custom field gives an empty list
                // and the empty view.
                if (profileItemList.size() > 0) {
                    ProfileInfoCard profileInfoCard = new ProfileInfoCard(appContext);
                    profileInfoCard.setProfileItems(profileItemList);
                    // Set card in the cardView
                    if (statsCard.getCard() == null)
                        statsCard.setCard(profileInfoCard);
                    else
                        statsCard.replaceCard(profileInfoCard);
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            else {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // Show error message else
                // A Toast appears only for a non-empty server message. A null result shows only
                // the empty view.
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }
            // Reached on both success and failure once the fragment is attached, so the progress
            // bar shown in onPreExecute is faded out.
            hideProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }
}

/*
 * Shows the explore modules as a reorderable list of channel rows. From it the user can add
 * modules through a selector, create, edit or delete groups, and switch a module's tab state.
 * LoadModulesTask reads modules and feeds off the main thread and builds ChannelItem rows. On the
 * main thread it publishes them to channelItems, ensures the grid and adapter exist via
 * updateLayout, and hands the rows to the adapter. The add, delete and group-editor paths each end
 * by running LoadModulesTask again. SaveOrderTask and UpdateModuleVisibilityTask write changes
 * without reloading. Scroll position survives recreation and grid rebuilds through listState.
 */
package app.downloads;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.fragment.adapter.ExploreChannelTabAdapter;
import com.appyet.view.GridSpacingDecoration;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kyleduo.switchbutton.SwitchButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import ui.bottomsheet.BottomSheetMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.player.dialog.MaxWidthBottomSheetDialog;
import com.chad.library.adapter.base.animation.AlphaInAnimation;
import app.core.util.DimensionUtils;
import app.util.ErrorLogger;
import app.core.theme.ThemeHelper;
import app.common.BackgroundTask;
import app.common.MediaTitleFormatter;
import app.feed.config.ThumbnailSettings;

import ke.news.kenya.R;

public class ExploreChannelTabFragment extends Fragment implements ObservableScrollViewCallbacks {
    private MainActivity mainActivity;
    private ApplicationContext appContext;
    /**
     * Stays -1 until onActivityCreated records the real orientation. onConfigurationChanged and
     * onResume compare against it to decide whether the layout needs work.
     */
    private int orientation = -1;

    /**
     * Read from the "ModuleId" argument in onActivityCreated and stored as the last module each
     * time the fragment resumes.
     */
    private Long moduleId;

    /**
     * Overwritten by each LoadModulesTask run on its background thread with the current explore
     * modules.
     */
    private List<Module> modules = null;
    /**
     * Maps a module id to its feed. Rebuilt on every load, and when two feeds share a module id
     * the later one in the list wins.
     */
    private Hashtable<Long, Feed> feedsById;
    private ObservableRecyclerView recyclerView;
    private ExploreChannelTabAdapter adapter;
    private MenuItem searchMenuItem = null;
    /**
     * True when the window is at least 600 dp wide. Set by configureGridLayout and read by the
     * span lookup.
     */
    private boolean isWideScreen;


    /**
     * Saved layout-manager state, holding the scroll position. It is filled by
     * onSaveInstanceState, onViewStateRestored and updateLayout before a rebuild, and applied to
     * each new manager in configureGridLayout.
     */
    private Parcelable listState;
    /**
     * The rows the adapter shows, replaced only on the main thread in
     * LoadModulesTask.onPostExecute. The span lookup, the item menu and the switch handler all
     * index into it by position.
     */
    private List<ChannelItem> channelItems;

    /**
     * Created in onActivityCreated and handed to the adapter when updateLayout first builds it. It
     * must therefore exist before the first load reaches onPostExecute.
     */
    private OnItemDragListener dragListener;

    /**
     * Builds a one-column GridLayoutManager, restores any saved scroll state into it, installs it,
     * and then removes every item decoration. Callers add their own decoration afterwards.
     */
    private void configureGridLayout() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final float density = getResources().getDisplayMetrics().density;
        // Converts pixels to dp. For example, 1080 px at density 2.625 is about 411 dp, which is
        // not wide, while 1600 px at density 2.0 is 800 dp, which is wide.
        final float widthDp = outMetrics.widthPixels / density;

        isWideScreen = (widthDp >= 600);

        int colCount = 1;

        RecyclerView.LayoutManager layoutManager;
        GridLayoutManager gridLayoutManager;
        gridLayoutManager = new GridLayoutManager(appContext, colCount);
        // Every branch returns 1, so with a single column each row fills the full width whatever
        // its type or the screen width.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (channelItems != null && position >= 0 && position < channelItems.size()
                        && (channelItems.get(position).type != null && (channelItems.get(position).type.equals("_HEADER") || channelItems.get(position).type.equals("_GROUP") || channelItems.get(position).type.equals("_SEARCH")) && isWideScreen)) {
                    return 1;
                } else if (channelItems == null || position < 0 || position >= channelItems.size()) {
                    return 1;
                }

                return 1;

            }
        });
        layoutManager = gridLayoutManager;

        // Restoring into the manager before it is attached lets the saved position apply once the
        // rows load.
        if (listState != null) {
            gridLayoutManager.onRestoreInstanceState(listState);
        }

        recyclerView.setLayoutManager(layoutManager);
        // Clearing here means that rebuilding the grid never leaves an older spacing decoration
        // under the new one.
        clearItemDecorations();
    }

    /**
     * Always removes index 0 until none remain, since each removal shifts the remaining
     * decorations down one slot.
     */
    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * The casts require the host activity to be MainActivity and its application to be
     * ApplicationContext; any other host throws ClassCastException here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates with no parent, so the layout's root attributes are not tied to a container.
        return inflater.inflate(R.layout.explore_channel_tab_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All setup runs inside one try block. A failure is logged and leaves later fields such as
        // recyclerView or dragListener unset.
        super.onActivityCreated(savedInstanceState);

        try {
            final View view = getView();
            // Bundle.getLong returns 0 when the "ModuleId" key is absent.
            moduleId = getArguments().getLong("ModuleId");

            orientation = getActivity().getResources().getConfiguration().orientation;
            recyclerView = view.findViewById(R.id.home_recycler);
            recyclerView.setHasFixedSize(true);

            initViews();
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            if (appContext.themeManager.isDarkTheme()) {
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            } else {
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.card_background_light));
            }

            // During a drag the row's background fades over 300 ms from its resting shade to a
            // highlight shade, and fades back when the drag ends. The fade needs API 21 for
            // ofArgb. On older devices the colour does not change, but the new order is still
            // saved.
            dragListener = new OnItemDragListener() {
                @Override
                public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int position) {
                    final BaseViewHolder holder = (BaseViewHolder) viewHolder;

                    int color;
                    int colorTo;
                    if (appContext.themeManager.isDarkTheme()) {
                        color = Color.parseColor("#454545");
                        colorTo = Color.parseColor("#343434");
                    } else {
                        color = Color.parseColor("#E3E3E3");
                        colorTo = Color.parseColor("#F4F4F4");
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The end animation runs from the first colour to the second, the reverse
                        // of onItemDragStart, so the row returns to the shade the start animation
                        // began from.
                        ValueAnimator colorAnimation = ValueAnimator.ofArgb(color, colorTo);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                holder.itemView.setBackgroundColor((int) animator.getAnimatedValue());
                            }
                        });
                        colorAnimation.setDuration(300);
                        colorAnimation.start();
                    }

                    // Runs after the adapter has already moved the item, so the ids it saves
                    // follow the order now on screen.
                    new SaveOrderTask().execute();
                }

                @Override
                public void onItemDragMoving(RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos) {

                }

                @Override
                public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int position) {
                    final BaseViewHolder holder = (BaseViewHolder) viewHolder;

                    int color;
                    int colorTo;
                    if (appContext.themeManager.isDarkTheme()) {
                        color = Color.parseColor("#454545");
                        colorTo = Color.parseColor("#343434");
                    } else {
                        color = Color.parseColor("#E3E3E3");
                        colorTo = Color.parseColor("#F4F4F4");
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The arguments are swapped relative to onItemDragEnd, so the start fade
                        // goes from the resting shade to the highlight.
                        ValueAnimator colorAnimation = ValueAnimator.ofArgb(colorTo, color);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                holder.itemView.setBackgroundColor((int) animator.getAnimatedValue());
                            }
                        });
                        colorAnimation.setDuration(300);
                        colorAnimation.start();
                    }
                }
            };

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Offers two actions in a bottom sheet: adding existing modules through the selector, or
     * creating a new group. The sheet is dismissed before the chosen action opens its own dialog.
     */
    private void showAddContextMenu() {
        int theme = R.style.BottomSheetDialogLight;
        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        }
        final MaxWidthBottomSheetDialog bottomSheet = new MaxWidthBottomSheetDialog(getActivity(), theme);
        final BottomSheetMenu popupMenu = new BottomSheetMenu(getActivity(), BottomSheetMenu.Type.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem navItem) {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                // The channel item opens the module selector and the group item opens an empty
                // group editor; any other id only closes the sheet.
                if (navItem.getItemId() == R.id.explore_channel_tab_add_context_menu_channel) {
                    showModuleSelector();
                } else {
                    if (navItem.getItemId() == R.id.explore_channel_tab_add_context_menu_channel_group) {
                        showGroupEditor(null);
                    }
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        popupMenu.inflateMenu(R.menu.explore_channel_tab_add_context_menu, new ArrayList<>());

        if (appContext.themeManager.isDarkTheme()) {
            popupMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            popupMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Expands the sheet fully and skips the collapsed state, so all menu items show at once
        // and dragging it down closes it rather than half-collapsing it.
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        bottomSheet.setContentView(popupMenu);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setCancelable(true);
        bottomSheet.show();
    }

    /**
     * position is the index the child-click handler received and is used directly against
     * channelItems. Edit opens the group editor for that row's module, and delete first asks for
     * confirmation.
     */
    private void showItemContextMenu(final int position) {
        int theme = R.style.BottomSheetDialogLight;
        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        }
        final MaxWidthBottomSheetDialog bottomSheet = new MaxWidthBottomSheetDialog(getActivity(), theme);
        final BottomSheetMenu popupMenu = new BottomSheetMenu(getActivity(), BottomSheetMenu.Type.LIST, null, new BottomSheetMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem navItem) {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                if (navItem.getItemId() == R.id.explore_channel_tab_item_context_menu_edit) {
                    showGroupEditor(channelItems.get(position).moduleId);
                } else {
                    if (navItem.getItemId() == R.id.explore_channel_tab_item_context_menu_delete) {
                        SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

                        dialog.setContentText(getResources().getString(R.string.confirm_message));
                        dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
                        dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
                        dialog.setCancelable(true);
                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Deletion runs only after the user confirms; DeleteGroupTask
                                // reloads the list when it finishes.
                                new DeleteGroupTask(channelItems.get(position)).execute();
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                        // Cancel only closes the dialog, so nothing is deleted.
                        dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                        dialog.show();
                    }
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());


        popupMenu.inflateMenu(R.menu.explore_channel_tab_item_context_menu, new ArrayList<>());

        if (appContext.themeManager.isDarkTheme()) {
            popupMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            popupMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        bottomSheet.setContentView(popupMenu);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setCancelable(true);
        bottomSheet.show();
    }

    /**
     * A null moduleId opens the editor for a new group. Closing the editor always reloads the
     * list, whether or not anything was saved.
     */
    private void showGroupEditor(Long moduleId) {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final ExploreChannelSheet editorDialog = new ExploreChannelSheet();
        editorDialog.setModuleId(moduleId);
        editorDialog.setListener(new ExploreChannelSheet.DismissListener() {
            @Override
            public void dismiss() {
                new LoadModulesTask().execute();
            }
        });

        editorDialog.show(fm, "ExploreChannelGroupFragment");
    }

    /**
     * Opens the selector limited to the module types listed below. The selection it returns is
     * handed to AddModulesTask, which works out what to mark added or not added.
     */
    private void showModuleSelector() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final ModuleSelectorSheet selectorDialog = new ModuleSelectorSheet();
        List<String> types = new ArrayList<>();
        types.add("Feed");
        types.add("FeedQuery");
        types.add("FeedGroup");
        types.add("Media");
        types.add("Local.Audio");
        types.add("Local.Video");
        types.add("Local.Image");
        types.add("FeedGroup");


        selectorDialog.setAllowedTypes(types);
        selectorDialog.setSelectionListener(new ModuleSelectorSheet.SelectionListener() {
            @Override
            public void onModulesSelected(List<ModuleSelectorSheet.ListItem> items) {
                // An empty result starts no task. A non-empty result whose entries are all
                // unselected still runs and unmarks every preselected one.
                if (items.size() > 0) {
                    new AddModulesTask(items).execute();
                }
            }
        });

        selectorDialog.show(fm, "ModuleSelectorFragment");
    }

    /**
     * The theme is reapplied on every configuration change. The grid is rebuilt only when the
     * orientation really changed, and passing true makes updateLayout save the scroll position
     * first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeHelper.applyTheme(getActivity());
            if (orientation != newConfig.orientation) {
                orientation = newConfig.orientation;
                updateLayout(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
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
    public void onViewStateRestored(Bundle savedInstanceState) {
        // On recreation, the scroll state saved under "LIST_STATE_KEY" is put back into listState,
        // where configureGridLayout picks it up.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onPause() {
        // Collapses an expanded search action view so it is not left open when the fragment
        // returns.
        super.onPause();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the rows every time the fragment becomes visible, so changes made elsewhere show
        // up.
        setMenuVisibility(true);

        new LoadModulesTask().execute();

        // If the orientation changed while paused, updateLayout(false) keeps an existing layout
        // manager and only makes sure a grid and adapter exist. The recorded orientation is then
        // brought up to date.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            updateLayout(false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // Records this tab's module id as the last one shown.
        appContext.settings.setLastModuleId(moduleId);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * When a gesture ends, an UP scroll hides the toolbar and media controller, and a DOWN scroll
     * shows them. The visibility checks stop repeated hide or show calls. The soft keyboard is
     * hidden after every gesture, whatever the direction.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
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
        InputMethodManager imm = (InputMethodManager) appContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initViews() {

    }

    /**
     * Does two separate jobs. It ensures a layout manager, building a new one when none exists or
     * when changeSpanCount is true. It also creates the adapter once and attaches it. It returns
     * early when the fragment has no activity.
     */
    private void updateLayout(final boolean changeSpanCount) {
        if (getActivity() == null) {
            return;
        }

        if (changeSpanCount && recyclerView.getLayoutManager() != null) {
            // The old manager's scroll state is captured before configureGridLayout replaces it,
            // so the new grid opens at the same position.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        if (recyclerView.getLayoutManager() == null || changeSpanCount) {
            configureGridLayout();

            // Decorations go on after configureGridLayout, which removes all existing ones.
            // Rebuilding therefore never stacks spacing. The spacing is 3 dp around each cell and
            // 0 dp above the first and below the last row.
            int spacing = DimensionUtils.dpToPx(appContext, 3);
            int edgePadding = DimensionUtils.dpToPx(appContext, 0);
            recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, edgePadding, edgePadding));

        }

        // The adapter is built only once per fragment instance. Later calls only reattach it if
        // the RecyclerView lost it.
        if (adapter == null || recyclerView.getAdapter() == null) {
            if (adapter == null) {

                // Starts with no rows. LoadModulesTask later fills it through setNewInstance.
                adapter = new ExploreChannelTabAdapter(appContext, new ArrayList<ChannelItem>(), R.layout.explore_group_list_item_circle);
                int headerResourceId = R.layout.explore_channel_tab_header;

                // A different header layout is used when the activity has no tab bar. Its tag bar
                // is tinted with the theme's primary colour.
                if (!mainActivity.hasTabBar()) {
                    headerResourceId = R.layout.explore_channel_tab_header_notab;
                }
                View header = getLayoutInflater().inflate(headerResourceId, recyclerView, false);
                header.findViewById(R.id.group_bar_tag).setBackgroundColor(appContext.themeManager.getPrimaryColor());

                View footer = getLayoutInflater().inflate(R.layout.explore_group_list_footer, recyclerView, false);
                final FloatingActionButton floatingActionButton = getView().findViewById(R.id.float_action_button);
                // The floating button offers the add menu when group creation is allowed, and
                // otherwise goes straight to the module selector.
                floatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appContext.metadata.MetadataSetting.IsAllowExploreCreateGroup) {
                            showAddContextMenu();
                        } else {
                            showModuleSelector();
                        }
                    }
                });

                adapter.addHeaderView(header);
                adapter.addFooterView(footer);
                // Only these two child views report clicks to the listener below.
                adapter.addChildClickViewIds(R.id.explore_group_extra, R.id.explore_group_switch);
                // Long-press dragging is off, so a drag starts only from the row's drag-handle
                // view. Swiping is disabled.
                adapter.getDraggableModule().setDragOnLongPressEnabled(false);
                adapter.getDraggableModule().setSwipeEnabled(false);
                adapter.getDraggableModule().setDragEnabled(true);
                adapter.getDraggableModule().setOnItemDragListener(dragListener);
                adapter.getDraggableModule().setToggleViewId(R.id.explore_group_drag);
                adapter.getDraggableModule().getItemTouchHelperCallback().setSwipeMoveFlags(ItemTouchHelper.START | ItemTouchHelper.END);
                adapter.setAdapterAnimation(new AlphaInAnimation());

                // The handler uses i as an index into channelItems.
                adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                        if (view.getId() == R.id.explore_group_extra) {
                            showItemContextMenu(i);
                        } else if (view.getId() == R.id.explore_group_switch) {
                            SwitchButton toggle = (SwitchButton) view;
                            ChannelItem item = channelItems.get(i);
                            // The row's flags follow the switch at once. When exploring feeds is
                            // not allowed, isAdded follows it too, matching the two values that
                            // UpdateModuleVisibilityTask writes.
                            item.isTab = toggle.isChecked();
                            if (!appContext.metadata.MetadataSetting.IsAllowExploreFeed) {
                                item.isAdded = toggle.isChecked();
                            }
                            // Persists the change without reloading the list, because the row's
                            // in-memory flags already match.
                            new UpdateModuleVisibilityTask(item.moduleId, item.isTab).execute();
                        }
                    }
                });
            }
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * Saves the module ids in the adapter's current order, so each id's list index becomes its
     * position. No reload follows.
     */
    private class SaveOrderTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Long> moduleIds = new ArrayList<>();
                List<ChannelItem> items = adapter.getData();
                for (ChannelItem item : items) {
                    moduleIds.add(item.moduleId);
                }
                appContext.dataManager.saveModuleOrder(moduleIds);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Persists a switch change. When exploring feeds is not allowed, the one value sets both the
     * tab and added flags. For example, turning the switch on then stores tab = true and added =
     * true. Otherwise only the tab flag is written.
     */
    private class UpdateModuleVisibilityTask extends BackgroundTask<Void, Void, Void> {
        private Long moduleId;
        private boolean enabled;

        /**
         * Takes a primitive long, so a row whose moduleId is null throws while the task is being
         * built, before any work starts.
         */
        public UpdateModuleVisibilityTask(long moduleId, boolean enabled) {
            this.moduleId = moduleId;
            this.enabled = enabled;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!appContext.metadata.MetadataSetting.IsAllowExploreFeed) {
                    appContext.dataManager.setModuleTabAndAdded(moduleId, enabled, enabled);
                } else {
                    appContext.dataManager.setModuleTab(moduleId, enabled);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Works out two disjoint id lists from the selection. "added" holds selected ids whose module
     * is not already marked added, including ids missing from the module list. "notadded" holds
     * the listed modules that the selector preselected (added and a tab) and that are no longer
     * selected; modules not listed keep their state. Example: tabs A and B (added) and C (not
     * added), all listed, with A and C selected give added = [C] and notadded = [B].
     */
    private class AddModulesTask extends BackgroundTask<Void, Void, Void> {
        private List<ModuleSelectorSheet.ListItem> selectedItems;

        public AddModulesTask(List<ModuleSelectorSheet.ListItem> selectedItems) {
            this.selectedItems = selectedItems;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Reads every module, not just the explore list, so the comparisons below see each
                // module's stored added and tab flags.
                List<Module> modules = appContext.dataManager.getModules();

                // Entries the user left unselected are dropped here but are still used below to
                // find preselected modules that were turned off.
                List<Long> selectedIds = new ArrayList<Long>();
                for (ModuleSelectorSheet.ListItem item : this.selectedItems) {
                    if (item.selected) {
                        selectedIds.add(item.moduleId);
                    }
                }


                List<Long> notadded = new ArrayList<Long>();
                List<Long> added = new ArrayList<Long>();
                boolean found = false;
                // Selected modules that are not added yet
                for (Long moduleId : selectedIds) {
                    found = false;
                    for (Module module : modules) {
                        if (module.getModuleId().equals(moduleId) && module.getIsAdded()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        added.add(moduleId);
                    }
                }

                // Listed modules that were preselected (added and a tab) and are no longer selected
                found = false;
                for (Module module : modules) {
                    // Starts as true, so a module with no entry in the selection keeps its state
                    // and is never put in notadded.
                    found = true;
                    for (ModuleSelectorSheet.ListItem item : this.selectedItems) {
                        if (module.getModuleId().equals(item.moduleId)) {
                            // A listed, unselected module counts as not found only when it is both
                            // added and a tab. For example, with B added and a tab but unselected,
                            // found becomes false and B is unmarked.
                            found = item.selected || !(module.getIsAdded() && module.getIsTab());
                            break;
                        }
                    }
                    if (!found) {
                        notadded.add(module.getModuleId());
                    }
                }

                // The two lists never share an id, since one holds only selected ids and the other
                // only unselected ones, so the order of these calls does not change the result.
                appContext.dataManager.setModulesAdded(notadded, false);
                appContext.dataManager.setModulesAdded(added, true);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips the reload when the fragment has been detached, since it would touch views
            // that no longer belong to an active fragment.
            if (!isAdded())
                return;

            new LoadModulesTask().execute();
        }
    }

    /**
     * Deletes the row's module by id, then reloads the list if the fragment is still attached.
     */
    private class DeleteGroupTask extends BackgroundTask<Void, Void, Void> {
        private ChannelItem channelItem;

        public DeleteGroupTask(ChannelItem channelItem) {
            this.channelItem = channelItem;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                appContext.dataManager.deleteModule(channelItem.moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;


            new LoadModulesTask().execute();
        }
    }

    /**
     * Rebuilds the rows. onPreExecute makes sure an existing adapter and grid are attached.
     * doInBackground reads modules and feeds and builds ChannelItem rows. onPostExecute publishes
     * them on the main thread and hands them to the adapter.
     */
    private class LoadModulesTask extends BackgroundTask<Void, Void, Void> {
        private List<ChannelItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Reattaches the adapter if the RecyclerView lost it, adding a grid if there is none
            // yet, before new rows arrive.
            if (recyclerView.getAdapter() == null && adapter != null) {
                recyclerView.setAdapter(adapter);
                if (recyclerView.getLayoutManager() == null)
                    configureGridLayout();
            }
        }

        @Override
        public Void doInBackground(Void... args) {
            try {
                modules = appContext.dataManager.getExploreModules();
                List<Feed> feeds = appContext.dataManager.getFeeds();

                // The same table is reused and cleared on each load rather than replaced.
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                } else {
                    feedsById.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getModuleId(), feed);
                    }
                }

                // Set before any rows are read, so if a later step fails, the rows built so far
                // are still published. A failure before this line leaves items null, and null is
                // what gets passed on.
                items = new ArrayList<>();

                if (modules != null && modules.size() > 0) {
                    ChannelItem item = null;

                    for (int i = 0; i < modules.size(); i++) {
                        Module module = modules.get(i);
                        // Modules of these types are never shown as rows.
                        if (module.getType().equals("GroupDivider") || module.getType().equals("Settings") || module.getType().equals("Downloads") || module.getType().equals("Themes") || module.getType().equals("Sync") || module.getType().equals("Divider")) {
                            continue;
                        }

                        // A module with no icon gets a default chosen by its type, and any unknown
                        // type falls back to the feed icon. An existing icon name ending in ".png"
                        // is rewritten, so "news.png" becomes "news.webp".
                        if (module.getIcon() == null) {
                            if (module.getType().equals("Feed")) {
                                module.setIcon("feed.webp");
                            } else if (module.getType().equals("Downloads")) {
                                module.setIcon("download.webp");
                            } else if (module.getType().equals("Sync")) {
                                module.setIcon("sync_now.webp");
                            } else if (module.getType().equals("Themes")) {
                                module.setIcon("switch_theme.webp");
                            } else if (module.getType().equals("Settings")) {
                                module.setIcon("settings.webp");
                            } else if (module.getType().equals("Explore")) {
                                module.setIcon("explore.webp");
                            } else if (module.getType().equals("Media")) {
                                module.setIcon("media_player.webp");
                            } else if (module.getType().equals("Home")) {
                                module.setIcon("home.webp");
                            } else {
                                module.setIcon("feed.webp");
                            }
                        } else {
                            if (module.getIcon().endsWith(".png")) {
                                module.setIcon(module.getIcon().replace(".png", ".webp"));
                            }
                        }

                        // The feed may be null when no feed has this module's id. The module image
                        // lookup receives it either way.
                        Feed feed = feedsById.get(module.getModuleId());
                        ArrayList<String> images = appContext.getModuleImageUrls(module, feed, ThumbnailSettings.ThumbnailSize.Small);

                        item = new ChannelItem(MediaTitleFormatter.format(appContext, module.getName()), module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), module.getGuid(), module.getIsStickyOnTop(), images, module.getIsAdded(), module.getIsTab(), module.getTabOrder());
                        items.add(item);
                    }
                    // item holds the last row built, so only the final displayed row is flagged.
                    // If every module was skipped, item is null and no row is flagged.
                    if (item != null) {
                        item.isLast = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A detached fragment discards the result instead of touching its views.
                if (!isAdded()) {
                    return;
                }

                // channelItems is replaced before the adapter receives the same list, so position
                // lookups and the displayed rows stay aligned.
                channelItems = items;
                updateLayout(false);
                if (adapter != null) {
                    adapter.setNewInstance(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * One displayed row per module. The switch handler changes isTab and isAdded in place, and
     * LoadModulesTask sets isLast only on the final row.
     */
    public class ChannelItem {
        public String name;
        public String statusLabel;
        public String icon;
        public String type;
        public Long moduleId;
        public List<String> images;
        public boolean isSticky;
        public boolean isLast = false;
        public boolean isAdded;
        public boolean isTab;
        public int tabOrder;
        public String guid;

        /**
         * The parameter order differs from the field order: type comes before moduleId, and icon
         * comes before guid. Callers must pass the arguments in this order.
         */
        public ChannelItem(String name, String statusLabel, String type, Long moduleId, String icon, String guid, boolean isSticky, List<String> images, boolean isAdded, boolean isTab, int tabOrder) {
            this.name = name;
            this.statusLabel = statusLabel;
            this.icon = icon;
            this.images = images;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.isSticky = isSticky;
            this.isAdded = isAdded;
            this.isTab = isTab;
            this.tabOrder = tabOrder;

        }
    }


}

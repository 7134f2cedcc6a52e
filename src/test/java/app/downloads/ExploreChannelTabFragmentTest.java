package app.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.ClearableEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ke.news.kenya.R;
import standin.feeds.FeedHostServer;

/** The channel and tab editor, opened by the "+" of the home tab bar, with its module selector and group editor. */
@RunWith(RobolectricTestRunner.class)
public class ExploreChannelTabFragmentTest {
    private final FeedHostServer host = new FeedHostServer();
    private ApplicationContext app;
    private MainActivity activity;
    private ExploreChannelTabFragment editor;
    private RecyclerView list;

    @Before
    public void openEditor() throws Exception {
        host.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.settings.setFeedHostUrl(host.getBaseUrl());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> app.getActiveSyncCount() == 0);
        activity.onAddTabClicked();
        ShadowLooper.idleMainLooper();
        editor = (ExploreChannelTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        list = editor.getView().findViewById(R.id.home_recycler);
        await(() -> names().contains("Science"));
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void listsTheChannelsSavesTheDraggedOrderAndTurnsTabsOnAndOff() {
        List<String> names = names();
        assertTrue(names.contains("Home") && names.contains("Tech & Science") && names.contains("Music"));
        assertFalse(names.contains("Downloads") || names.contains(""));

        row("Science").findViewById(R.id.explore_group_switch).performClick();
        await(() -> module("Science").getIsTab());
        row("News").findViewById(R.id.explore_group_switch).performClick();
        await(() -> !module("News").getIsTab());

        // The handle drags the first row below the second; the new order is saved.
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(2);
        editorAdapter().getDraggableModule().onItemDragStart(first);
        editorAdapter().getDraggableModule().onItemDragMoving(first, second);
        editorAdapter().getDraggableModule().onItemDragEnd(first);
        await(() -> module(names.get(0)).getTabOrder() == 1 && module(names.get(1)).getTabOrder() == 0);
    }

    @Test
    public void theModuleSelectorAddsTheSelectedAndRemovesTheUnselectedTabs() {
        activity.findViewById(R.id.float_action_button).performClick();
        tap(R.string.menu_add_channel_title);
        ModuleSelectorSheet selector = (ModuleSelectorSheet) activity.getSupportFragmentManager().findFragmentByTag("ModuleSelectorFragment");
        await(() -> selector.adapter != null && selector.adapter.getItems().size() > 2);
        tapTile(selector.recyclerView, selector.adapter.getItems(), "Music");
        tapTile(selector.recyclerView, selector.adapter.getItems(), "News");
        selector.dismiss();
        await(() -> module("Music").getIsAdded());
        await(() -> !module("News").getIsAdded());
        // Added, but not a tab: not preselected, and left as it was.
        assertTrue(module("Science").getIsAdded());
    }

    @Test
    public void createsEditsAndDeletesAChannelGroup() {
        activity.findViewById(R.id.float_action_button).performClick();
        tap(R.string.menu_add_channel_group_title);
        ExploreChannelSheet sheet = openedSheet();
        ClearableEditText name = sheet.getView().findViewById(R.id.explore_channel_group_name);
        sheet.getView().findViewById(R.id.explore_channel_group_save).performClick();
        assertEquals(app.getString(R.string.required), name.getError().toString());

        name.setText("Morning Read");
        tapTile(sheet.recyclerView, sheet.adapter.getItems(), "News");
        tapTile(sheet.recyclerView, sheet.adapter.getItems(), "Science");
        sheet.getView().findViewById(R.id.explore_channel_group_save).performClick();
        await(() -> names().contains("Morning Read"));
        Module group = module("Morning Read");
        assertEquals("FeedGroup", group.getType());
        assertEquals("{\"moduleIds\":[" + module("News").getModuleId() + "," + module("Science").getModuleId() + "]}", group.getJsonData());

        row("Morning Read").findViewById(R.id.explore_group_extra).performClick();
        tap(R.string.menu_edit_title);
        ExploreChannelSheet edit = openedSheet();
        assertEquals("Morning Read", ((TextView) edit.getView().findViewById(R.id.explore_channel_group_name)).getText().toString());
        tapTile(edit.recyclerView, edit.adapter.getItems(), "Tech");
        edit.getView().findViewById(R.id.explore_channel_group_save).performClick();
        await(() -> module("Morning Read").getJsonData().contains(module("Tech").getModuleId() + ","));

        row("Morning Read").findViewById(R.id.explore_group_extra).performClick();
        tap(R.string.menu_remove_title);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        await(() -> !names().contains("Morning Read"));
        assertNull(module("Morning Read"));
    }

    private com.appyet.fragment.adapter.ExploreChannelTabAdapter editorAdapter() {
        return (com.appyet.fragment.adapter.ExploreChannelTabAdapter) list.getAdapter();
    }

    private ExploreChannelSheet openedSheet() {
        ShadowLooper.idleMainLooper();
        ExploreChannelSheet sheet = (ExploreChannelSheet) activity.getSupportFragmentManager().findFragmentByTag("ExploreChannelGroupFragment");
        await(() -> sheet.adapter != null && sheet.adapter.getItems().size() > 1);
        return sheet;
    }

    /** Taps the row of the latest bottom sheet menu that shows the text. */
    private void tap(int title) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), app.getString(title)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tapTile(RecyclerView grid, List<?> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String title = item instanceof ExploreChannelSheet.ChannelItem ? ((ExploreChannelSheet.ChannelItem) item).name : ((ModuleSelectorSheet.ListItem) item).title;
            if (name.equals(title)) {
                grid.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private View row(String name) {
        int position = names().indexOf(name) + 1;
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        if (list != null && list.getAdapter() != null) {
            for (ExploreChannelTabFragment.ChannelItem item : editorAdapter().getData()) {
                names.add(item.name);
            }
        }
        return names;
    }

    private Module module(String name) {
        for (Module module : app.dataManager.getModules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}

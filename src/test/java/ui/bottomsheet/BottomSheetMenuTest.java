/*
 * Checks BottomSheetMenu in list form: inflating home_context_menu with the sticky-on-top item
 * hidden leaves three rows, the third reading Unsubscribe, and clicking that row hands its menu
 * item to the constructor's listener. The one-element array lets the lambda record the tapped id.
 */
package ui.bottomsheet;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ke.news.kenya.R;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetMenuTest {
    @Test
    public void showsTheMenuWithoutHiddenItemsAndReportsTheTap() {
        final int[] tapped = new int[1];
        BottomSheetMenu menu = new BottomSheetMenu(RuntimeEnvironment.getApplication(), BottomSheetMenu.Type.LIST, null,
                item -> {
                    tapped[0] = item.getItemId();
                    return true;
                }, false);
        menu.inflateMenu(R.menu.home_context_menu, Collections.singletonList(R.id.home_context_menu_sticky_on_top));

        assertEquals(3, menu.getChildCount());
        TextView last = (TextView) menu.getChildAt(2);
        assertEquals("Unsubscribe", last.getText().toString());
        last.performClick();
        assertEquals(R.id.home_context_menu_unsubscribe, tapped[0]);
    }
}

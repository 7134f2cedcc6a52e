/*
 * Bottom sheet dialog that, once created, sets its window width to the shorter screen side capped
 * by the menu_bottom_sheet_max_width dimension, with the height filling the screen. If the
 * computed width is zero or below, it falls back to the full width.
 */
package app.player.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import ke.news.kenya.R;

public class MaxWidthBottomSheetDialog extends BottomSheetDialog {
    public MaxWidthBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the maximum display width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // This starts from the height and is lowered to the width below, so the result is the
        // shorter side in either orientation.
        int sheetWidth = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // The sheet width is the shorter screen side, capped by
        // menu_bottom_sheet_max_width. E.g. 1080x2340 with a 600px cap gives 600.
        if (width <= sheetWidth) {
            sheetWidth = width;
        }
        int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_max_width);
        if (maxWidth <= sheetWidth) {
            sheetWidth = maxWidth;
        }
        // This happens, for example, when the cap dimension resolves to 0: the result would be 0,
        // so the sheet fills the width instead.
        if (sheetWidth <= 0) {
            sheetWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // The height is always MATCH_PARENT; only the width is limited.
        getWindow().setLayout(sheetWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}

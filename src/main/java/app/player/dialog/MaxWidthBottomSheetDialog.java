package app.player.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import ke.news.kenya.R;

/**
 * Bottom sheet dialog whose window width is capped instead of always filling the screen.
 */
public class MaxWidthBottomSheetDialog extends BottomSheetDialog {
    public MaxWidthBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 最大表示幅を設定
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // "height" holds the chosen width: the shorter screen side, capped by
        // menu_bottom_sheet_max_width. E.g. 1080x2340 with a 600px cap gives 600.
        if (width <= height) {
            height = width;
        }
        int max_width = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_max_width);
        if (max_width <= height) {
            height = max_width;
        }
        // A zero or negative result falls back to full width.
        if (height <= 0) {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        getWindow().setLayout(height, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}

/*
 * Serves as a frameless bottom sheet whose dialog opens fully expanded, is capped in width, and
 * colors the navigation bar by theme. While the dialog is created it is made non-focusable and
 * given the activity's system UI visibility. The show listener then restores focusability, so
 * showing the sheet keeps the activity's system bar state. A dismissListener is told only when the
 * sheet is cancelled.
 */
package app.downloads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ke.news.kenya.R;

public class StyledBottomSheet extends BottomSheetDialogFragment {
    public ApplicationContext appContext;
    /**
     * When false, the dim behind the sheet is removed. It must be set before the dialog is created
     * to have any effect.
     */
    public boolean dimBackground = true;
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * Forwards only cancellations, such as back or an outside touch. A direct dismiss() call does
     * not reach dismissListener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached context, and casts the application context to ApplicationContext.
        appContext = (ApplicationContext)getContext().getApplicationContext();
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (!dimBackground) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Always enter fullscreen if possible
        enterFullscreen(dialog);

        // retrieve display dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The width limit is the shorter screen side, capped by the dimension. For example,
        // 1080x2340 pixels gives 1080, and a 600px maximum yields a 600px sheet.
        int screenWidth = (width > height) ? height : width;
        int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.menu_bottom_sheet_max_width);
        int sheetWidth = (maxWidth > screenWidth) ? screenWidth : maxWidth;

        // Color navigation bar
        Window w = dialog.getWindow();
        // Required for the navigation bar color set below to be drawn by this window.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (appContext.themeManager.isDarkTheme()) {
            w.setNavigationBarColor(getResources().getColor(R.color.bottomsheet_background_dark));
        } else {
            w.setNavigationBarColor(getResources().getColor(R.color.bottomsheet_background_light));
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // make the dialog focusable again
                exitFullscreen(dialog);

                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                // START state
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // The width is applied once the sheet is shown. A width of 0 falls back to full
                // width, and the height always fills the screen.
                dialog.getWindow().setLayout(sheetWidth > 0 ? sheetWidth : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().setCanceledOnTouchOutside(true);
            }
        });

        // Outside touches cancel the sheet, which goes through onCancel and so reaches the dismiss
        // listener.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
    /**
     * Always the light style, whatever the current theme.
     */
    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogLight;
    }

    /**
     * NOT_FOCUSABLE keeps the new window from taking focus. Copying the activity's system UI
     * visibility carries its fullscreen flags onto the dialog.
     */
    public final void enterFullscreen(Dialog dialog) {
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * Clears NOT_FOCUSABLE and pushes the window attributes through WindowManager so the change
     * applies to the already shown window, letting the sheet receive input.
     */
    public final void exitFullscreen(Dialog dialog) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager mgr = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mgr.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }
}

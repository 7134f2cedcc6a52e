/*
 * Bottom sheet for the player's playback timer. While a timer runs, it shows the remaining time,
 * refreshed once a second, with plus and minus buttons. Otherwise it shows a wheel of 5-minute
 * steps and an end-of-episode toggle for starting a new timer. The timer state itself lives in the
 * player fragment found by tag. The sheet reads it through isTimerActive, getTimerRemaining and
 * isTimerEndOfEpisode, and changes it through startTimer, stopTimer, increaseTimer and
 * decreaseTimer. The refresh loop is a self-reposting Runnable on the sheet's Handler, started by
 * startTicking and cancelled by stopTimerUpdates.
 */
package app.downloads;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appyet.fragment.ExoMediaPlayerFragment;
import com.google.android.material.button.MaterialButton;
import com.lantouzi.wheelview.WheelView;

import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import ke.news.kenya.R;

/**
 * Every view field is assigned in onCreateView, so the helper methods below must only run after it
 * has inflated the layout.
 */
public class PlaybackTimerSheet extends StyledBottomSheet {
    // タイマーを残っている部分
    public RelativeLayout timerOnLayout;

    // タイマーを残っていない部分
    public LinearLayout timerOffLayout;

    // 残り時間
    public TextView remainingText;

    // 基準時間
    public TextView remainingSubtitle;

    // 時間を増やすボタン
    public ImageButton plusButton;

    // 時間を減らすボタン
    public ImageButton minusButton;

    // タイマー時間ラベル
    public TextView minutesText;

    // タイマー時間ホイール
    public WheelView minutesWheel;

    // 時間リスト(分)
    public List<String> minuteValues;

    // エピソード終了まで
    public MaterialButton endOfEpisodeButton;

    // 実行ボタン
    public View startButton;

    // 停止ボタン
    public View stopButton;

    // 閉じるボタン
    public MaterialButton closeButton;

    // プレイヤーフラグメントのインスタンス
    public ExoMediaPlayerFragment playerFragment;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the sheet, so the
     * ticks run on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Each run refreshes the display and then reposts itself one second later. The loop keeps
     * going until stopTimerUpdates removes it.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A failed refresh is logged, not rethrown, so one bad tick does not end the loop.
                updateTimerUi();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            handler.postDelayed(this, 1000L);
        }
    };

    public static PlaybackTimerSheet newInstance() {
        return new PlaybackTimerSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both the running-timer panel and the setup panel; the code below shows
        // exactly one of them.
        View view = inflater.inflate(R.layout.media_player_timer_control, container, false);
        // 残り時間
        remainingSubtitle = view.findViewById(R.id.media_player_timer_remaining_subtitle);
        remainingText = view.findViewById(R.id.media_player_timer_remaining);
        // 加算ボタン
        plusButton = view.findViewById(R.id.media_player_timer_plus);
        // 減算ボタン
        minusButton = view.findViewById(R.id.media_player_timer_minus);
        // 残り時間のレイアウト
        timerOnLayout = view.findViewById(R.id.media_palyer_timer_on);
        // タイマー設定のレイアウト
        timerOffLayout = view.findViewById(R.id.media_player_timer_off);
        // タイマー時間ラベル
        minutesText = view.findViewById(R.id.media_player_speed_wheel_text);
        // タイマー時間ホイール
        minutesWheel = view.findViewById(R.id.media_player_speed_wheel);
        // エピソード終了まで ボタン
        endOfEpisodeButton = view.findViewById(R.id.media_player_endofepisode);
        closeButton = view.findViewById(R.id.media_player_close);
        // 開始・停止ボタン
        startButton = view.findViewById(R.id.media_player_start);
        stopButton = view.findViewById(R.id.media_player_stop);
        // プレイヤーフラグメントのインスタンス
        playerFragment = (ExoMediaPlayerFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag("bottom_sheet_frame");

        // テーマの設定
        if (appContext.themeManager.isDarkTheme()) {
            View frame = view.findViewById(R.id.media_player_frame);
            frame.setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_dark);
        } else {
            View frame = view.findViewById(R.id.media_player_frame);
            frame.setBackgroundResource(R.drawable.bottomsheet_top_rounded_shape_light);
        }

        // プレイヤーの状態設定とボタンイベントの設定
        if (playerFragment.isTimerActive()) {
            // タイマー起動
            timerOnLayout.setVisibility(View.VISIBLE);
            timerOffLayout.setVisibility(View.GONE);
            // The first tick comes only after one second, so the remaining time is filled in right
            // away here.
            updateTimerUi();
            startTicking();
            if (playerFragment.isTimerEndOfEpisode()) {
                // Adjusting the time makes no sense for an end-of-episode timer, so the buttons
                // are hidden with INVISIBLE, which still keeps their space in the layout.
                plusButton.setVisibility(View.INVISIBLE);
                minusButton.setVisibility(View.INVISIBLE);
            } else {
                plusButton.setVisibility(View.VISIBLE);
                minusButton.setVisibility(View.VISIBLE);
            }
        } else {
            // タイマー設定画面を表示
            timerOnLayout.setVisibility(View.GONE);
            timerOffLayout.setVisibility(View.VISIBLE);
        }
        // 加算ボタン押下時のイベント設定
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerFragment.increaseTimer();
                // The label is refreshed at once, so the new remaining time shows before the next
                // tick.
                updateTimerUi();
            }
        });
        // 減算ボタン押下時のイベント設定
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerFragment.decreaseTimer();
                updateTimerUi();
            }
        });
        // 0 to 180 minutes, in 5 minutes increments.
        minuteValues = new ArrayList<String>();
        // 37 entries give indexes 0 to 36. Index 36 holds "180" and index 6 holds "30".
        for (int min = 0; min < 37; min++) {
            minuteValues.add(String.valueOf(min * 5));
        }
        // テーマの設定
        if (appContext.themeManager.isDarkTheme()) {
            minutesWheel.setMarkColor(getResources().getColor(R.color.speedwheel_mark_dark));
            minutesWheel.setHighlightColor(getResources().getColor(R.color.speedwheel_hightlight_dark));
            minutesText.setTextColor(getResources().getColor(R.color.speedwheel_hightlight_dark));
            remainingText.setTextColor(getResources().getColor(R.color.bottomsheet_text_dark));
            remainingSubtitle.setTextColor(getResources().getColor(R.color.bottomsheet_text_dark));
        } else {
            minutesWheel.setMarkColor(getResources().getColor(R.color.speedwheel_mark_light));
            minutesWheel.setHighlightColor(getResources().getColor(R.color.speedwheel_hightlight_light));
            minutesText.setTextColor(getResources().getColor(R.color.speedwheel_hightlight_light));
            remainingText.setTextColor(getResources().getColor(R.color.bottomsheet_text_light));
            remainingSubtitle.setTextColor(getResources().getColor(R.color.bottomsheet_text_light));
        }
        // The subtitle text is set either way, but it is only visible when the running timer ends
        // with the episode.
        remainingSubtitle.setText(getString(R.string.end_of_episode).toLowerCase());
        if (playerFragment.isTimerEndOfEpisode()) {
            remainingSubtitle.setVisibility(View.VISIBLE);
        } else {
            remainingSubtitle.setVisibility(View.INVISIBLE);
        }
        // Index 0 is the "0" entry. The minimum selectable index of 1 makes "5" the lowest choice.
        minutesWheel.setMinSelectableIndex(1);
        minutesWheel.setItems(minuteValues);
        minutesWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemChanged(WheelView view, int position) {
                // The label follows the wheel as it moves, not only once it settles.
                updateMinutesLabel(position);
            }

            @Override
            public void onWheelItemSelected(WheelView view, int position) {
            }
        });

        // 次の動画終了時
        endOfEpisodeButton.addOnCheckedChangeListener((button, isSelected) -> {
            // Turning the toggle on disables the wheel and greys the label. Turning it off
            // restores both.
            applyEndOfEpisodeState(isSelected);
        });

        // 30分を選択状態にする
        selectDefaultMinutes();

        // テーマの設定
        if (appContext.themeManager.isDarkTheme()) {
            closeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_dark));
        } else {
            closeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_light));
        }
        // 閉じるボタンのイベントを設定
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop the refresh loop before dismissing. Closing also resets playback speed to
                // 1.0 and turns skip-silence off, then puts the wheel back on 30 minutes.
                stopTimerUpdates();
                appContext.player.setPlaybackSpeed(1.0F);
                appContext.player.setSkipSilence(false);
                selectDefaultMinutes();
                // Only applyPlaybackSpeed is called here; the timer itself is left as it is.
                playerFragment.applyPlaybackSpeed();
                // ダイアログを閉じる
                PlaybackTimerSheet.this.dismiss();
                // dismissListener gets null in place of a dialog interface, so listeners must not
                // depend on the argument.
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });
        if (appContext.themeManager.isDarkTheme()) {
            startButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_dark));
        } else {
            startButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_light));
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel position indexes minuteValues, and its string is parsed back to
                // minutes. For example, position 6 gives "30" and then 30. The end-of-episode flag
                // is passed along with the minutes.
                playerFragment.startTimer(Integer.parseInt(minuteValues.get(minutesWheel.getSelectedPosition())), endOfEpisodeButton.isChecked());
                PlaybackTimerSheet.this.dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });
        if (appContext.themeManager.isDarkTheme()) {
            stopButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_dark));
        } else {
            stopButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_light));
        }
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel the refresh loop first.
                stopTimerUpdates();
                // The loop is cancelled before the timer stops, so no tick can run between
                // stopping the timer and dismissing the sheet.
                playerFragment.stopTimer();
                PlaybackTimerSheet.this.dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        // Only one of start and stop is visible, chosen by whether a timer is already running.
        updateStartStopButtons();

        return view;
    }

    @Override
    public void onDestroyView() {
        // However the sheet goes (back press or swipe too), its views go, and the refresh loop
        // with them.
        stopTimerUpdates();
        super.onDestroyView();
    }

    /**
     * position indexes minuteValues and must be in range. E.g. 6 shows "30" followed by the
     * R.string.min text.
     */
    public final void updateMinutesLabel(int position) {
        // For example, position 2 gives "10" plus a space plus the R.string.min text.
        minutesText.setText(minuteValues.get(position) + " " + getString(R.string.min));
    }

    /**
     * Must run after minuteValues is filled. It looks for the entry equal to 30, which is index 6
     * with the 5-minute list; 8 is used only if no entry equals 30. It also clears the
     * end-of-episode toggle.
     */
    public final void selectDefaultMinutes() {
        // 8 is kept only when no entry parses to 30.
        int defaultIndex = 8;

        for (int i = 0; i < minuteValues.size(); i++) {
            // The entries are parsed as floats and compared with 30f. With this list the match is
            // at i = 6.
            float minutes = Float.parseFloat(minuteValues.get(i));
            if (minutes == 30f) {
                defaultIndex = i;
                break;
            }
        }

        // The label is set directly as well, so it is right even if selectIndex does not report a
        // change.
        updateMinutesLabel(defaultIndex);
        minutesWheel.selectIndex(defaultIndex);
        applyEndOfEpisodeState(false);
    }

    public void applyEndOfEpisodeState(boolean isSelected) {
        // An end-of-episode timer takes no minute count, so the wheel is locked while the toggle
        // is on.
        minutesWheel.setEnabled(!isSelected);
        if (isSelected) {
            minutesText.setTextColor(minutesWheel.getDisabledColor());
            // Both branches set the same icon; only the tint and label colour tell the two states
            // apart.
            endOfEpisodeButton.setIconResource(R.drawable.ray_end);
            // デフォルトの背景を設定
            if (appContext.themeManager.isDarkTheme()) {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_checked_dark));
            } else {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_checked_light));
            }
        } else {
            minutesText.setTextColor(minutesWheel.getHighlightColor());
            endOfEpisodeButton.setIconResource(R.drawable.ray_end);
            // デフォルトの背景を設定
            if (appContext.themeManager.isDarkTheme()) {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_unchecked_dark));
            } else {
                endOfEpisodeButton.setBackgroundTintList(getResources().getColorStateList(R.color.bottomsheet_button_unchecked_light));
            }
        }
        // ライトとダークで色を分ける
        if (appContext.themeManager.isDarkTheme()) {
            endOfEpisodeButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_dark));
            endOfEpisodeButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_dark));
        } else {
            endOfEpisodeButton.setTextColor(getResources().getColor(R.color.bottomsheet_button_switch_text_light));
            endOfEpisodeButton.setIconTint(getResources().getColorStateList(R.color.bottomsheet_button_switch_text_light));
        }
        // Setting the checked state here keeps the button in step with calls that do not come from
        // a tap, such as selectDefaultMinutes.
        endOfEpisodeButton.setChecked(isSelected);
    }

    public final void updateStartStopButtons() {
        if (playerFragment.isTimerActive()) {
            stopButton.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden button's space, so the layout does not
            // shift when the two swap.
            startButton.setVisibility(View.INVISIBLE);
        } else {
            stopButton.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
        }
    }

    public final void updateTimerUi() {
        updateStartStopButtons();
        // On each tick this also switches back to the setup panel if the timer has finished since
        // the last refresh.
        if (playerFragment.isTimerActive()) {
            String remaining = playerFragment.getTimerRemaining();
            // "00:00" is shown when the fragment has no remaining-time text.
            remainingText.setText(remaining != null ? remaining : "00:00");
            timerOnLayout.setVisibility(View.VISIBLE);
            timerOffLayout.setVisibility(View.GONE);
        } else {
            timerOnLayout.setVisibility(View.GONE);
            timerOffLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void startTicking() {
        try {
            // Any earlier posting is removed first, so repeated calls never leave two loops
            // running.
            stopTimerUpdates();
            handler.postDelayed(tickRunnable, 1000L);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void stopTimerUpdates() {
        try {
            // Removing callbacks that were never posted does nothing, so this can be called any
            // number of times, for example from the stop button and then again from onDestroyView.
            if (handler != null) {
                handler.removeCallbacks(tickRunnable);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}

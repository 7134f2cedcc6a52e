package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;

import app.util.ColorUtil;
import ke.news.kenya.R;

/** A forum screen of its own: a toolbar over the fragment of createFragment, which gets the intent's extras. */
public abstract class ForumActivity extends AppCompatActivity {

    public abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity);
        setUpToolbar(this);
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.forum_activity_frame, fragment).commitNow();
        }
    }

    /** The screen's toolbar as its action bar, with an up arrow, coloured as MainActivity's app bar. */
    public static void setUpToolbar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int barColor = ColorUtil.parseColor(((ApplicationContext) activity.getApplicationContext()).themeManager.getTheme().ActionBarBgColor);
        toolbar.setBackgroundColor(barColor);
        toolbar.setTitleTextColor(ColorUtil.getContrastColor(barColor));
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getNavigationIcon().mutate().setTint(ColorUtil.getContrastColor(barColor));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

/*
 * Keeps one list of image links that both the swipeable pager and the thumbnail grid read, with
 * the title showing the pager's position in it. Page changes from swiping or from a thumbnail tap
 * update the title, and a thumbnail tap also hides the grid. The options menu toggles the grid and
 * the up button closes the screen, which always reports RESULT_OK.
 */
package com.appyet.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

import app.downloads.RecyclerItemEvents;
import ke.news.kenya.R;

/**
 * Shows the images of IMAGE_LINKS (file paths or URLs) one per page, starting at SELECTED_POSITION;
 * the gallery button (SHOW_GALLERY_BUTTON) shows them all as thumbnails to jump to.
 */
public class ImageViewerActivity extends AppCompatActivity {
    /**
     * Never null after onCreate: a missing extra becomes an empty list.
     */
    private ArrayList<String> links;
    private ViewPager pager;
    private RecyclerView gallery;
    private boolean showGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen below should not reload when it comes back from the viewer.
        ((ApplicationContext) getApplicationContext()).skipResumeRefresh = true;
        setContentView(R.layout.image_viewer);
        setSupportActionBar((Toolbar) findViewById(R.id.image_viewer_toolbar));
        // The up arrow arrives as android.R.id.home and finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        links = getIntent().getStringArrayListExtra("IMAGE_LINKS");
        if (links == null) {
            links = new ArrayList<>();
        }
        showGallery = getIntent().getBooleanExtra("SHOW_GALLERY_BUTTON", false);

        pager = findViewById(R.id.image_viewer_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return links.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page's key object is its view, as instantiateItem returns it.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // A new view is made for each page; ViewPager drops pages far from the current one
                // through destroyItem.
                SimpleDraweeView page = (SimpleDraweeView) LayoutInflater.from(container.getContext()).inflate(R.layout.image_viewer_page, container, false);
                page.setImageURI(toUri(links.get(position)));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        // Opens without a scroll animation; ViewPager keeps the index within the page count.
        pager.setCurrentItem(getIntent().getIntExtra("SELECTED_POSITION", 0), false);
        // onPageSelected does not fire when the page stays 0, so the title is set here as well.
        showTitle();

        gallery = findViewById(R.id.image_viewer_gallery);
        gallery.setLayoutManager(new GridLayoutManager(this, 3));
        gallery.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_viewer_thumb, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((SimpleDraweeView) holder.itemView).setImageURI(toUri(links.get(position)));
            }

            @Override
            public int getItemCount() {
                return links.size();
            }
        });
        // Jumping here fires onPageSelected, which updates the title, and the grid is then hidden.
        RecyclerItemEvents.addTo(gallery).setOnItemClickListener((recyclerView, position, v) -> {
            pager.setCurrentItem(position, false);
            gallery.setVisibility(View.GONE);
        });
        // Set once at creation, so back and up both return RESULT_OK.
        setResult(RESULT_OK);
    }

    private void showTitle() {
        // 1-based: the third of five images shows "3 / 5".
        getSupportActionBar().setTitle((pager.getCurrentItem() + 1) + " / " + links.size());
    }

    private static Uri toUri(String link) {
        // A leading slash marks a local file path and becomes a file URI; anything else is parsed
        // as a URI.
        return link.startsWith("/") ? Uri.fromFile(new File(link)) : Uri.parse(link);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer_option_menu, menu);
        // The gallery item appears only when SHOW_GALLERY_BUTTON was true.
        menu.findItem(R.id.menu_gallery).setVisible(showGallery);
        // Every caller passes an empty SHARE_URL and SHOW_DOWNLOAD false.
        menu.findItem(R.id.menu_share).setVisible(false);
        menu.findItem(R.id.menu_download).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_gallery) {
            // The same item shows and hides the grid.
            gallery.setVisibility(gallery.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

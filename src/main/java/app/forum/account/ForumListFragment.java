/*
 * Gives each forum screen one list that it refills in the background; a subclass supplies load()
 * and may react to taps through onItemSelected. onCreate takes the application context that load()
 * needs, and onViewCreated binds the list and starts the first reload. Every reload runs load()
 * off the main thread and then swaps in a fresh adapter. Taps on rows are routed to onItemSelected
 * with the row's ForumItem.
 */
package app.forum.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.common.BackgroundTask;
import app.core.data.forum.ForumItem;
import app.core.util.TimeFormatter;
import app.service.ServiceCalls.ServiceResult;
import ke.news.kenya.R;

/** A list of forum rows that load() fetches in the background; a failure shows the server's message and no rows. */
public abstract class ForumListFragment extends Fragment implements AdapterView.OnItemClickListener {
    public ApplicationContext appContext;
    public ListView listView;

    /**
     * Runs on the background thread of reload, so it must not touch views.
     */
    public abstract ServiceResult<List<ForumItem>> load();

    /** A tapped row. */
    public void onItemSelected(ForumItem item) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.forum_list_view);
        listView.setOnItemClickListener(this);
        // onCreate has already set appContext by now, so the first load can use it.
        reload();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemSelected((ForumItem) parent.getItemAtPosition(position));
    }

    public void reload() {
        // getView() must be non-null here, so reload only works between onViewCreated and the
        // destruction of the view.
        getView().findViewById(R.id.forum_list_progress).setVisibility(View.VISIBLE);
        new BackgroundTask<Void, Void, ServiceResult<List<ForumItem>>>() {
            @Override
            public ServiceResult<List<ForumItem>> doInBackground(Void... params) {
                return load();
            }

            @Override
            public void onPostExecute(ServiceResult<List<ForumItem>> result) {
                // The fragment may have been detached or its view destroyed while loading; the
                // result is then dropped.
                if (!isAdded() || getView() == null) {
                    return;
                }
                getView().findViewById(R.id.forum_list_progress).setVisibility(View.GONE);
                // A failed call shows as an empty list, so the empty view appears alongside the
                // toast.
                List<ForumItem> items = result.success ? result.data : new ArrayList<ForumItem>();
                // A new adapter each time replaces all rows at once.
                listView.setAdapter(new ForumItemAdapter(getActivity(), items));
                getView().findViewById(R.id.forum_list_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                if (!result.success) {
                    // A null or empty server message falls back to the standard error text.
                    Toast.makeText(getActivity(), TextUtils.isEmpty(result.message) ? getString(R.string.standard_error_message) : result.message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /** Rows of forum_list_row: picture, title, author and time, content. */
    public static class ForumItemAdapter extends ArrayAdapter<ForumItem> {
        public ForumItemAdapter(Context context, List<ForumItem> items) {
            super(context, R.layout.forum_list_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when ListView offers one.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.forum_list_row, parent, false);
            ForumItem item = getItem(position);
            SimpleDraweeView icon = row.findViewById(R.id.row_icon);
            icon.setVisibility(TextUtils.isEmpty(item.avatarUrl) ? View.GONE : View.VISIBLE);
            // A null URI clears the picture that a recycled row may still hold.
            icon.setImageURI(TextUtils.isEmpty(item.avatarUrl) ? null : item.avatarUrl);
            // Example: author and date give "author · time", a date alone gives just the time, and
            // neither leaves the subtitle empty and hidden.
            String subtitle = item.author == null ? "" : item.author;
            if (item.date != null) {
                subtitle += (subtitle.isEmpty() ? "" : " · ") + TimeFormatter.format(getContext(), item.date, TimeZone.getDefault());
            }
            show(row.findViewById(R.id.row_title), item.title);
            show(row.findViewById(R.id.row_subtitle), subtitle);
            show(row.findViewById(R.id.row_content), item.content);
            return row;
        }

        private static void show(TextView view, String text) {
            view.setText(text);
            // Empty or null text hides the view, so the row closes up around missing parts.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}

/*
 * Shows the files of a list as rows of name, size and date, and hands each row's menu tap to one
 * ItemClickListener with the row's current adapter position. The adapter keeps the caller's list
 * object rather than a copy, so getFile, removeFile and the bound rows all read the same list.
 * Removing a file changes only that list; the caller must then notify the adapter itself, because
 * removeFile does not.
 */
package app.core.fragment.adapter;

import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;

import java.io.File;
import java.util.Date;
import java.util.List;

import ke.news.kenya.R;

/** Rows of files: name, size and date, and a menu button that goes to the item click listener. */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Used for the file size and date formatting.
     */
    private final ApplicationContext context;
    private final List<File> files;
    private final int layoutRes;
    private ItemClickListener itemClickListener;

    public FileAdapter(ApplicationContext context, List<File> files, int layoutRes) {
        this.context = context;
        // The caller's list itself; removeFile and any outside change both show up here.
        this.files = files;
        this.layoutRes = layoutRes;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /** The file at position, or null outside the list. */
    public File getFile(int position) {
        // Also returns null for RecyclerView.NO_POSITION (-1), which the click handler can pass.
        return position >= 0 && position < files.size() ? files.get(position) : null;
    }

    public void removeFile(File file) {
        files.remove(file);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        File file = files.get(position);
        holder.name.setText(file.getName());
        // For example a 1,250,000-byte file shows as "1.2 MB · " followed by the date in the
        // device's short date format.
        holder.info.setText(Formatter.formatShortFileSize(context, file.length()) + " · "
                + DateFormat.getDateFormat(context).format(new Date(file.lastModified())));
        holder.menu.setOnClickListener(v -> {
            if (itemClickListener != null) {
                // The position is read at click time, not captured at bind time, so a row that has
                // moved reports where it is now; it may be -1 during a layout change.
                itemClickListener.onItemClick(holder.getAdapterPosition(), v);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView info;
        final View menu;

        ViewHolder(View itemView) {
            super(itemView);
            // The layout given as layoutRes must contain these three ids, or the fields are null
            // and binding fails.
            name = itemView.findViewById(R.id.download_file_name);
            info = itemView.findViewById(R.id.download_file_info);
            menu = itemView.findViewById(R.id.download_file_menu);
        }
    }
}

/*
 * Adds item tap and long-press listeners to a RecyclerView's rows. One instance per RecyclerView
 * is kept in the view's tag, so repeated addTo calls return it and reuse its listeners. Row
 * handlers are set as each child view attaches, and each tap reports the row's adapter position at
 * that moment.
 */
package app.downloads;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ke.news.kenya.R;

/** Item taps and long presses for a RecyclerView, one instance per view (kept in its tag). */
public class RecyclerItemEvents {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private RecyclerItemEvents(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this instance again instead of adding a second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Listeners are checked when a row attaches, so one set after rows are on screen
                // takes effect only for rows attached later.
                if (onItemClickListener != null) {
                    view.setOnClickListener(RecyclerItemEvents.this::onClick);
                }
                if (onItemLongClickListener != null) {
                    view.setOnLongClickListener(RecyclerItemEvents.this::onLongClick);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static RecyclerItemEvents addTo(RecyclerView view) {
        RecyclerItemEvents events = (RecyclerItemEvents) view.getTag(R.id.item_click_support);
        // Reuses the existing instance, so listeners set earlier are kept unless replaced.
        return events != null ? events : new RecyclerItemEvents(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    private void onClick(View v) {
        // The position can be RecyclerView.NO_POSITION (-1) if the view is not bound to an adapter
        // row.
        onItemClickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
    }

    private boolean onLongClick(View v) {
        return onItemLongClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
    }
}

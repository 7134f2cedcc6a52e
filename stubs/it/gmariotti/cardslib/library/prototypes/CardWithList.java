// Stand-in for CardWithList of cardslib (it.gmariotti.cardslib.library.prototypes), which no
// registry serves: a card of a header and a list of rows, each row with its own click listener.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader cardHeader;
    private List<ListObject> objects;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the header and the rows; call it before the card is shown. */
    public void init() {
        cardHeader = initCardHeader();
        objects = initChildren();
        initCard();
    }

    public CardHeader getCardHeader() {
        return cardHeader;
    }

    public List<ListObject> getObjects() {
        return objects;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract List<ListObject> initChildren();

    protected abstract void initCard();

    /** The layout each row is inflated from. */
    public abstract int getChildLayoutId();

    /** Binds a row's object to the view inflated from getChildLayoutId. */
    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener onItemClickListener;

        public DefaultListObject(Card parentCard) {
            // The card keeps its rows; a row needs nothing of it.
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }
    }
}

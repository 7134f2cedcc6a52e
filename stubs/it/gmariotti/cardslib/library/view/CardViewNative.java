// Stand-in for CardViewNative of cardslib (it.gmariotti.cardslib.library.view), which no registry
// serves: a CardView that shows a CardWithList, its header above its rows.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

public class CardViewNative extends CardView {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // The card must be a CardWithList here, or the cast throws ClassCastException, unlike the
        // CardViewNative of cardslib, which shows any Card.
        CardWithList listCard = (CardWithList) card;
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        CardHeader header = listCard.getCardHeader();
        if (header != null) {
            View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), column, false);
            column.addView(headerView);
            header.setupInnerViewElements(column, headerView);
        }
        LinearListView rows = new LinearListView(getContext());
        column.addView(rows);
        rows.setRows(listCard);
        addView(column);
    }

    /** Shows another card in place of the one shown. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}

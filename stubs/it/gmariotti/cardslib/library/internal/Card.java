// Stand-in for Card of cardslib (it.gmariotti.cardslib.library.internal), which no registry
// serves: a card model made in a context, drawn by CardViewNative.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}

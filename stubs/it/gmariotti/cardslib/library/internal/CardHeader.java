// Stand-in for CardHeader of cardslib (it.gmariotti.cardslib.library.internal), which no registry
// serves: a card's header, inflated from its inner layout and filled by setupInnerViewElements.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected Context mContext;
    protected String mTitle;
    protected int mInnerLayout;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the header view inflated from the inner layout; subclasses bind their views here. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}

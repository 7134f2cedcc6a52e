// Stand-in for LinearListView of cardslib (it.gmariotti.cardslib.library.prototypes), which no
// registry serves: the vertical column that holds a CardWithList's rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Adds one row per object of the card, bound by the card; a tap goes to the row's listener. */
    public void setRows(CardWithList card) {
        removeAllViews();
        List<CardWithList.ListObject> objects = card.getObjects();
        for (int i = 0; i < objects.size(); i++) {
            final int position = i;
            final CardWithList.ListObject object = objects.get(i);
            View row = LayoutInflater.from(getContext()).inflate(card.getChildLayoutId(), this, false);
            row = card.setupChildView(i, object, row, this);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(LinearListView.this, view, position, object);
                    }
                }
            });
            addView(row);
        }
    }
}

package app.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the sync broadcast (appContext.syncAction) to the screen that registered it. */
public class SyncBroadcastReceiver extends BroadcastReceiver {
    private final SearchSyncListener listener;

    public SyncBroadcastReceiver(SearchSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onSyncIntent(intent);
    }
}

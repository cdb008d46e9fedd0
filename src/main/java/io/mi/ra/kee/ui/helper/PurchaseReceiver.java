/*
 * Broadcast receiver that passes every received intent, whatever its action or extras, on as a
 * refreshInventory call to its listener; with a null listener, broadcasts are ignored.
 */
package io.mi.ra.kee.ui.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseReceiver extends BroadcastReceiver {


    private final Listener listener;

    public PurchaseReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != listener)
            listener.refreshInventory();
    }

    public interface Listener {
        void refreshInventory();
    }


}

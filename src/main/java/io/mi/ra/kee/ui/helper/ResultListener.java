/*
 * Callback through which a single String result is passed back.
 */
package io.mi.ra.kee.ui.helper;

public interface ResultListener {

    public abstract void onResult(String data);

}

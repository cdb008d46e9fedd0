/*
 * Hands a single string to its implementer through onValue.
 */
package io.mi.ra.kee.ui.helper;

public interface ValueCallback {
	void onValue(String text);
}

/*
 * Holds a Random and a Listener passed in at construction; Listener declares no methods.
 */
package io.mi.ra.kee.ui.helper;

import java.util.Random;

public class RandomHolder {
	private Random random = new Random();
	private Listener listener;

	public RandomHolder(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {}
}

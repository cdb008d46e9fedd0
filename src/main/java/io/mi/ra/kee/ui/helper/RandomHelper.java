package io.mi.ra.kee.ui.helper;

import java.util.Random;

public class RandomHelper {
	private Random random = new Random();
	private Listener listener;

	public RandomHelper(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Declares no methods, so any object can be passed.
	 */
	public interface Listener {}
}

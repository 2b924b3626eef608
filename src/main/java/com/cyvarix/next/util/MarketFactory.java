/*
 * Lazily builds one shared BaseMarket; the method is synchronized, so concurrent first calls still
 * make only one.
 */
package com.cyvarix.next.util;

public class MarketFactory {

	private static BaseMarket sMarket;

	public static synchronized BaseMarket currentMarket() {
		if (sMarket == null) {
			sMarket = new BaseMarket();
		}
		return sMarket;
	}
}

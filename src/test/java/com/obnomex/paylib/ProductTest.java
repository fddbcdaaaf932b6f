package com.obnomex.paylib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The store price shown on the purchase screen: parsed from the price text, else the micros. */
public class ProductTest {

	@Test
	public void priceFromTextOrFromMicros() {
		Product p = new Product("abo.month", ProductType.INACTIVE, false);
		// The price text uses a decimal comma: "1,99 €" gives 1.99, the same as 1990000 micros.
		p.setPriceInfo("1,99 €", "EUR", "1990000");
		assertEquals(1.99, p.getPrice(), 1e-9);
		assertEquals("EUR", p.getCurrency());
		assertEquals("€", p.getDisplayPrice());

		// The currency code may come before the amount.
		p.setPriceInfo("CHF 4.50", "CHF", "4500000");
		assertEquals(4.5, p.getPrice(), 1e-6);
		assertEquals("CHF", p.getCurrency());

		p.setActive(true);
		assertEquals(ProductType.ACTIVE, p.getState());
	}
}

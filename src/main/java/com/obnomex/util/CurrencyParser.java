/*
 * Turns a price string into a ParsedPrice, mapping its last token to a currency code through a
 * table.
 */
package com.obnomex.util;

public final class CurrencyParser {

    /**
     * Entry 0 of each row is the code and matches too; the first matching row wins, so "kr" maps
     * to DKK.
     */
    private static final String[][] CURRENCY_TABLE =
    {
        { "BGN", "Lv","лв." },
        { "CHF" },
        { "CZK", "Kč", "Кч" },
        { "DKK", "Dkr", "kr"  },
        { "EUR", "€" },
        { "GBP", "£", "GB£", "£UK" },
        { "HUF", "Ft"},
        { "NOK", "kr", "NKr"},
        { "PLN", "zł", "zl", "зл"},
        { "RON", "L"},
        { "RUB", "руб.", "Руб.", "рас. руб."},
        { "SEK", "kr"},
        { "USD", "$US", "US$", "$"}
    };
	
	public static ParsedPrice parse(String value)
	{
		ParsedPrice price  = null;
		
		try
		{
			// Splits on each whitespace character: "12,50 zł" gives amount 12.5, symbol "zł" and
			// code PLN; a leading space makes an empty first token, so parsing throws and null is
			// returned.
			String[] parts = value.split("\\s");
			
			price = new ParsedPrice();
			price.amount = Double.parseDouble( parts[0].replace(',', '.'));
			price.currencySymbol = parts[ parts.length - 1];
			price.currencyCode = "---";
					
			String s = price.currencySymbol;
			for ( int i=0; i < CURRENCY_TABLE.length; i++ )
			{
				boolean found = false;
				for ( int j=0; j < CURRENCY_TABLE[i].length; j++ )
				{
					if (CURRENCY_TABLE[i][j].equals(s))
					{
						price.currencyCode = CURRENCY_TABLE[i][0];
						found = true;
						break;
					}
				}
				
				if (found)
				{
					break;
				}
			}
		}
		catch (Throwable t)
		{
			price = null;
		}
		
		return price;
	}

}

/*
 * Pairs a text and a count with the Date that PrintAboApi.dateFormat parses from the text.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class DatedValue 	{

	public String text;
	public int count;
	public Date parsedDate;

	public DatedValue(String text, int count){

		this.text=text;
		this.count=count;

		// Any parse failure, including a null text, is swallowed, so parsedDate stays null instead
		// of the constructor throwing.
		try{
		this.parsedDate = PrintAboApi.dateFormat.parse(this.text);
		}	catch (Throwable e) {


	}

	}
	/**
	 * Compares count, text and parsedDate, treating two nulls as equal; hashCode uses the same
	 * three fields.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatedValue other = (DatedValue) obj;
		if (count != other.count)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (parsedDate == null) {
			if (other.parsedDate != null)
				return false;
		} else if (!parsedDate.equals(other.parsedDate))
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// Folds fields with multiplier 31: count 2 with null text and date gives 31*(31*(31+2)) =
		// 31713.
		final int prime = 31;
		int result = 1;
		result = prime * result + count;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result
				+ ((parsedDate == null) ? 0 : parsedDate.hashCode());
		return result;
	}
	}

package com.obnomex.util.grouping;

/**
 * Helper class for nested sectioning
 * 
 */
public final class OrderPair implements Comparable {
	public int primary;
	public int secondary;
	
	/**
	 * The parameters are stored crosswise: nestedPrimary becomes secondary and nestedSecondary
	 * becomes primary.
	 */
	public OrderPair(int nestedPrimary, int nestedSecondary)
	{
		this.secondary = nestedPrimary;
		this.primary = nestedSecondary;
	}
	
	/**
	 * Returns 1 when this pair has the larger primary, or the same primary and a larger secondary;
	 * 0 when both parts are equal; otherwise -1.
	 */
	final public int compareOrder(OrderPair other) {
		int result = -1; // default: this is after other
		
		if (this.primary >= other.primary) {
			if (this.primary > other.primary) {
				result = 1; // this is before other, no matter of own secondary parameter
			}
			else { // => this.primary == other.primary 
				if (this.secondary >= other.secondary) {
					if (this.secondary > other.secondary) {
						result = 1; // this is before other
					}
					else { // this.secondary == other.secondary 
						result = 0; // both parts are equal
					}
				}
				
			}
		}
		
		return result;
	}
	
	@Override
	final public int compareTo(Object object)
	{
		return this.compareOrder((OrderPair)object);
	}
	
	@Override
	final public boolean equals(Object obj) {
		boolean equal = true;
		if (this == obj) {
			equal = true;
		} else if (obj == null) {
			equal = false;
		} else if (this.getClass() != obj.getClass()) {
			equal = false;
		} else {
			final OrderPair other = (OrderPair) obj;
			if (this.secondary != other.secondary) {
				equal = false;
			} else if (this.primary != other.primary) {
				equal = false;
			}
		}
		return equal;
	}
	
	
	@Override
	final public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + this.secondary;
		result = PRIME * result + this.primary;
		return result;
	}
}

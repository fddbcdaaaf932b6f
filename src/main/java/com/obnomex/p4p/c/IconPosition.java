/*
 * Five icon positions, held as int constants numbered 1 to 5.
 */
package com.obnomex.p4p.c;

public final class IconPosition {
	
	public static final int CENTER = 1;
	public static final int TOP_LEFT = 2;
	public static final int TOP_RIGHT = 3;
	public static final int BOTTOM_LEFT = 4;
	public static final int BOTTOM_RIGHT = 5;
	
	protected IconPosition() {
		
	}
}

package com.obnomex.util.thumbs;

/**
 * Custom thumbnail filter, used to assess how well a client can display some thumbnail.
 */
public interface ThumbFilter {

	/**
	 * Decides whether thumbnail can be accepted (and displayed by client's view(port)).
	 * <br>
	 * @param aThumb ({@link Thumb}) Thumb of interest for view 
	 */
	boolean accept(Thumb aThumb);
}

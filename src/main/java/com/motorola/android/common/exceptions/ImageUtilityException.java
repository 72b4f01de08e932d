package com.motorola.android.common.exceptions;

/**
 * Top Level Image Utilities Exception.
 * All the Exceptions defined in this package extends this exception.
 */

public class ImageUtilityException extends RuntimeException {
	/**
	 * Extends RuntimeException, so every exception in this package is unchecked and throws clauses
	 * that name them are not enforced.
	 */
	private static final long serialVersionUID = 6133056793728734328L;

	private final static String DEFAULT_MESSAGE = " Error while editing Image";

    
    public ImageUtilityException() {
        super(DEFAULT_MESSAGE);
    }

    public ImageUtilityException(String detailMessage) {
        super(detailMessage);
    }
    
    public ImageUtilityException(Throwable th) {
        super(th);
    }
    
    public ImageUtilityException(String detailMessage, Throwable th) {
        super(detailMessage, th);
    }
}

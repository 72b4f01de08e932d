/*
 * Signals a failure while merging images. It is an unchecked ImageUtilityException, and each
 * constructor forwards its message and/or cause directly to the superclass.
 */
package com.motorola.android.common.exceptions;

/**
* This exception is thrown when there is any failure while merging Images
*/

public class ImageMergerException extends ImageUtilityException {
	private static final long serialVersionUID = 1044497405071351896L;

	private final static String DEFAULT_MESSAGE = " Error while Merging Images";

    
    public ImageMergerException() {
        super(DEFAULT_MESSAGE);
    }

    public ImageMergerException(String detailMessage) {
        super(detailMessage);
    }
    
    /**
     * With only a cause, RuntimeException sets the message from the cause's toString, or leaves it
     * null if the cause is null.
     */
    public ImageMergerException(Throwable th) {
        super(th);
    }
    
    public ImageMergerException(String detailMessage, Throwable th) {
        super(detailMessage, th);
    }
}

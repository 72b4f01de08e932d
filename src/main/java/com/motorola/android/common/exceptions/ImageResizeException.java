/*
 * Signals a failure while resizing an image. It is unchecked like its superclass, and the four
 * constructors mirror the superclass ones, passing each argument straight through.
 */
package com.motorola.android.common.exceptions;

/**
* This exception is thrown when there is any failure while Resizing Image
*/

public class ImageResizeException extends ImageUtilityException {
	private static final long serialVersionUID = 1044497405071351895L;

	private final static String DEFAULT_MESSAGE = " Error while Resizing Image";

    
    /**
     * This falls back to the default resize message, so callers can throw without writing their
     * own text.
     */
    public ImageResizeException() {
        super(DEFAULT_MESSAGE);
    }

    public ImageResizeException(String detailMessage) {
        super(detailMessage);
    }
    
    public ImageResizeException(Throwable th) {
        super(th);
    }
    
    public ImageResizeException(String detailMessage, Throwable th) {
        super(detailMessage, th);
    }
}

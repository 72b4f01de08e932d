/*
 * Signals a failure to decode a bitmap. It is unchecked, since its superclass extends
 * RuntimeException, and every constructor hands its arguments unchanged to the matching superclass
 * constructor.
 */
package com.motorola.android.common.exceptions;

/**
 * This exception is thrown when there is failure in decoding the Bitmap
 */

public class BitmapDecodeException extends ImageUtilityException {
	private static final long serialVersionUID = 1044497405071351894L;

	private final static String DEFAULT_MESSAGE = " Error while decoding Bitmap";

    
    /**
     * With no arguments, the message is the fixed default text below, which starts with a space.
     */
    public BitmapDecodeException() {
        super(DEFAULT_MESSAGE);
    }

    public BitmapDecodeException(String detailMessage) {
        super(detailMessage);
    }
    
    public BitmapDecodeException(Throwable th) {
        super(th);
    }
    
    public BitmapDecodeException(String detailMessage, Throwable th) {
        super(detailMessage, th);
    }
}

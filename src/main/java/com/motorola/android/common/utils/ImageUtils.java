package com.motorola.android.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.motorola.android.common.exceptions.BitmapDecodeException;
import com.motorola.android.common.exceptions.ImageMergerException;
import com.motorola.android.common.exceptions.ImageResizeException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ImageUtils class contains various helper routines to generate new image data
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";
    /**
     * The lowest JPEG quality getResizedImageData will re-encode at before it shrinks the
     * dimensions instead.
     */
    private static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;
    public static final String GIF_MIME_TYPE = "image/gif";
    /**
     * The number of decode passes in getResizedImageData, each at half the previous dimensions.
     */
    private static final int NUMBER_OF_RESIZE_ATTEMPTS = 4;

    /**
     * <p>
     * Super awesome constructor that doesn't do anything.
     * </p>
     */
    private ImageUtils() {
    }

    /**
     * <p>
     * Draws the given frame asset over the image at the given {@link Uri},
     * scaled down to the supported size limits, and writes the result as JPEG
     * to a private application file.
     * </p>
     * 
     * @param context Context instance
     * @param sourceUri source image {@link Uri} to merge into
     * @param frameAssetPath frame asset image name to merge with
     * @param destFilePath name of the private output file
     * @param quality image compression quality [0..100].
     * @return true if scaling happened, false if no scaling needed
     * @throws BitmapDecodeException If a {@link BitmapFactory} exception was
     *             triggered decoding the {@link Uri}
     * @throws ImageMergerException if writing merged image to file failed
     * @throws FileNotFoundException if source cannot be opened
     */
    public static boolean getMergedImage(Context context, Uri sourceUri, String frameAssetPath,
        String destFilePath, int quality) throws FileNotFoundException, BitmapDecodeException,
        ImageMergerException {
        // Kept outside the try so the outer finally can close it on any exit.
        OutputStream os = null;
        InputStream frameStream = null;
        Bitmap sourceBitmap = null;
        try {
            int supportedImageWidth = FlexSettings.getImageWidthLimit();
            int supportedImageHeight = FlexSettings.getImageHeightLimit();
            BitmapFactory.Options opt = getBitmapOptionsWithInSizeLimit(context, sourceUri, 
                supportedImageWidth, supportedImageHeight);
            // The options are null only for a null Uri.
            if (opt == null) {
                throw new ImageMergerException("Error writing merged image to file");
            }
            // Perform merging here
            Canvas canvas = new Canvas();
            sourceBitmap = ImageUtils.getMutableBitmapFromUri(context, sourceUri, opt, canvas);
            Bitmap frameBitmap;
            try {
                frameStream = context.getAssets().open(frameAssetPath);
                frameBitmap = BitmapFactory.decodeStream(frameStream);
            } catch (IOException e) {
                throw new BitmapDecodeException("Could not find specified frame : " + frameAssetPath);
            } finally {
                if (frameStream != null) {
                    try {
                        frameStream.close();
                    } catch (Exception e) {
                        // ignore close failures
                    }
                }
            }
            Rect dst = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            // A null source rect takes the whole frame, and dst stretches it to the full image
            // size, so the frame always covers the picture.
            canvas.drawBitmap(frameBitmap, null, dst, null);
            if (frameBitmap != null) {
                frameBitmap.recycle();
            }
            try {
                os = context.openFileOutput(destFilePath, Context.MODE_PRIVATE);
                if (!sourceBitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                    throw new ImageMergerException("Error writing merged image to file");
                }
            } catch (IOException ex) {
                throw new ImageMergerException("Error writing merged image to file");
            } finally {
                if (os != null) {
                    try {
                        os.close();
                        // Cleared so the outer finally does not close the stream again.
                        os = null;
                    } catch (Exception e) {
                        // ignore close failures
                    }
                }
            }
            // Reports scaling when the sample size chosen from the limits, or doubled by
            // out-of-memory retries, is above 1.
            return (opt.inSampleSize > 1);
        } finally {
            if (sourceBitmap != null) {
                // The merged bitmap is released here, after it was compressed, on every way out of
                // the method.
                sourceBitmap.recycle();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // ignore close failures
                }
            }
        }
    }

    /**
     * <p>
     * Tries to decode the given {@link Uri} and scale it down against the
     * specified dimensions so that it can be loaded into memory.
     * </p>
     *
     * @param context Context instance
     * @param uri The {@link Uri} to decode.
     * @param width the width constraint
     * @param height the height constraint
     * @return a {@link BitmapFactory.Options} that contains the sample size to
     *         use during decoding, or <code>null</code> if the {@link Uri} is
     *         <code>null</code>.
     * @throws FileNotFoundException if the file cannot be found
     * @throws BitmapDecodeException If a {@link BitmapFactory} exception was
     *             triggered decoding the {@link Uri}
     */
    public static BitmapFactory.Options getBitmapOptionsWithInSizeLimit(Context context, Uri uri,
        final int width, final int height) throws FileNotFoundException, BitmapDecodeException {
        BitmapFactory.Options options = null;
        InputStream stream = null;
        // With a null Uri no stream is opened and null is returned; callers treat that as failure.
        if (uri != null) {
            try {
                stream = context.getContentResolver().openInputStream(uri);
                /* determine the correct sample size */
                options = new BitmapFactory.Options();
                // Reads only the header to get the dimensions without allocating pixels; the
                // stream is spent afterwards, so the pixel decode must open the Uri again.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                // outWidth and outHeight stay -1 when the header could not be decoded.
                if (options.outHeight == -1 || options.outWidth == -1) {
                    throw new BitmapDecodeException("Image Decode failed: "
                        + uri.toString());
                }
                // The longer side is always reported as the width
                if (options.outWidth < options.outHeight) {
                    // The longer side is moved into outWidth so it is compared against the width
                    // limit, and every caller reading outWidth and outHeight gets the swapped
                    // values.
                    int temp = options.outWidth;
                    options.outWidth = options.outHeight;
                    options.outHeight = temp;
                }
                // Finds the smallest power of two that fits both sides: 4000x3000 against
                // 1600x1200 tries 1 and 2 and stops at 4, giving 1000x750. With Integer.MAX_VALUE
                // limits the loop never runs and the result stays 1.
                int sampleSize = 1;
                while (options.outWidth / sampleSize > width
                        || options.outHeight / sampleSize > height) {
                    sampleSize <<= 1;
                }
                options.inSampleSize = sampleSize;
                // Cleared so the returned options can be passed straight to a full pixel decode.
                options.inJustDecodeBounds = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        // ignore close failures
                    }
                }
            }
        }
        return options;
    }

    /**
     * <p>
     * Decodes the given {@link Uri} with the given options into a mutable
     * ARGB_8888 {@link Bitmap} and attaches it to the given {@link Canvas}.
     * On {@link OutOfMemoryError} the sample size in the options is doubled
     * and decoding is retried; the error is rethrown once the sample size
     * overflows.
     * </p>
     *
     * @param context Context instance
     * @param uri The {@link Uri} to create the {@link Bitmap} using.
     * @param opt The {@link BitmapFactory.Options} to configure the decoding
     *            with.
     * @param canvas The {@link Canvas} to preload with the {@link Bitmap}.
     * @return a mutable {@link Bitmap}.
     * @throws FileNotFoundException if the file cannot be found
     */
    public static Bitmap getMutableBitmapFromUri(
        Context context,
        Uri uri,
        BitmapFactory.Options opt,
        Canvas canvas
    ) throws FileNotFoundException {
        Bitmap bitmap = null;
        boolean createBitmapSuccess = false;
        do {
            Bitmap source = null;
            InputStream stream = null;
            try {
                // Each decode consumes the stream, so every retry opens the Uri again.
                stream = context.getContentResolver().openInputStream(uri);
                source = BitmapFactory.decodeStream(stream, null, opt);
                int width = source.getWidth();
                int height = source.getHeight();
                // Copies the image into a fresh ARGB_8888 bitmap the canvas can draw into,
                // whatever config and mutability the decoder produced.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Attaching the copy to the caller's canvas is what lets getMergedImage draw the
                // frame onto the image.
                canvas.setBitmap(bitmap);
                canvas.drawBitmap(source, 0, 0, null);
                source.recycle();
                // Cleared so the finally block does not recycle it a second time.
                source = null;
                createBitmapSuccess = true;
            } catch (OutOfMemoryError err) {
                // opt belongs to the caller and is changed in place, so after return its
                // inSampleSize shows how far the decode was actually reduced; getMergedImage reads
                // it for its return value.
                opt.inSampleSize <<= 1;
                // Shifting left doubles the sample size; after 1<<31 the int turns negative and
                // one more shift yields 0, so the error is rethrown only once the doubled value
                // has overflowed.
                if (opt.inSampleSize == 0) {
                    throw err;
                }
            } finally {
                if (source != null) {
                    source.recycle();
                }
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ex) {
                    // ignore, if IO fails
                }
            }
        } while (!createBitmapSuccess);
        return bitmap;
    }

    /**
     * <p>
     * Returns true if the given {@link Uri} is above the maximum supported
     * image size.
     * </p>
     *
     * @param context Context instance
     * @param uri the {@link Uri} representing an image resource
     * @return <code>true</code> if the image's width or height exceeds the
     *         maximum supported image size, <code>false</code> otherwise.
     * @throws FileNotFoundException if the file cannot be found
     * @throws BitmapDecodeException If a {@link BitmapFactory} exception was
     *             triggered decoding the {@link Uri}
     */
    public static boolean isLarge(Context context, Uri uri) throws FileNotFoundException,
        BitmapDecodeException {
        // Unlimited bounds leave the sample size at 1, so only the header dimensions matter. Since
        // outWidth holds the longer side, the longer side is checked against the width limit.
        BitmapFactory.Options options = getBitmapOptionsWithInSizeLimit(context, uri,
            Integer.MAX_VALUE, Integer.MAX_VALUE);
        return options != null
            && (options.outHeight > FlexSettings.getImageHeightLimit() || options.outWidth > FlexSettings
                .getImageWidthLimit());
    }

    /**
     * <p>
     * Represents a set of image properties that are commonly needed.
     * </p>
     */
    public static class ImageProperty {
        public String mMimeType;
        /**
         * Filled from the header with the sides swapped, so mWidth is the longer side.
         */
        public int mHeight;
        public int mWidth;
        /**
         * The result of getImageOrientation: 1 portrait, 2 landscape, 3 square.
         */
        public int mOrientation;
    }

    /**
     * <p>
     * Retrieves the image properties from the underlying source where possible.
     * </p>
     * <p>
     * The width of the returned {@link ImageProperty} is always the longer
     * side of the picture.
     * </p>
     *
     * @param context Context instance
     * @param uri the {@link Uri} of the image to query properties for.
     * @return the image properties of the underlying image.
     * @throws FileNotFoundException if the file cannot be found
     * @throws BitmapDecodeException If a {@link BitmapFactory} exception was
     *             triggered decoding the {@link Uri}
     */
    public static ImageProperty getImageProperty(Context context, Uri uri)
        throws FileNotFoundException, BitmapDecodeException {
        ImageProperty property = new ImageProperty();
        // Read the picture dimensions
        BitmapFactory.Options imageOptions = getBitmapOptionsWithInSizeLimit(context, uri,
            Integer.MAX_VALUE, Integer.MAX_VALUE);
        // A null Uri yields null options, which is reported as a missing file.
        if (imageOptions == null) {
            throw new FileNotFoundException("Failed to get bitmap options");
        }
        property.mHeight = imageOptions.outHeight;
        property.mWidth = imageOptions.outWidth;
        property.mMimeType = imageOptions.outMimeType;
        property.mOrientation = getImageOrientation(context, uri);
        return property;
    }

    /**
     * <p>
     * Retrieves the media size from the underlying source where possible.
     * </p>
     *
     * @param context Context instance
     * @param uri the {@link Uri} of the image to query properties for.
     * @return the number of bytes available from the source, or 0 if it
     *         could not be read.
     * @throws FileNotFoundException if the file cannot be found
     */
    public static long getMediaSize(Context context, Uri uri) throws FileNotFoundException {
        long size = 0;
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            Log.i("MyAlbum", "inStream open witing for length");
            // The number of bytes the stream can supply without blocking is taken as the media
            // size.
            size = stream.available();
            Log.i("MyAlbum", "inStream for length = " + size);
        } catch (IOException ex) {
            Log.e(TAG, "URI = " + uri + "\nException for getMemorySize" + ex.toString());
            // A missing source is rethrown so callers can tell it apart from other read errors,
            // which give 0.
            if (ex instanceof FileNotFoundException) {
                throw (FileNotFoundException) ex;
            }
            return 0;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception while closing stream:" + e.toString());
                }
            }
        }
        Log.i("MyAlbum", "returning length ");
        return size;
    }

    /**
     * <p>
     * Retrieves the media size from the file
     * </p>
     *
     * @param context Context instance
     * @param fileName of the image to query properties for.
     * @return the number of bytes available from the file, or 0 if it could
     *         not be read.
     * @throws FileNotFoundException if the file cannot be found
     */
    public static long getMediaSize(Context context, String fileName)
        throws FileNotFoundException {
        long size = 0;
        FileInputStream stream = null;
        try {
            stream = context.openFileInput(fileName);
            size = stream.available();
        } catch (IOException ex) {
            Log.e(TAG, "FileName = " + fileName + "\nException for getMemorySize" + ex.toString());
            // Other read errors leave size at 0.
            if (ex instanceof FileNotFoundException) {
                throw (FileNotFoundException) ex;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return size;
    }

    /**
     * @param width The width of the image to be checked
     * @param height The height of the image to be checked
     * @return 1 for portrait, 2 for landscape, 3 for square
     */
    public static int getImageOrientation(int width, int height) {
        if (height > width) {
            return 1;
        } else if (width > height) {
            return 2;
        }
        return 3;
    }

    /**
     * @param context Context instance
     * @param uri the image to be used to check orientation
     * @return 1 for portrait, 2 for landscape, 3 for square or on failure
     */
    public static int getImageOrientation(Context context, Uri uri) {
        // 3 is also the result for a null Uri or for any exception while reading the header.
        int orientation = 3;
        try {
            // The header's own sides: getBitmapOptionsWithInSizeLimit puts the longer one first.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            if (options.outHeight > options.outWidth) {
                orientation = 1;
            }
            else if (options.outWidth > options.outHeight){
                orientation = 2;
            }  
        } catch (Exception e) {
            Log.e("ImageUtility", e.toString());
        }
        return orientation;
    }

    /**
     * <p>
     * Tries to retrieve the {@link Bitmap} pointed by the given {@link Uri} and
     * retries with subsampling until a viable configuration is found.
     * </p>
     * 
     * @param context Context instance
     * @param uri the source {@link Uri}.
     * @param opt the decoding options; its sample size is doubled on each
     *            {@link OutOfMemoryError}.
     * @return a resized {@link Bitmap} instance of the source at the given
     *         {@link Uri} if the configuration of the options were fit
     *         correctly.
     * @throws FileNotFoundException if the file cannot be found
     */
    public static Bitmap getResizedBitmapFromUri(Context context, Uri uri,
        BitmapFactory.Options opt) throws FileNotFoundException {
        do {
            Bitmap bitmap = null;
            boolean createBitmapSuccess = false;
            InputStream stream = null;
            try {
                // Collects garbage before each attempt to free memory held by a previous failed
                // decode.
                System.gc();
                stream = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(stream, null, opt);
                // A null decode result still counts as success and is returned as null.
                createBitmapSuccess = true;
            } catch (OutOfMemoryError err) {
                opt.inSampleSize <<= 1;
                // The same overflow guard as in getMutableBitmapFromUri: the loop ends only by
                // success or by rethrowing once the doubled sample size wraps to 0.
                if (opt.inSampleSize == 0) {
                    throw err;
                }
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ex) {
                    // ignore, if IO fails
                }
            }
            if (createBitmapSuccess) {
                return bitmap;
            }
        } while (true);
    }

    /**
     * Resizes the image at the given {@link Uri} to the supported size limits,
     * compresses it as JPEG so that its byte size is within
     * <code>byteLimit</code> and saves it to a private application file.
     * 
     * @param context Context instance
     * @param uri to the image to be resized.
     * @param byteLimit Maximum memory size in bytes of the resized data
     * @param quality an integer between 0 and 100 specifying compression level.
     *            0 means compress for smallest size. 100 means compress for max
     *            quality.
     * @param destFilePath name of the private file where the resized image
     *            data is to be saved.
     * @return actual memory size of the saved image.
     * @throws FileNotFoundException if the file cannot be found
     * @throws ImageResizeException if the image could not be resized within
     *             the limit or written
     */
    public static long resizeImageWithinSize(
        Context context,
        Uri uri,
        long byteLimit,
        int quality,
        String destFilePath
    ) throws FileNotFoundException, ImageResizeException {
        OutputStream os = null;
        int supportedImageWidth = FlexSettings.getImageWidthLimit();
        int supportedImageHeight = FlexSettings.getImageHeightLimit();
        BitmapFactory.Options opt = getBitmapOptionsWithInSizeLimit(
            context,
            uri,
            supportedImageWidth,
            supportedImageHeight);
        if (opt == null) {
            throw new ImageResizeException("Failed to resize image");
        }
        try {
            byte[] destImg = getResizedImageData(
                supportedImageWidth,
                supportedImageHeight,
                byteLimit,
                quality,
                context,
                uri, 
                opt);
            os = context.openFileOutput(destFilePath, Context.MODE_PRIVATE);
            // A null array means decoding failed or no pass fit the limit.
            if (destImg != null) {
                try {
                    os.write(destImg);
                } catch (IOException ex) {
                    throw new ImageResizeException("Failed to resize image");
                }
            } else {
                throw new ImageResizeException("Error writing merged image to file");
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                    /* Ignore close failures. */
                }
            }
        }
        // The size of the written file is checked again against byteLimit before it is returned.
        long size = getMediaSize(context, destFilePath);
        if (size > byteLimit) {
            throw new ImageResizeException("Failed to resize image");
        }
        return size;
    }

    /**
     * <p>
     * Validates if a given {@link Uri} which represent gif mime image has size
     * greater than {@link FlexSettings#getGifSizeLimit()}
     * </p>
     * 
     * @param context Context instance
     * @param uri is the one for which gif size is to be checked
     * @return true if if a given {@link Uri} which represent gif mime image has
     *         size greater than {@link FlexSettings#getGifSizeLimit()} else
     *         false
     */
    public static boolean isGifExceedsSizeLimit(Context context, Uri uri)
        throws FileNotFoundException, BitmapDecodeException {
        ImageProperty property = ImageUtils.getImageProperty(context, uri);
        long memorySize = ImageUtils.getMediaSize(context, uri);
        // Only GIFs are checked; any other type never exceeds the limit, whatever its size.
        return (property.mMimeType.equalsIgnoreCase(ImageUtils.GIF_MIME_TYPE) && memorySize > FlexSettings
            .getGifSizeLimit());
    }


    /**
     * <p>
     * Retrieve MIME type from the given {@link Uri}.
     * </p>
     * 
     * @param context Context instance
     * @param uri (either image, or video) where mime type is to be extracted
     * @return mime type of the given {@link Uri}. Returns null if MIME type not
     *         found or on any of failure.
     * @throws FileNotFoundException if the file cannot be found
     * @throws BitmapDecodeException If a {@link BitmapFactory} exception was
     *             triggered decoding the {@link Uri}
     */
    public static String getMimeType(Context context, Uri uri)
        throws FileNotFoundException, BitmapDecodeException {
        String uriString = null;
        String mimeType = null;
        if ((null == uri) || (null == context)) {
            return mimeType;
        }
        uriString = uri.toString();
        // The Uri string is matched by substring: "image" anywhere selects header decoding,
        // "video" a query for the mime_type column, and anything else the resolver's reported
        // type.
        if (uriString.indexOf("image") >= 0) {
            ImageProperty property = getImageProperty(context, uri);
            // Only a decoded type containing "image/" is returned; otherwise the result stays
            // null.
            if ((null != property.mMimeType) && (property.mMimeType.indexOf("image/") >= 0)) {
                mimeType = property.mMimeType;
            }
        } else if (uriString.indexOf("video") >= 0) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (null != cursor) {
                try {
                    cursor.moveToNext();
                    mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                } finally {
                    cursor.close();
                }
            }
        } else {
            String resolveType = context.getContentResolver().getType(uri);
            if (null != resolveType) {
                mimeType = resolveType;
            }
        }
        return mimeType;
    }

    /**
     * Decodes and JPEG-compresses the image at the given {@link Uri}, halving
     * its dimensions on each pass until the data fits <code>byteLimit</code>.
     * Returns <code>null</code> on failure.
     */
    private static byte[] getResizedImageData(int wlimit,
        int hlimit,
        long byteLimit,
        int quality,
        Context context,
        Uri uri,
        BitmapFactory.Options imageOptions) {
        int width = 0;
        int height = 0;

        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            // The caller's options are reused for a bounds-only decode at full size, so width and
            // height are the picture's own dimensions.
            imageOptions.inJustDecodeBounds = true;
            imageOptions.inSampleSize = 1;
            BitmapFactory.decodeStream(stream, null, imageOptions);
            width = imageOptions.outWidth;
            height = imageOptions.outHeight;
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "IOException caught while opening stream", ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Log.w(TAG, "IOException caught while closing stream", ex);
                }
            }
        }

        /*
         * We want to find a suitable sample size which will give us usable
         * image data after the subsequent rescale attempt(s).
         */
        int initialScaleFactor = 1;
        // This uses >= where getBitmapOptionsWithInSizeLimit uses >, so a side exactly at the
        // limit is still halved: width 1600 with wlimit 1600 gives factor 2. If the stream could
        // not be opened, both sides stay 0 and the factor stays 1.
        while (((width / initialScaleFactor) >= wlimit)
            || ((height / initialScaleFactor) >= hlimit)) {
            initialScaleFactor *= 2;
        }

        Log.v(TAG, "getResizedImageData: wlimit=" + wlimit + ", hlimit=" + hlimit + ", sizeLimit="
            + byteLimit + ", outWidth=" + width + ", height=" + height
            + ", initialScaleFactor=" + initialScaleFactor);

        /*
         * First we decode the bitmap and attempt to rescale as needed. We will
         * loop for a maximum of a few times until we get an image that fits
         * the byte limit.
         * 
         * After rescaling we may need to change the JPEG quality value to
         * further reduce the output size in bytes.
         */
        byte[] data = null;
        // The per-pass streams reuse this variable: each pass closes the previous one, and the outer
        // finally closes the last one opened.
        stream = null;
        try {
            int attempt = 1;
            for (;;) {

                /*
                 * This chunk is the "rescale" routine. It works by making a
                 * byte array, inserting it in a JPEG compressor routine, and
                 * then trimming its size as needed. On each pass we increase
                 * the image scale factor and make smaller byte arrays as
                 * needed.
                 */
                ByteArrayOutputStream out = null;
                Bitmap bitmap = null;
                // Reset on every pass, so each smaller pass starts again from the caller's
                // quality.
                int currentJpegQuality = quality;
                try {
                    /*
                     * Clean up garbage from previous passes.
                     */
                    System.gc();

                    // Fresh options on each pass keep the caller's imageOptions unchanged here.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = initialScaleFactor;
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    }
                    stream = context.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(stream, null, opt);
                    if (bitmap == null) {
                        return null;
                    }
                    // If the decoded size still reaches a limit, the bitmap is scaled explicitly
                    // to the target dimensions.
                    if ((opt.outWidth >= wlimit) || (opt.outHeight >= hlimit)) {
                        int newW = width / initialScaleFactor;
                        int newH = height / initialScaleFactor;
                        // createScaledBitmap rejects zero dimensions, so a side that divides down
                        // to 0 is clamped to 1.
                        if (newW == 0) {
                            newW = 1;
                        }
                        if (newH == 0) {
                            newH = 1;
                        }
                        Log
                            .v(
                                TAG,
                                "getResizedImageData: retry scaling using Bitmap.createScaledBitmap: w="
                                    + newW + ", h=" + newH);
                        bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
                        if (bitmap == null) {
                            return null;
                        }
                    }

                    out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, currentJpegQuality, out);
                    long jpgFileSize = out.size();
                    if (jpgFileSize > byteLimit) {
                        // Scales the quality by the byte overshoot, e.g. quality 90, limit 300000
                        // and 400000 bytes produced gives 67. byteLimit is long, so the product is
                        // computed in long and cannot overflow an int.
                        int newQuality = (int) (currentJpegQuality * byteLimit / jpgFileSize);
                        // Below this floor the quality is left as it was and the pass fails the
                        // size check, so the next pass halves the dimensions instead of lowering
                        // quality further.
                        if (newQuality >= MINIMUM_IMAGE_COMPRESSION_QUALITY) {
                            currentJpegQuality = newQuality;
                            Log.v(TAG, "getResizedImageData: compress(2) w/ quality="
                                + currentJpegQuality);
                            out = new ByteArrayOutputStream();
                            System.gc();
                            bitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                currentJpegQuality,
                                out);
                        }
                    }

                    // Only output within the limit is kept; otherwise data stays null and the loop
                    // tries the next smaller scale.
                    if (out.size() <= byteLimit) {
                        data = out.toByteArray();
                        /*
                         * Clean up after a successful scaling operation.
                         */
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                        System.gc();
                    }

                } catch (FileNotFoundException t) {
                    // A source that cannot be opened will not appear on a retry, so the loop stops
                    // with data still null.
                    Log.e(TAG, t.getMessage(), t);
                    /*
                     * Don't try to scale if we are unable to open the source
                     * file.
                     */
                    break;

                } catch (OutOfMemoryError t) {
                    Log.w(TAG, "Out of memory on rescale attempt");
                }
                /*
                 * Log the result of this pass.
                 */
                Log.v(TAG, "attempt=" + attempt + " size=" + (out == null ? 0 : out.size())
                    + " width=" + (width / initialScaleFactor) + " height="
                    + (height / initialScaleFactor) + " scaleFactor=" + initialScaleFactor
                    + " quality=" + currentJpegQuality);

                /*
                 * Halve the dimensions to search for a smaller size image.
                 */
                initialScaleFactor *= 2;

                /*
                 * Stop once the data fits or the attempts are used up.
                 */
                attempt++;
                // With 4 attempts the decode is tried at initialScaleFactor times 1, 2, 4 and 8; a
                // pass that runs out of memory moves on to the next, smaller one.
                if (data != null || attempt > NUMBER_OF_RESIZE_ATTEMPTS) {
                    break;
                }
            }

        } catch (OutOfMemoryError t) {
            Log.e(TAG, t.getMessage(), t);
            data = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }
        return data;
    }
}

/*
 * Takes media shared into the activity as one Uri or a list, checks each item's type and size on a
 * worker thread, and after the user agrees sends every accepted image or video as its own MMS to
 * the configured shortcode through MessageSender. onCreate reads the settings, starts the
 * validation worker and shows the upload prompt. Accepting the prompt sets mProcessStart, which
 * releases the worker; the worker then shows a count or low-storage dialog and sets
 * mProcessComplete, which releases the sending thread started by sendMMSMessage. These threads
 * share volatile flags that they poll with short sleeps, while handleMmsSendResult counts
 * pendingSends down to zero to show the final dialog. Temporary video copies listed in
 * mTempMediaDeleteList are deleted when the run ends or the user backs out.
 */
package com.motorola.android.plugger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.mms.MmsException;
import com.motorola.android.common.exceptions.BitmapDecodeException;
import com.motorola.android.common.exceptions.ImageResizeException;
import com.motorola.android.common.utils.FlexSettings;
import com.motorola.android.common.utils.ImageUtils;
import com.motorola.android.common.utils.MessageSender;
import com.motorola.android.common.utils.VideoResizingUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * MyAlbum uploads images and videos shared from the Gallery by sending each
 * of them as an MMS to the MyAlbum shortcode.
 */
public class Plugger extends Activity implements MessageSender.MmsSendResultHandler {

    /*
     * Turn on and off for debugging
     */
    public static final boolean DEBUG = true;

    /*
     * Logcat TAG
     */
    public static final String TAG = "MyAlbum";

    /*
     * Activity Constants
     */
    private static final String KEY_UPLOAD_DONE = "uploadDone";

    // Edit Video request code
    public static final int REQUEST_CODE_ATTACH_VIDEO = 12;
    /**
     * Passed to VideoResizingUtils together with REQUEST_CODE_ATTACH_VIDEO; onActivityResult hands
     * every result back to that helper, which tells the codes apart.
     */
    private static final int REQUEST_CODE_EDIT_VIDEO = 22;
    private static final long MAX_VIDEO_SIZE = 300;

    // Constants for Video Resizing
    private static final int MAX_RESOLUTION = 2;

    // MMS Sending
    private static Iterator<MessageSender> msgSenderIter = null;

    // mediascan
    private static volatile boolean mMediascanComplete = false;
    /**
     * Static, because MediaScannerNotifier is a static nested class with no reference to the
     * activity; it is written on the scanner's callback thread and read by the validation worker
     * once mMediascanComplete is true.
     */
    private static volatile Uri mMMSUri;

    // Set of supported media types
    private static final String[] supportedMediaTypes = { "image/bmp",
            "image/gif", "image/jpeg", "image/pjpeg", "image/png",
            "image/x-ms-bmp", "video/3gpp", "video/mp4" };

    /*
     * Members
     */
    private ImageView mView;
    /**
     * Filled only by the validation worker, with the final content Uri of each accepted item (an
     * edited video replaces its source) mapped to its mime type, and read by the sending thread
     * after mProcessComplete. As a HashMap it sends in hash order rather than shared order, and a
     * Uri shared twice appears once.
     */
    private HashMap<Uri, String> myAlbumUriMimeMap = null; // list of uris
    // selected for
    // upload
    private ArrayList<Uri> mTempMediaDeleteList = null; // Deletion list of
    // temporary files
    private AlertDialog mAlertDialog = null;
    /**
     * Holds whichever progress dialog is current: the processing dialog from UploadButtonListener,
     * then the uploading dialog from sendMMSMessage. It is dismissed from the worker thread, from
     * handleError and from handleMmsSendResult, so each use checks it for null.
     */
    private ProgressDialog mProgress = null;
    /**
     * Saved in onSaveInstanceState and set only when the user confirms the count dialog for more
     * than one item, so a recreated activity finishes instead of prompting again.
     */
    private boolean uploadDone;
    private ArrayList<MessageSender> messageSenderList = null;
    /**
     * Replaced with a new MessageSender for every map entry on the sending thread; the previous
     * sender is not kept.
     */
    private MessageSender messageSender = null;
    /**
     * A one-element array because writeToDraft takes the recipients as an array; the single
     * recipient is the shortcode read from FlexSettings.
     */
    private String[] mMMSShortCode = null;
    private String mMyAlbumUrl = null;
    private SharedPreferences mPreference;

    // flags
    private boolean mResult = true;
    /**
     * Set to the map size before the first send and decremented once per send callback; zero means
     * every message reported back. For three items it moves 3, 2, 1, 0, and only the last callback
     * deletes temp files and shows the final dialog.
     */
    private int pendingSends = 0;

    // Total Media size
    private long mTotalMMSSize = 0;

    // Class for video resizing
    private VideoResizingUtils mVideoResizing = null;
    /**
     * Percentage of the data partition's total size that isDeviceLowStorage keeps free on top of
     * the media to be sent.
     */
    private final int DEFAULT_THRESHOLD_PERCENTAGE = 10; // Available
                                                         // Storage
                                                         // threshold

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restored state is present only when the system recreates the activity, and it carries
        // the uploadDone flag checked below.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            uploadDone = savedInstanceState.getBoolean(KEY_UPLOAD_DONE);
            // terminate the app if the upload is already done. This
            // happens in case of Activity got destroyed after upload is done
            if (uploadDone) {
                finish();
                return;
            }
        }
        // The layout must be set before mView is looked up, and initFlexSettings must run before
        // the worker starts because the worker reads the size limits from FlexSettings.
        setContentView(R.layout.main);
        mView = findViewById(R.id.image_view);
        initFlexSettings();
        processReceivedIntent();
        // The prompt appears while the worker is already validating in the background; Cancel
        // finishes the activity, and the worker's wait loops test isFinishing and return.
        showImageUploadDialog(new UploadButtonListener(), new Runnable() {
            public void run() { // cancel
                finish();
            }
        });

    }
    
    
    /**
     * mProcessStart is set by the upload button, mProcessComplete when validation ends, and
     * mMediasizeLarge by the size and storage error dialogs; all are read by the worker threads.
     */
    private volatile boolean mProcessStart;
    private volatile boolean mProcessComplete;
    private volatile boolean mMediasizeLarge;
    
    /**
     * FlexSettings.init has to run before any of its getters; the shortcode and album URL read
     * here are used later for the MMS draft and the result and help dialogs.
     */
    private void initFlexSettings() {

        FlexSettings.init(this);
        mMMSShortCode = new String[1];
        mMMSShortCode[0] = FlexSettings.getMMSShortCode();
        mMyAlbumUrl = FlexSettings.getMyAlbumUrl();
        Log.i(TAG, "mMMSShortCode = " + mMMSShortCode[0]);
        Log.i(TAG, "mMyAlbumUrl = " + mMyAlbumUrl);
        // getPreferences gives storage private to this activity; "first_time" is written true only
        // when absent, so the false stored by the help dialog survives later runs.
        mPreference = getPreferences(Context.MODE_PRIVATE);
        if (!mPreference.contains("first_time")) {
            SharedPreferences.Editor editor = mPreference.edit();
            editor.putBoolean("first_time", true);
            editor.commit();
        }
    }

    @SuppressWarnings("unchecked")
    private void processReceivedIntent() {
        // Validation runs off the UI thread because it queries content providers, copies files and
        // blocks in sleep loops while the user answers dialogs.
        new Thread(new Runnable() {
            public void run() {
                Intent recvdIntent = getIntent();
                String action = recvdIntent.getAction();
                ArrayList<Uri> myAlbumMediaList = new ArrayList<Uri>();

                if (recvdIntent != null && action != null) {
                    // sharing single file
                    if (action.equals(Intent.ACTION_SEND)) {
                        Bundle extras = recvdIntent.getExtras();
                        if (extras != null) {
                            myAlbumMediaList.add((Uri) extras.get(Intent.EXTRA_STREAM));
                        }
                    }
                    // sharing multiple files
                    else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        // For a multiple share the list comes straight from the extras and may be
                        // null; the null checks below send that case to handleError at the end.
                        myAlbumMediaList = recvdIntent
                                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    }
                }

                // Only the first item is examined here: when it lives under the MMS provider and
                // is a video, the whole list is replaced by one copy of it that the media scanner
                // has indexed, and every other shared item is dropped.
                if (myAlbumMediaList != null && !myAlbumMediaList.isEmpty()) {
                    Uri uri = myAlbumMediaList.get(0);
                    if ("mms".equals(uri.getHost())
                            && getContentResolver().getType(uri).startsWith(
                                    "video")) {
                        myAlbumMediaList.clear();
                        // Static, so a scan that completed after an earlier activity stopped
                        // waiting may have left it set.
                        mMediascanComplete = false;
                        // create new MMS uri from part
                        createNewMMSUri(uri);
                        // Busy-wait for MediaScannerNotifier.onScanCompleted, which sets
                        // mMediascanComplete and mMMSUri from the scanner's thread, or for the
                        // activity to finish; the flag is cleared again afterwards so a later copy
                        // waits for its own scan.
                        while (!mMediascanComplete) {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Cleared at once so the next copy made while this class is loaded waits
                        // for its own scan.
                        mMediascanComplete = false;
                        myAlbumMediaList.add(mMMSUri);
                        // for deleting temporary copied file
                        mTempMediaDeleteList = new ArrayList<Uri>();
                        mTempMediaDeleteList.add(mMMSUri);
                    }
                }
                

                // A null list skips the whole block and reaches the generic send error at the end.
                if (myAlbumMediaList != null) {
                    try {
                        Iterator<Map.Entry<Uri, String>> iterMap = null;
                        myAlbumUriMimeMap = new HashMap<Uri, String>();

                        for (Uri mediaUri : myAlbumMediaList) {
                            // File Uris are looked up in the media store by path;
                            // convertToContentScheme tries images first, then videos, and yields
                            // null when the path is in neither.
                            if (mediaUri.getScheme().equals(
                                    ContentResolver.SCHEME_FILE)) {
                                mediaUri = convertToContentScheme(mediaUri);
                            }
                            // Get the mime type of the uri
                            String mimeType = ImageUtils.getMimeType(Plugger.this,
                                    mediaUri);
                            // Items whose mime type cannot be found are skipped without any
                            // message.
                            if (mimeType != null) {
                                // Check for valid input media
                                if (Arrays.binarySearch(supportedMediaTypes,
                                        mimeType) < 0) {
                                    handleError(R.string.vr_result_invalid_file_or_unsupported_format);
                                    continue;
                                }
                                // Only GIFs are measured here; other images are resized on the
                                // sending thread when MessageSender says they exceed the limit.
                                if (mimeType.equals("image/gif")) {
                                    long mediaSize = ImageUtils
                                            .getMediaSize(Plugger.this,
                                                    mediaUri);
                                    // mTotalMMSSize sums the sizes measured during validation and
                                    // is later compared against free storage by
                                    // isDeviceLowStorage.
                                    mTotalMMSSize += mediaSize;
                                    if (mediaSize > FlexSettings
                                            .getGifSizeLimit()) {
                                        // Blocks this worker until UploadButtonListener sets
                                        // mProcessStart, i.e. the user accepted the upload prompt
                                        // and the progress dialog exists, so the dialog about to
                                        // be dismissed is that one.
                                        while (!mProcessStart) {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        if (mProgress != null) { 
                                            mProgress.dismiss();
                                        }
                                        // showLargeMediaDialog sets mMediasizeLarge before it
                                        // posts the dialog, so the test below sees true and the
                                        // worker ends; the dialog's OK and cancel handlers delete
                                        // temp files and finish.
                                        showLargeMediaDialog();
                                        if(mMediasizeLarge)
                                            return;
                                        continue;
                                    } else {
                                        mImageSending = true;
                                    }
                                } else if (mimeType.startsWith("video/")) {
                                    // Videos wait for the upload prompt to be accepted before any
                                    // editing or error dialog is shown, polling every 50 ms and
                                    // stopping if the activity finishes.
                                    while (!mProcessStart) {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                    
                                    // The helper gets the size limit in KB after 5000 bytes are
                                    // held back from the MMS maximum. With a maximum of 307200
                                    // bytes: (307200 - 5000) / 1024 = 302200 / 1024 = 295 KB by
                                    // integer division.
                                    mVideoResizing = new VideoResizingUtils(Plugger.this,
                                            (FlexSettings.getMaxMmsMessageSize() - 5000) / 1024, MAX_RESOLUTION, 0,
                                            REQUEST_CODE_ATTACH_VIDEO, REQUEST_CODE_EDIT_VIDEO);
                                    // A synthetic ACTION_SEND intent carrying the Uri and type is
                                    // handed to the helper as if the video had been shared from
                                    // the Gallery, which is the entry point it offers for deciding
                                    // whether editing is needed.
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType(mimeType);
                                    intent.putExtra(Intent.EXTRA_STREAM,
                                            mediaUri);
                                    mVideoResizing
                                            .onSharingFromGalleryForEditVideo(intent);

                                    if (mVideoResizing.needEdit()) {
                                        // check if video editor is disaster
                                        // switched
                                        if ("false".equals(SystemProperties.get("ro.mot.fid.31747.video_editor"))) {
                                            mVideoResizing.showErrorDialog(VideoResizingUtils.VIDEO_EXCEED_LIMIT);
                                        }
                                        /* dialog or toast to show edit video */
                                        else {
                                            mVideoResizing.showEditVideoDialog();
                                        }
                                        // Blocks until onActivityResult reports that editing is no
                                        // longer needed and sets mVideoEditComplete, or until the
                                        // helper itself stops needing an edit.
                                        while (mVideoResizing.needEdit()
                                                && !mVideoEditComplete) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        // Reset so a later video in the same share waits for its
                                        // own edit result.
                                        mVideoEditComplete = false;
                                        // A RESULT_OK edit replaces the source Uri with the edited
                                        // one, which is also queued for deletion because it is a
                                        // temporary output. A cancelled edit drops this item; any
                                        // other result code keeps the original Uri and goes on to
                                        // the size check below.
                                        if (mVideoResizing.getEditedData() != null
                                                && mVideoResizing
                                                        .getEditedResultCode() == Activity.RESULT_OK) {
                                            Intent intentVideo = mVideoResizing
                                                    .getEditedData();
                                            mediaUri = intentVideo.getData();
                                            if (mTempMediaDeleteList == null) {
                                                mTempMediaDeleteList = new ArrayList<Uri>();
                                            }
                                            if (mediaUri != null) {
                                                mTempMediaDeleteList
                                                        .add(mediaUri);
                                                Log.i(TAG,
                                                        "Chnaging to edited video Uri = "
                                                                + mediaUri
                                                                        .toString());
                                            }
                                        } else if (mVideoResizing
                                                .getEditedResultCode() == Activity.RESULT_CANCELED) {
                                            continue;
                                        }
                                    } else {
                                        // video fits without editing
                                        myAlbumUriMimeMap.put(mediaUri, mimeType);
                                        continue;
                                    }

                                    long mediaSize = ImageUtils.getMediaSize(
                                            Plugger.this, mediaUri);

                                    mTotalMMSSize += mediaSize;

                                    // The whole message must fit: media bytes plus the extra size
                                    // MessageSender reports for this Uri. With a 307200-byte
                                    // maximum, a 300000-byte video and 8000 bytes of extras total
                                    // 308000, which is too large.
                                    if (FlexSettings.getMaxMmsMessageSize() < (mediaSize + MessageSender
                                            .getMessageExtrasSize(null, null,
                                                    mediaUri))) {
                                        while (!mProcessStart) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        if (mProgress != null) { 
                                            mProgress.dismiss();
                                        }
                                        showLargeMediaDialog();
                                        // Cleared after the large-media dialog; since
                                        // mMediasizeLarge is already true the worker returns at
                                        // once.
                                        mProcessStart = false;
                                        if(!mMediasizeLarge)
                                            continue;
                                        else
                                            return;
                                        
                                    } else {
                                        mVideoSending = true;
                                    }
                                }
                                // Let's populate the set of images that would
                                // be sent to the Server
                                myAlbumUriMimeMap.put(mediaUri, mimeType);
                            }
                        }

                        // Nothing accepted: the processing dialog is removed and the activity
                        // finishes.
                        if (myAlbumUriMimeMap == null
                                || myAlbumUriMimeMap.isEmpty()) {
                            if (mProgress != null) {
                                // This would terminate the MyAlbum if none of
                                // the uri was validated
                                mProgress.dismiss();
                            }
                            finish();
                        }

                        // Only a single share gets a preview here, and only when its accepted
                        // entry is an image; the preview decodes the Uri as it was received rather
                        // than the converted one.
                        if (action.equals(Intent.ACTION_SEND)) {
                            iterMap = myAlbumUriMimeMap.entrySet().iterator();
                            try {
                                String value = null;
                                if (iterMap.hasNext()) {
                                    value = iterMap.next().getValue();
                                }
                                if (value != null && value.startsWith("image/")) {
                                    setBackgroundImage(myAlbumMediaList.get(0));
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "iterMap" + e);
                            }

                        }
                        // Validation may finish before the user answers the upload prompt; the
                        // count or low-storage dialog is held back until the prompt was accepted.
                        // Like the waits above, this one ends the worker once the activity
                        // finishes, as it does after Cancel.
                        while (!mProcessStart) {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                        }
                        // The processing dialog from the upload button is dismissed before the
                        // count or low-storage dialog takes its place.
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }

                        // Uses the size summed during validation; when too little space is left,
                        // the low-storage dialog ends the flow instead of the count dialog.
                        if (isDeviceLowStorage()) {
                            showLowStorageDialog();
                        } else {
                            // For one item the count dialog starts the upload directly, without
                            // asking.
                            showMMSCountDialog(myAlbumUriMimeMap.size());
                        }

                        // Set only after the count dialog has been posted; the sending thread
                        // polls this flag and does not read myAlbumUriMimeMap before it is true.
                        mProcessComplete = true;
                        
                        // Returning here keeps a successful validation from reaching the generic
                        // error below.
                        return;

                    } catch (Exception e2) {
                        Log.e(TAG, "File not found" + e2);
                    }
                }
                // Reached when no list was received or validation threw; it shows the send error
                // and finishes.
                handleError(R.string.error_send_mms);
            }
        }).start();
        
    }

    private boolean mImageSending = false;
    private boolean mVideoSending = false;
    /**
     * Set by onActivityResult once the video helper needs no further edit, releasing the worker's
     * edit wait.
     */
    private volatile boolean mVideoEditComplete;

    /**
     * Reports low storage when free space on the data partition, minus a reserve of
     * DEFAULT_THRESHOLD_PERCENTAGE percent of its total size, is smaller than mTotalMMSSize.
     * Example: total 1,000,000,000 bytes gives a reserve of 100,000,000; with 150,000,000
     * available the margin is 50,000,000, so 60,000,000 bytes of media counts as low.
     */
    private boolean isDeviceLowStorage() {
        boolean bLowStorage = false;
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = statFs.getBlockSize();
        // blockSize is a long, so the block counts are multiplied in 64 bits and large partitions
        // do not overflow.
        long totalStorage = statFs.getBlockCount() * blockSize;

        long availableMemory = statFs.getAvailableBlocks() * blockSize;
        // Dividing before multiplying keeps the intermediate value small; the division drops at
        // most 99 bytes of the total.
        long lowStorageThreshHold = (totalStorage / 100) * DEFAULT_THRESHOLD_PERCENTAGE;

        // When available space is already below the reserve the difference is negative, so any
        // media size, even zero, counts as low storage.
        if ((availableMemory - lowStorageThreshHold) < mTotalMMSSize) {
            bLowStorage = true;
            return bLowStorage;
        }
        return bLowStorage;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // keep the upload flag so that a recreated Activity can finish at once
        outState.putBoolean(KEY_UPLOAD_DONE, uploadDone);
        super.onSaveInstanceState(outState);
    }

    /**
     * Kept in mAlertDialog so onDestroy can dismiss the prompt if the activity goes away while it
     * is showing.
     */
    private void showImageUploadDialog(
            DialogInterface.OnClickListener uploadListener,
            Runnable cancelUpload) {
        mAlertDialog = DialogUtil.showDialog(this,
                R.string.title_myalbum_alert, R.string.message_upload_prompt,
                null, R.drawable.ic_dialog_menu_generic, R.string.yes,
                R.string.button_cancel, uploadListener, cancelUpload);
    }

    /**
     * The decode is posted to the UI thread and the method returns at once, so the returned value
     * is whatever mResult held at that moment; a failure inside the runnable only clears mResult
     * for later calls.
     */
    public boolean setBackgroundImage(final Uri uri) {

        runOnUiThread(new Runnable() {
            public void run() {
                // The display size is the bound ImageUtils uses to pick a sample size, so the
                // preview is not decoded at full resolution.
                WindowManager wm = (WindowManager) getApplicationContext()
                        .getSystemService(WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                int height = disp.getHeight();
                int width = disp.getWidth();
                InputStream is = null;
                try {
                    BitmapFactory.Options opt = ImageUtils
                            .getBitmapOptionsWithInSizeLimit(Plugger.this, uri, width,
                                    height);
                    is = getContentResolver().openInputStream(uri);
                    // Without options from ImageUtils nothing is decoded and the view keeps its
                    // previous content.
                    if (opt != null) {
                        // Halving the sample size doubles the decoded width and height relative to
                        // the fitted size: a factor of 4 becomes 2, while 1 stays 1 so the image
                        // is never upscaled.
                        if (opt.inSampleSize >= 2) {
                            opt.inSampleSize = opt.inSampleSize >> 1;
                        }
                        Bitmap bm = BitmapFactory
                                .decodeStream(is, null, opt);
                        mView.setImageBitmap(bm);
                    }

                } catch (Throwable ex) {
                    Log.e(TAG,
                            "MyAlbum Image Failed to setBackgroundImage"
                                    + ex.toString());
                    Toast.makeText(getApplicationContext(),
                            R.string.error_setBackgroundImage,
                            Toast.LENGTH_SHORT).show();
                    // Errors are reported by toast only; the upload goes on without a preview.
                    mResult = false;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                            is = null;
                        } catch (Throwable e) {
                            Log.e(TAG, " Input stream close error ");
                        }
                    }
                }
                mView.invalidate();
            }
        });

        return mResult;
    }

    /**
     * Must run on the UI thread because sendMMSMessage creates a ProgressDialog; both callers, the
     * count dialog's runnable and its OK button, run there.
     */
    private void uploadToMyAlbum() {

        // Sending MMS
        /*
         * A seperate thread for MMS sending and MMS status handling
         */
        sendMMSMessage();

    }

    /**
     * Shows a progress dialog that cannot be cancelled and sets mProcessStart, which releases the
     * validation worker's wait loops.
     */
    private class UploadButtonListener implements DialogInterface.OnClickListener {
        public void onClick(final DialogInterface dialog, int which) {
            // The prompt closes itself on click, so the reference is dropped and onDestroy does
            // not dismiss it again.
            mAlertDialog = null;
            String progressDialogMessage = getString(R.string.processing_wait_dialog_message);
            mProgress = ProgressDialog.show(Plugger.this, getString(R.string.app_name),
                    progressDialogMessage, true, false);
            mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface arg0, int keyCode,
                        KeyEvent event) {
                    // consume the search key while the dialog is shown
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
            // Set after mProgress is assigned, so the worker that wakes on this flag finds the
            // dialog it is about to dismiss.
            mProcessStart = true;
        }

    }
    
    /**
     * Shows the uploading dialog on the calling UI thread, then sends from a new thread; the
     * processing dialog was already dismissed by the validation worker.
     */
    private void sendMMSMessage() {

        messageSenderList = new ArrayList<MessageSender>();

        String progressDialogMessage = getString(R.string.progress_uploading_message);
        mProgress = ProgressDialog.show(this, getString(R.string.app_name),
                progressDialogMessage, true, false);
        mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                // consume the search key while the dialog is shown
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        new Thread(new Runnable() {
            public void run() {

                // Sending must not start until the validation worker has filled myAlbumUriMimeMap
                // and set mProcessComplete.
                while (!mProcessComplete) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                
                // Application Context
                Context context = getApplicationContext();
                // The activity itself receives the send results through handleMmsSendResult.
                final Plugger mmsSentHandler = Plugger.this;
                long messageSizeLimit = FlexSettings.getMaxMmsMessageSize();
                int imageQuality = FlexSettings.getDefaultImageQuality();

                // Set before the first send so each callback counts down from the full total.
                pendingSends = myAlbumUriMimeMap.size();
                Log.i(TAG, "myAlbumUriMimeMap size = " + pendingSends);
                // Name of a resized image in app-private storage, shared across loop iterations
                // and reset by the finally block.
                String imageFile = null;
                Iterator<Map.Entry<Uri, String>> uriIter = myAlbumUriMimeMap
                        .entrySet().iterator();

                while (uriIter.hasNext()) {
                    Uri myAlbumMediaUri;
                    Uri msgUri;
                    Map.Entry<Uri, String> entry = uriIter.next();
                    // Images are resized when MessageSender says they exceed the message limit;
                    // the resized JPEG is written with getFileStreamPath into the app's private
                    // files and sent by its file Uri.
                    if (entry.getValue().startsWith("image")) {

                        try {

                            messageSender = new MessageSender(context,
                                    messageSizeLimit);
                            myAlbumMediaUri = entry.getKey();
                            // Posts the image being sent as the activity's preview.
                            setBackgroundImage(myAlbumMediaUri);

                            messageSender.setImageData(myAlbumMediaUri,
                                    entry.getValue());

                            if (messageSender.checkResizeNeeded()) {
                                // Timestamped name keeps each resized file distinct; the finally
                                // block deletes it and resets imageFile so the next image starts
                                // clean.
                                imageFile = "MyAlbum"
                                        + System.currentTimeMillis()
                                        + ".jpg";
                                messageSender.resizeImageToFitMessageLimit(
                                        imageQuality, imageFile);
                                myAlbumMediaUri = Uri
                                        .fromFile(context
                                                .getFileStreamPath(imageFile));
                            }

                            if (DEBUG) {
                                Log.d(TAG,
                                        "Size of the Image being written to outbox: "
                                                + ((float) ImageUtils
                                                        .getMediaSize(
                                                                context,
                                                                myAlbumMediaUri) / 1024)
                                                + " KB");
                            }

                            // The parts are built first, then a draft addressed to the shortcode
                            // is written, and sendMms sends that draft and later calls back this
                            // activity.
                            messageSender.createParts();
                            msgUri = messageSender.writeToDraft(
                                    mMMSShortCode,
                                    getString(R.string.app_name));
                            messageSender.sendMms(msgUri, mmsSentHandler);
                        } catch (OutOfMemoryError e) {
                            handleErrorOutofMemory();
                            return;
                        } catch (FileNotFoundException e) {
                            // handleError only posts a toast and finish() to the UI thread, so
                            // this loop carries on to the next entry.
                            handleError(R.string.err_file_not_found);
                        } catch (BitmapDecodeException e) {
                            handleError(R.string.err_decode_image);
                        } catch (ImageResizeException e) {
                            handleError(R.string.error_resize);
                        } catch (MmsException e) {
                            handleError(R.string.error_send_mms);
                        } catch (Throwable e) {
                            handleError(R.string.error_send_mms);
                        } finally {
                            // delete the resized image from internal storage
                            if (imageFile != null) {
                                File f = context
                                        .getFileStreamPath(imageFile);
                                if (f.exists())
                                    f.delete();
                                imageFile = null;
                            }
                        }
                    } else if (entry.getValue().startsWith("video")) {

                        try {
                            messageSender = new MessageSender(context,
                                    messageSizeLimit);
                            myAlbumMediaUri = entry.getKey();
                            // Posts the video's thumbnail as the activity's preview.
                            setBackgroundVideoThumb(myAlbumMediaUri);
                            messageSender.setVideoData(myAlbumMediaUri,
                                    entry.getValue());

                            // showLargeMediaDialog sets mMediasizeLarge on this thread before
                            // posting the dialog, so the check below returns at once for an
                            // oversized video.
                            if(!messageSender.canSendVideo()) {
                                showLargeMediaDialog();                                    
                            }
                            
                            if(mMediasizeLarge) {
                                return;
                            }
                            
                            messageSender.createParts();
                            msgUri = messageSender.writeToDraft(
                                    mMMSShortCode,
                                    getString(R.string.app_name));
                            messageSender.sendMms(msgUri, mmsSentHandler);
                            // A successful video send moves on to the next entry; every caught
                            // failure falls through to the return below.
                            continue;

                        } catch (BitmapDecodeException e) {
                            handleError(R.string.err_decode_image);
                        } catch (FileNotFoundException e) {
                            handleError(R.string.err_file_not_found);
                        } catch (MmsException e) {
                            handleError(R.string.error_send_mms);
                        } catch (Throwable e) {
                            handleError(R.string.error_send_mms);
                        }
                        // a failed video stops the upload
                        return;
                    } else {
                        // A mime type that starts with neither "image" nor "video" ends the upload
                        // with the send error.
                        handleError(R.string.error_send_mms);
                        return;
                    }
                }
            }
        }).start();

    }

    /**
     * Callable from any thread because every action is posted to the UI thread: a long toast,
     * dismissal of the current progress dialog, then finish().
     */
    private void handleError(final int errMsgId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), errMsgId,
                        Toast.LENGTH_LONG).show();
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                finish();
            }
        });
    }

    /**
     * Called once per sent message. Each call takes one off pendingSends; the last one deletes
     * temp files and removes the progress dialog. With two images the first call leaves 1 and only
     * sets the result, the second leaves 0 and shows the final dialog.
     */
    public void handleMmsSendResult(int resultCode) {

        // count down the pending sends and remove the progress dialog once
        // all of them are done
        pendingSends--;

        if (mProgress != null && pendingSends == 0) {
            if (mTempMediaDeleteList != null) {
                deleteTempMediaFiles(mTempMediaDeleteList);
            }
            mProgress.dismiss();
            mProgress = null;
        }
        if (Activity.RESULT_OK == resultCode) {
            setResult(Activity.RESULT_OK);

            int msgId;
            String msgIdStr = null;
            int iconId = -1;
            int titleId;
            // Add a check on the network state

            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Without a data connection the message is reported as scheduled, with a warning icon,
            // instead of as uploaded.
            if (tm.getDataState() != TelephonyManager.DATA_CONNECTED) {
                msgId = R.string.message_resize_data_con_down_scheduled;
                iconId = (R.drawable.ic_dialog_warning);
                titleId = R.string.title_resize_data_con_down_scheduled;
            } else {
                msgId=R.string.myalbum_url_notification;
                // The notification string is filled with the album URL read from FlexSettings.
                msgIdStr=String.format(getString(R.string.myalbum_url_notification,
                        mMyAlbumUrl));
                iconId = (R.drawable.ic_dialog_menu_generic);
                titleId=R.string.app_name;
            }

            // Only the last success shows a dialog; earlier successes just set the activity
            // result.
            if (pendingSends == 0) {
                DialogUtil.showDialog(this, titleId,
                        msgId, msgIdStr, iconId, R.string.ok,
                        -1, new DoneButtonListener(),
                        new Runnable() {
                            // Dismissing the final dialog behaves like pressing OK: help on the
                            // first successful run, otherwise finish.
                            public void run() { // cancel
                                // Show help if first_time app is used
                                if (mPreference.getBoolean("first_time", true))
                                    showHelpDialog();
                                else
                                    finish();
                            }
                        });
            }

        }
        // Failed
        else {
            // Any failed send shows an error and finishes the activity, even while other sends are
            // still pending.
            Toast.makeText(getApplicationContext(), R.string.error_send_mms,
                    Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * On the first successful run the help dialog is shown, and its buttons store false under
     * "first_time" so later runs finish here directly.
     */
    private class DoneButtonListener implements DialogInterface.OnClickListener {
        public void onClick(final DialogInterface dialog, int which) {

            // Show help if first_time app is used
            if (mPreference.getBoolean("first_time", true))
                showHelpDialog();
            else
                finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing when the activity is destroyed would keep its window attached, so
        // the current one is dismissed first.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Deletes through the ContentResolver, so the entries are content Uris from the media scan or
     * the video editor; a failing delete is logged and the rest are still tried.
     */
    private void deleteTempMediaFiles(ArrayList<Uri> mediaListForDelete) {

        ContentResolver cr = getContentResolver();
        for (Uri deleteMediaUri : mediaListForDelete) {
            try {
                cr.delete(deleteMediaUri, null, null);
            } catch (Exception e) {
                Log.e(TAG,
                        "MyAlbum temp video failed  to delete"
                                + e.toString());
            }
        }
    }

    /**
     * mMediasizeLarge is set on the caller's thread before the dialog is posted, so callers can
     * test it right after this returns. OK and cancel both delete temp files and finish.
     */
    private void showLargeMediaDialog() {
        mMediasizeLarge = true;
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(Plugger.this);
                b.setIcon(R.drawable.ic_dialog_menu_generic);
                b.setTitle(R.string.error_title_size_limit_reached);
                b.setMessage(R.string.error_msg_can_not_send_media);
                b.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (mTempMediaDeleteList != null) {
                                    deleteTempMediaFiles(mTempMediaDeleteList);
                                }
                                Plugger.this.finish();
                            }
                        });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (mTempMediaDeleteList != null) {
                            deleteTempMediaFiles(mTempMediaDeleteList);
                        }
                        Plugger.this.finish();
                    }
                });

                mAlertDialog = b.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Same handling as the large-media dialog, with a low-storage message; here the flag is set on
     * the UI thread when the runnable runs.
     */
    private void showLowStorageDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                mMediasizeLarge = true;
                AlertDialog.Builder b = new AlertDialog.Builder(Plugger.this);
                b.setIcon(R.drawable.ic_dialog_menu_generic);
                b.setTitle(R.string.title_low_internal_memory);
                b.setMessage(R.string.error_file_system_out_of_memory);
                b.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (mTempMediaDeleteList != null) {
                                    deleteTempMediaFiles(mTempMediaDeleteList);
                                }
                                Plugger.this.finish();
                            }
                        });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (mTempMediaDeleteList != null) {
                            deleteTempMediaFiles(mTempMediaDeleteList);
                        }
                        Plugger.this.finish();
                    }
                });

                mAlertDialog = b.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Shown when sending an image runs out of memory; like the other error dialogs, OK or cancel
     * deletes temp files and finishes.
     */
    private void handleErrorOutofMemory() {
        runOnUiThread(new Runnable() {
            public void run() {
                mMediasizeLarge = true;
                AlertDialog.Builder b = new AlertDialog.Builder(Plugger.this);
                b.setIcon(R.drawable.ic_dialog_menu_generic);
                b.setTitle(R.string.title_low_internal_memory);
                b.setMessage(R.string.error_system_out_of_memory);
                b.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (mTempMediaDeleteList != null) {
                                    deleteTempMediaFiles(mTempMediaDeleteList);
                                }
                                Plugger.this.finish();
                            }
                        });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (mTempMediaDeleteList != null) {
                            deleteTempMediaFiles(mTempMediaDeleteList);
                        }
                        Plugger.this.finish();
                    }
                });

                mAlertDialog = b.create();
                mAlertDialog.show();
            }
        });
    }    

    /**
     * One item uploads at once with no question, and uploadDone stays false on that path. For
     * several items the user confirms the count; No or cancel deletes temp files and finishes.
     */
    private void showMMSCountDialog(final int count) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (count == 1) {
                    uploadToMyAlbum();
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(Plugger.this);
                    b.setIcon(R.drawable.ic_dialog_warning);
                    b.setTitle(R.string.title_show_mms_count);
                    b.setMessage(String.format(
                            getString(R.string.message_show_mms_count), count));
                    b.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog, int which) {
                                    uploadToMyAlbum();
                                    // Set after the upload has started so a recreated activity
                                    // finishes instead of prompting again.
                                    uploadDone = true;
                                }
                            });
                    b.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogl,
                                        int which) {
                                    // Delete temp file created by MyAlbum
                                    if (mTempMediaDeleteList != null) {
                                        deleteTempMediaFiles(mTempMediaDeleteList);
                                    }
                                    Plugger.this.finish();
                                }
                            });
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            // Delete temp file created by MyAlbum
                            if (mTempMediaDeleteList != null) {
                                deleteTempMediaFiles(mTempMediaDeleteList);
                            }
                            Plugger.this.finish();
                        }
                    });

                    mAlertDialog = b.create();
                    mAlertDialog.show();
                }
            }
        });
    }

    /**
     * Shows how to reach the album at its configured URL. Both OK and cancel commit "first_time"
     * as false before finishing, so the help appears only after the first successful upload.
     */
    private void showHelpDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(R.drawable.ic_dialog_warning);
        b.setTitle(R.string.title_show_mms_count);

        b.setMessage(String.format(getString(R.string.my_album_help_content),
                mMyAlbumUrl));
        b.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = mPreference.edit();
                        editor.putBoolean("first_time", false);
                        editor.commit();
                        Plugger.this.finish();
                    }
                });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                SharedPreferences.Editor editor = mPreference.edit();
                editor.putBoolean("first_time", false);
                editor.commit();
                Plugger.this.finish();
            }
        });

        mAlertDialog = b.create();
        mAlertDialog.show();

    }

    /**
     * Like setBackgroundImage, the work is posted to the UI thread and the current mResult is
     * returned at once. The thumbnail is found by scanning every external video thumbnail row for
     * a VIDEO_ID equal to the numeric last segment of the video Uri; for example a Uri ending in
     * 42 whose thumbnail row has _ID 7 shows the thumbnail Uri ending in 7.
     */
    public boolean setBackgroundVideoThumb(final Uri uri) {

        runOnUiThread(new Runnable() {

            public void run() {
                WindowManager wm = (WindowManager) getApplicationContext()
                        .getSystemService(WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                int height = disp.getHeight();
                int width = disp.getWidth();
                Cursor cc = null;
                try {

                    String[] THUMB_PROJECTION = new String[] {
                            MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.VIDEO_ID, };
                    String id = null;

                    String lastpath = uri.getLastPathSegment();

                    cc = getContentResolver().query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            THUMB_PROJECTION, null, null, null);
                    if (cc != null) {
                        // The cursor is tied to the activity while in use and released in the
                        // finally block.
                        startManagingCursor(cc);
                        cc.moveToFirst();
                        int count = cc.getCount();
                        for (int k = 0; k < count; k++) {
                            int videoId = cc.getInt(cc
                                    .getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
                            // A last segment that is not a number throws NumberFormatException,
                            // caught below as a preview failure.
                            if (videoId == Integer.parseInt(lastpath)) {
                                Log.i(TAG,
                                        "video uri = "
                                                + uri.toString()
                                                + "  video id = "
                                                + videoId
                                                + " thum id =  "
                                                + cc.getInt(cc
                                                        .getColumnIndex(MediaStore.Video.Thumbnails._ID)));
                                id = Integer.toString(cc.getInt(cc
                                        .getColumnIndex(MediaStore.Video.Thumbnails._ID)));
                                break;
                            }
                            cc.moveToNext();
                        }
                        Log.i(TAG, "uri getLastPathSegmen = "
                                + uri.getLastPathSegment());
                        Uri imgUri = Uri.withAppendedPath(
                                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "" + id);
                        Log.i(TAG, "uri img  = " + imgUri.toString());
                        mView.setImageURI(imgUri);
                    }
                    if (cc != null)
                        cc.close();
                } catch (Exception e2) {
                    Log.e(TAG,
                            "MyAlbum video Failed to setBackgroundImage"
                                    + e2.toString());
                    Toast.makeText(getApplicationContext(),
                            R.string.error_setBackgroundImage,
                            Toast.LENGTH_SHORT).show();
                    mResult = false;
                } finally {
                    if (cc != null) {
                        stopManagingCursor(cc);
                        cc.close();
                        cc = null;
                    }
                }

                mView.invalidate();
            }
        });

        return mResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode=" + requestCode
                + ", resultCode=" + resultCode + ", data=" + data);

        // Every result goes to the video helper, which picks out its own request codes; once it
        // needs no further edit the flag releases the validation worker's wait.
        mVideoResizing.onActivityResultForEditVideo(requestCode,
                resultCode, data);
        if(!mVideoResizing.needEdit()) {
            mVideoEditComplete = true;
        }
    }

    /**
     * Copies a video stored as an MMS part to a new file in the SD card's videos folder and starts
     * a media scan of it; the scan's callback supplies the content Uri the worker uploads. The
     * name is the last path component of the part's DATA column plus the extension MimeTypeMap
     * gives for its type.
     */
    private void createNewMMSUri(Uri uri) {
        // split the Uri and get the filename with having the mime

        Cursor c = getContentResolver().query(uri, null, null, null, null);

        String outFile = null;

        if (c != null) {
            if (c.moveToFirst()) {
                String data = c.getString(c
                        .getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                String mimeType = getContentResolver().getType(uri);
                MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
                String ext = mimeTypes.getExtensionFromMimeType(mimeType);
                Log.e(TAG, "ext = " + ext);

                if (data != null) {
                    // The collision suffix starts at the index of the last slash, not at zero. For
                    // DATA "/a/b/clip" and extension mp4, i is 4: "clip.mp4" is tried first, then
                    // "clip_4.mp4", "clip_5.mp4" and so on until a free name is found.
                    int i = data.lastIndexOf("/");
                    int j = data.length();
                    String head = data.substring(i + 1, j);
                    head = "/sdcard/videos/" + head;
                    outFile = head + "." + ext;
                    File f = new File(outFile);
                    while (f.exists()) {
                        String path = head;
                        outFile = path + "_" + i + "." + ext;
                        i++;
                        f = new File(outFile);
                    }
                    try {
                        File of = new File(outFile);
                        // The copy runs on this thread, so it is complete before the scan below.
                        copyMmsVideoPart(uri, of);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleError(R.string.err_file_not_found_mms_video);
                    }
                } else {
                    handleError(R.string.err_file_not_found_mms_video);
                }

                // The scan is started after the copy; its callback sets the static flag the worker
                // is polling.
                new MediaScannerNotifier(this, outFile);

                c.close();
            } else {
                c.close();
                handleError(R.string.err_file_not_found_mms_video);
            }
        }

    }

    /**
     * Connects to the media scanner as soon as it is built, scans the one file once connected, and
     * on completion disconnects and publishes the result through the static fields; the callbacks
     * run on the scanner's thread, not the worker's.
     */
    static class MediaScannerNotifier implements
            MediaScannerConnection.MediaScannerConnectionClient {
        private String mFile;
        private MediaScannerConnection mConnection;

        public MediaScannerNotifier(Context context, String file) {
            mFile = file;
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
            Log.i(TAG, "Media scanner constructed");
        }

        public void onMediaScannerConnected() {
            Log.i(TAG, "onMediaScannerConnected called");
            // A null mime type lets the scanner infer the type from the file's extension.
            mConnection.scanFile(mFile, null);
        }

        public void onScanCompleted(String path, Uri uri) {
            Log.i(TAG, "onScanCompleted " + path + " " + uri);

            mConnection.disconnect();
            Log.i(TAG, "onScanCompleted");
            // The uri is published before the flag that releases the worker, which reads it then.
            mMMSUri = uri;
            mMediascanComplete = true;
        }
    }

    /**
     * run() is called directly, so the copy finishes on the calling thread before this method
     * returns. Bytes move through a 1 KB buffer until read returns -1; reads of zero bytes write
     * nothing. An IOException shows the MMS video error.
     */
    private void copyMmsVideoPart(final Uri uri, final File dst) {
        new Runnable() {

            public void run() {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getContentResolver().openInputStream(uri);
                    out = new FileOutputStream(dst);

                    // Transfer bytes from in to out
                    if (in != null && out != null) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) >= 0) {
                            if (len > 0) {
                                out.write(buf, 0, len);
                            }
                        }
                        in.close();
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handleError(R.string.err_file_not_found_mms_video);
                } finally {

                    if (in != null) {
                        try {
                            in.close();
                            if (out != null) {
                                out.close();
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, " Stream close error ");
                        }
                    }
                }
            }
        }.run();

    }

    /**
     * Finds the media store entry whose _data column equals the file path, searching images first
     * and then videos, and returns the matching content Uri, or null when neither table holds the
     * path. The video _ID constant names the same "_id" column, so one projection serves both
     * queries.
     */
    private Uri convertToContentScheme(Uri uri) {
        // Look up the media store entry for the file path
        String absPath = uri.getPath();
        Log.i(TAG, "File scheme path = " + absPath);

        Uri convertedUri = null;
        String[] PROJECTIONS = new String[] { MediaStore.Video.Media._ID };
        
        // first search for image media type
        Cursor ccImage = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTIONS, "_data = ?", new String[] { absPath }, null);

        if (ccImage != null) {
            if (ccImage.getCount() > 0) {
                if (ccImage.moveToFirst()) {
                    convertedUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ccImage.getString(0));
                    Log.i(TAG, "Converted uri = " + convertedUri);
                }
            }
            ccImage.close();
            // An image match returns at once and the video table is not searched.
            if(convertedUri!= null)
                return convertedUri;
        }
        
        // We search for video only if we dont' get any image media
        Cursor ccVideo = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTIONS, "_data = ?", new String[] { absPath }, null);

        if (ccVideo != null) {
            if (ccVideo.getCount() > 0) {
                if (ccVideo.moveToFirst()) {
                    convertedUri = Uri.withAppendedPath(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ccVideo.getString(0));
                    Log.i(TAG, "Converted uri = " + convertedUri);
                }
            }
            ccVideo.close();
        }
        
        return convertedUri;
    }    
    
}

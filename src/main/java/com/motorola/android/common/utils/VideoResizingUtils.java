/*
 * Checks a video picked or shared for attachment against size, duration and frame-size limits, and
 * when it breaks one offers to send it to an editing activity and then rechecks what that activity
 * saved. The host activity forwards its activity results or its share intent here. The attach path
 * stores mVideoUri and mVideoType, then checkVideoSize sets mNeedEdit; if it is set, a dialog
 * leads to editVideo, whose result comes back through onActivityResultForEditVideo. Each saved
 * output becomes the current video and is remembered in mDeleteFile so it can be removed later.
 * The host reads the outcome through needEdit and the getEdited getters, and dialogs change that
 * state only when their buttons are pressed.
 */
package com.motorola.android.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.android.plugger.R;

import java.io.File;
import java.util.ArrayList;

public class VideoResizingUtils {

    private static final String TAG = "VideoResizingUtils";

    public static final String KEY_RESULT_HEIGHT = "resultFrameHeight";

    public static final String KEY_RESULT_WIDTH = "resultFrameWidth";

    public static final String KEY_RESULT_DURATION = "resultDuration";

    public static final String KEY_RESULT_FILESIZE = "resultFileSize";

    /**
     * Result code the editing activity returns when it saved its output; 1 is also the number
     * getErrorString maps to the save-succeeded message.
     */
    public static final int RESULT_SAVE_SUCCEED = 1;

    /**
     * Error number shown instead of the edit offer when editing is turned off; getErrorString maps
     * 18 to the exceed-limit message.
     */
    public static final int VIDEO_EXCEED_LIMIT = 18;

    /**
     * Error numbers below this are looked up in getErrorString; 19 and above get the fixed "Edit
     * error" title.
     */
    private static final int TOTAL_INFO_NUMBER = 19;

    private Uri mVideoUri = null;

    private String mVideoType = null;

    private String mOutputPath = null;

    /**
     * When true, declining the edit or a failed edit finishes the host activity; each entry method
     * clears it, so only a later setCloseActivityOnExit call turns it on.
     */
    private boolean mCloseActivityOnExit = false;

    /**
     * Path of the last output saved by the editor; deleteTempVideoFileAndUriIfNeeded removes that
     * file and its media row, then clears this.
     */
    private String mDeleteFile = null;

    /**
     * Set when the current video breaks any limit, by checkVideoSize or responseToSavedSucceed;
     * both dialogs' buttons clear it.
     */
    private boolean mNeedEdit = false;

    /**
     * The request code, result code and data below form the result the host should act on in place
     * of the one it received.
     */
    private Intent mEditedOutputData;

    private int mEditedOutputRequestCode;

    private int mEditedOutputResultCode;

    private ContentResolver mContentResolver = null;

    /**
     * MIME types accepted by checkVideoType, matched as exact strings.
     */
    private ArrayList<String> mSupportedVideoTypeByArcsoft = null;

    private Activity mActivity;

    /**
     * Size limit in kilobytes, in the same unit as mCurrentAttachmentSize; 0 disables it.
     */
    private long mMaxSize;

    /**
     * Duration limit in seconds; 0 disables it.
     */
    private int mMaxDuration;

    /**
     * Resolution level 0 to 3; the constructor turns it into mMaxWidth and mMaxHeight.
     */
    private int mMaxResolution;

    private int mRequestCodeAttachVideo;

    private int mRequestCodeEditVideo;

    /**
     * Space already used by other attachments, subtracted from mMaxSize before comparing.
     */
    private long mCurrentAttachmentSize;

    private int mMaxWidth;

    private int mMaxHeight;

    /**
     * Stores the limits and the two request codes that onActivityResult uses to route results;
     * every per-video field starts empty.
     */
    public VideoResizingUtils(Activity activity, long maxSize, int maxResolution,
            int maxDuration, int requestCodeAttachVideo, int requestCodeEditVideo) {
        mCloseActivityOnExit = false;
        mActivity = activity;
        mContentResolver = mActivity.getContentResolver();
        mMaxSize = maxSize;
        mMaxDuration = maxDuration;
        mMaxResolution = maxResolution;
        mRequestCodeAttachVideo = requestCodeAttachVideo;
        mRequestCodeEditVideo = requestCodeEditVideo;
        mCurrentAttachmentSize = 0;
        mVideoUri = null;
        mVideoType = null;
        mOutputPath = null;
        mDeleteFile = null;
        mNeedEdit = false;
        mEditedOutputData = null;

        // Map the resolution level to a frame size limit; 0 means no limit.
        switch (mMaxResolution) {
            // Example: level 2 sets a 320 by 240 limit, so a 640 by 480 video then needs editing.
            case 1:
                mMaxWidth = 176;
                mMaxHeight = 144;
                break;
            case 2:
                mMaxWidth = 320;
                mMaxHeight = 240;
                break;
            case 3:
                mMaxWidth = 640;
                mMaxHeight = 480;
                break;
            case 0:
                mMaxWidth = 0;
                mMaxHeight = 0;
                break;
            // Any other level, such as 5, is reset to 0, so the editor's maxResolution extra also
            // reads 0.
            default:
                mMaxResolution = 0;
                mMaxWidth = 0;
                mMaxHeight = 0;
                break;
        }

        mSupportedVideoTypeByArcsoft = new ArrayList<String>();
        mSupportedVideoTypeByArcsoft.add("video/mp4");
        mSupportedVideoTypeByArcsoft.add("video/3gpp");
        mSupportedVideoTypeByArcsoft.add("video/3gpp2");
        mSupportedVideoTypeByArcsoft.add("video/x-ms-wmv");
        mSupportedVideoTypeByArcsoft.add("video/avi");
    }

    /**
     * Routes by request code; false means the code belongs to neither flow and the host should
     * handle it itself. If both codes are equal, the attach flow wins.
     */
    public boolean onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.v(TAG, "onActivityResult(). requestCode=" + requestCode
                + ", resultCode=" + resultCode + ", data=" + data);
        if (requestCode == mRequestCodeAttachVideo) {
            return onActivityResultForAttachVideo(requestCode, resultCode, data);
        } else if (requestCode == mRequestCodeEditVideo) {
            return onActivityResultForEditVideo(requestCode, resultCode, data);
        }

        return false;
    }

    public boolean onActivityResultForAttachVideo(int requestCode,
            int resultCode, Intent data) {
        Log.v(TAG, "onActivityResultForAttachVideo(). requestCode="
                + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        // The received result is stored first so the getters return it unchanged when no edit is
        // needed.
        mCloseActivityOnExit = false;
        mEditedOutputRequestCode = requestCode;
        mEditedOutputResultCode = resultCode;
        mEditedOutputData = data;
        Uri uri = null;
        String type = null;
        if (data != null) {
            uri = data.getData();
        }

        if (uri != null) {
            type = mContentResolver.getType(uri);
        }

        // Only successful results with a supported type are checked; anything else returns false
        // and leaves the stored result as received.
        if (resultCode == Activity.RESULT_OK && checkVideoType(type)) {
            initUriAndTypeThenCheck(uri, type);
            if (mNeedEdit) {
                // Until an edit succeeds, the stored result reports a cancel with no data.
                mEditedOutputResultCode = Activity.RESULT_CANCELED;
                mEditedOutputData = null;
                // When this system property reads exactly "false", the user is only told the video
                // is over the limit; any other value, including an empty one, brings the edit
                // offer.
                if ("false".equals(SystemProperties
                        .get("ro.mot.fid.31747.video_editor"))) {
                    showErrorDialog(VIDEO_EXCEED_LIMIT);
                } else {
                    showEditVideoDialog();
                }
                // True tells the host the video broke a limit and a dialog now owns the next step.
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the editing activity's result and always returns true, so the host should treat the
     * request code as consumed.
     */
    public boolean onActivityResultForEditVideo(int requestCode,
            int resultCode, Intent data) {
        Log.v(TAG, "onActivityResultForEditVideo(). requestCode=" + requestCode
                + ", resultCode=" + resultCode + ", data=" + data);
        mCloseActivityOnExit = false;
        // A save leaves the output at mOutputPath; responseToSavedSucceed makes it the current
        // video and rechecks it against the limits.
        if (resultCode == RESULT_SAVE_SUCCEED) {
            responseToSavedSucceed(data);
            // The output still breaks a limit, so it is deleted and error 0 is shown.
            if (mNeedEdit) {
                deleteTempVideoFileAndUriIfNeeded();
                mEditedOutputResultCode = Activity.RESULT_CANCELED;
                mEditedOutputData = null;
                showErrorDialog(0);
            } else {
                mEditedOutputResultCode = Activity.RESULT_OK;
                // The result now carries the edited output's uri and type in place of the original
                // pick.
                mEditedOutputData = new Intent();
                mEditedOutputData.setDataAndType(mVideoUri, mVideoType);
            }
        } else {
            // Any other code is shown as an error; for example 7 shows the low-battery message and
            // 25 shows "Edit error".
            showErrorDialog(resultCode);
            mEditedOutputData = null;
            mEditedOutputResultCode = Activity.RESULT_CANCELED;
            if (mCloseActivityOnExit) {
                mActivity.finish();
            }
        }
        
        return true;
    }

    /**
     * Handles a video shared into the host: only ACTION_SEND with a supported type and an external
     * media-store video uri is checked. No dialog is shown here; needEdit reports the outcome, and
     * the request code is set as for an attach.
     */
    public void onSharingFromGalleryForEditVideo(Intent intent) {
        mCloseActivityOnExit = false;
        String intentAction = intent.getAction();
        Uri uri = intent.getData();
        String type = intent.getType();
        Log.v(TAG, "onSharingFromGalleryForEditVideo action:" + intentAction
                + " type:" + type + " intent:" + intent);

        // Share intents may carry the uri in EXTRA_STREAM rather than as the data.
        if (uri == null) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        }
        if ((uri != null) && uri.toString().startsWith("content://media/external/video")) {
            if (Intent.ACTION_SEND.equals(intentAction) && checkVideoType(type)) {
                initUriAndTypeThenCheck(uri, type);
                mEditedOutputRequestCode = mRequestCodeAttachVideo;
                if (mNeedEdit) {
                    mCloseActivityOnExit = false;
                    mEditedOutputResultCode = Activity.RESULT_CANCELED;
                    mEditedOutputData = null;
                }
            }
        }
    }

    /**
     * Scans every external video row from the last one backwards, comparing the stored file path
     * with the argument exactly, and builds a content uri from the first match's _ID; returns null
     * when nothing matches.
     */
    private Uri findVideoUriByPath(String savedFileName) {
        Uri uri = null;
        Cursor cursor = null;
        final String[] VIDEO_PROJECTION = new String[] {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
        };
        cursor = MediaStore.Video.query(mContentResolver,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
        if (cursor != null && cursor.moveToLast()) {
            do {
                String savedPath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                if (savedPath.equals(savedFileName)) {
                    String id = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.Media._ID));
                    uri = Uri.withAppendedPath(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    break;
                }
            } while (cursor.moveToPrevious());
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Deletes both the file and its media-store row so the discarded output is no longer listed;
     * clearing mDeleteFile makes a second call do nothing.
     */
    public void deleteTempVideoFileAndUriIfNeeded() {
        if (mDeleteFile != null) {
            File delFile = new File(mDeleteFile);
            if (delFile.exists()) {
                delFile.delete();
            }
            Uri deleteUri = findVideoUriByPath(mDeleteFile);
            if (deleteUri != null) {
                mContentResolver.delete(deleteUri, null, null);
            }
            mDeleteFile = null;
        }
    }

    /**
     * Builds a free output path in /mnt/sdcard/videos from the source file's base name and
     * extension; when the source row has no path, base "output" with ".3gp" is used.
     */
    public String generateFilePath(Uri srcUri) {
        String name = null;
        String extension = ".3gp";
        String basePath = "/mnt/sdcard/videos/output";
        Cursor cursor = null;

        final String[] VIDEO_PROJECTION = new String[] {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
        };

        cursor = MediaStore.Video.query(mContentResolver, srcUri,
                VIDEO_PROJECTION);

        if (cursor != null && cursor.moveToFirst()) {
            String path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Video.Media.DATA));
            if (path != null) {
                int split = path.lastIndexOf("/");
                int dot = path.lastIndexOf(".");
                // Example: /sdcard/DCIM/clip.mp4 gives name "clip" and extension ".mp4", so the
                // first candidate is /mnt/sdcard/videos/clip.mp4.
                extension = path.substring(dot, path.length());
                name = path.substring(split + 1, dot);
                basePath = "/mnt/sdcard/videos/" + name;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Append "_<n>" to the base name until no file with that path exists.
        String outFile = basePath + extension;
        int index = 1;
        // Continuing the example, clip_1.mp4 and then clip_2.mp4 are tried while earlier ones
        // exist; nothing is created here, so a path is only free at the time of the check.
        while (new File(outFile).exists()) {
            outFile = basePath + "_" + index + extension;
            index++;
        }

        return outFile;
    }

    /**
     * The uri and type must be stored first because checkVideoSize queries mVideoUri.
     */
    public void initUriAndTypeThenCheck(Uri uri, String type) {
        mVideoUri = uri;
        mVideoType = type;
        checkVideoSize();
    }

    public boolean checkVideoType(String type) {
        boolean isSupported = false;
        if (type != null){
            for(int index = 0; index < mSupportedVideoTypeByArcsoft.size(); ++index){
                if(mSupportedVideoTypeByArcsoft.get(index).equals(type)){
                    isSupported = true;
                    break;
                }
            }
        }
        return isSupported;
    }

    /**
     * Reads the current video's size, resolution and duration from the media store and sets
     * mNeedEdit. Values are read only when the query returns exactly one row; a missing row or
     * column value stays 0 and so passes that limit.
     */
    private void checkVideoSize() {
        long size = 0;
        long duration = 0;
        int width = 0;
        int height = 0;
        int resolutionIndex = 0;
        int sizeIndex = 0;
        int durationIndex = 0;
        String resolution = null;
        String actualSize = null;
        String actualDuration = null;
        Cursor cursor = null;
        final String[] VIDEO_PROJECTION = new String[] {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RESOLUTION,
                MediaStore.Video.Media.DURATION,
        };
        cursor = MediaStore.Video.query(mContentResolver, mVideoUri,
                VIDEO_PROJECTION);
        if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
            resolutionIndex = cursor
                    .getColumnIndex(MediaStore.Video.Media.RESOLUTION);
            sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            durationIndex = cursor
                    .getColumnIndex(MediaStore.Video.Media.DURATION);

            resolution = cursor.getString(resolutionIndex);
            if (resolution != null) {
                int mid = resolution.indexOf("x");
                if (mid != -1) {
                    // Example: "640x480" gives width 640 and height 480; a value without "x"
                    // leaves both at 0.
                    width = Integer.parseInt(resolution.substring(0, mid));
                    height = Integer.parseInt(resolution.substring(mid + 1,
                            resolution.length()));
                }
            }
            actualSize = cursor.getString(sizeIndex);
            if (actualSize != null) {
                size = Long.parseLong(actualSize);
            }
            actualDuration = cursor.getString(durationIndex);
            if (actualDuration != null) {
                duration = Long.parseLong(actualDuration);
            }
        }
        // Bytes become kilobytes and milliseconds become seconds, with truncation: 1,500,000 bytes
        // gives 1464 KB and 30,999 ms gives 30 s.
        size = size / 1024;
        duration = duration / 1000;
        // A limit of 0 means that limit is not applied.
        if (((mMaxSize != 0)
                        && (size > (mMaxSize - mCurrentAttachmentSize)))
                || ((mMaxDuration != 0) && (duration > mMaxDuration))
                || ((mMaxWidth != 0) && (width > mMaxWidth))
                || ((mMaxHeight != 0) && (height > mMaxHeight))) {
            // Example: mMaxSize 300, mCurrentAttachmentSize 100 and a 250 KB video give 250 > 200,
            // so an edit is needed.
            mNeedEdit = true;
        } else {
            mNeedEdit = false;
        }

        Log.v(TAG, "checkVideoSize size:" + size + "kb" + " duration:"
                + duration + "s" + " width:" + width + "height:" + height);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Makes the editor's saved output the current video and rechecks it with the sizes the editor
     * reported. The previous output is deleted first, then this one is recorded in mDeleteFile so
     * it is removed if it is rejected or replaced.
     */
    private void responseToSavedSucceed(Intent data) {
        deleteTempVideoFileAndUriIfNeeded();
        mVideoUri = findVideoUriByPath(mOutputPath);
        mVideoType = mContentResolver.getType(mVideoUri);
        mDeleteFile = mOutputPath;
        Bundle bundle = data.getExtras();
        int duration = 0;
        long fileSize = 0;
        int outputFrameHeight = 0;
        int outputFrameWidth = 0;
        if (bundle != null) {
            // The editor reports milliseconds and bytes; both are converted as in checkVideoSize,
            // and a missing key reads as 0.
            duration = bundle.getInt(KEY_RESULT_DURATION) / 1000;
            fileSize = bundle.getLong(KEY_RESULT_FILESIZE) / 1024;
            outputFrameWidth = bundle.getInt(KEY_RESULT_WIDTH);
            outputFrameHeight = bundle.getInt(KEY_RESULT_HEIGHT);
            Log.v(TAG, "duration=" + duration + " fileSize=" + fileSize
                    + " width=" + outputFrameWidth + " height="
                    + outputFrameHeight);
            // Same limit test as checkVideoSize, applied to the values the editor reported rather
            // than to the media store.
            if (((mMaxSize != 0)
                            && (fileSize > (mMaxSize - mCurrentAttachmentSize)))
                    || ((mMaxDuration != 0) && (duration > mMaxDuration))
                    || ((mMaxWidth != 0) && (outputFrameWidth > mMaxWidth))
                    || ((mMaxHeight != 0) && (outputFrameHeight > mMaxHeight))) {
                mNeedEdit = true;
            } else {
                mNeedEdit = false;
            }
        } else {
            // With no extras nothing can be checked, so the output is accepted.
            mNeedEdit = false;
        }
    }

    /**
     * Starts the editing activity for the current video with the limits as extras. The output path
     * is chosen here and kept in mOutputPath for responseToSavedSucceed.
     */
    private void editVideo() {
        Log.v(TAG, "start video edit lite");
        Intent intent = new Intent("android.intent.action.EDIT");
        intent.putExtra(Intent.EXTRA_STREAM, mVideoUri);
        intent.setData(mVideoUri);

        intent.putExtra("limitationMode", true);

        mOutputPath = generateFilePath(mVideoUri);
        intent.putExtra("outputPath", mOutputPath);
        // The editor gets the remaining budget, for example 300 - 100 = 200; a limit of 0 stays 0
        // so that it still means no limit.
        long maxSize = mMaxSize == 0 ? 0 : mMaxSize - mCurrentAttachmentSize;
        intent.putExtra("maxSize", maxSize);
        intent.putExtra("maxDuration", mMaxDuration);
        intent.putExtra("maxResolution", mMaxResolution);
        intent.setType(mVideoType);
        mActivity.startActivityForResult(intent, mRequestCodeEditVideo);
    }

    /**
     * Posts a non-cancelable offer to the UI thread, so the user must choose. Yes starts
     * editVideo; No keeps the canceled result, clears mNeedEdit and may finish the host.
     */
    public void showEditVideoDialog() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
                b.setTitle(mActivity.getString(R.string.video_size_limit_title));
                b.setMessage(mActivity.getString(R.string.video_resize_dialog));
                b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        editVideo();
                    }
                });
                b.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mEditedOutputData = null;
                        mEditedOutputResultCode = Activity.RESULT_CANCELED;
                        mNeedEdit = false;
                        if (mCloseActivityOnExit) {
                            mActivity.finish();
                        }
                    }
                });
                b.setCancelable(false);
                b.create().show();
            }
        });
    }

    /**
     * Posts an error dialog to the UI thread titled from the error number; its only button clears
     * mNeedEdit.
     */
    public void showErrorDialog(final int errorNumber) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                String errorString = "Edit error";
                if (errorNumber < TOTAL_INFO_NUMBER) {
                    errorString = getErrorString(errorNumber);
                }

                new AlertDialog.Builder(mActivity)
                .setTitle(errorString)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mNeedEdit = false;
                    }
                }).setCancelable(false).create().show();
            }
        });
    }

    public void setCloseActivityOnExit(boolean close) {
        mCloseActivityOnExit = close;
    }

    /**
     * Set this before a video is checked, since checkVideoSize, responseToSavedSucceed and
     * editVideo all subtract it from mMaxSize.
     */
    public void setCurrentAttachmentSize(long size) {
        mCurrentAttachmentSize = size;
    }

    public long getCurrentAttachmentSize() {
        return mCurrentAttachmentSize;
    }

    /**
     * Reflects the last check and is cleared when the user answers either dialog.
     */
    public boolean needEdit() {
        return mNeedEdit;
    }

    public int getEditedRequestCode() {
        return mEditedOutputRequestCode;
    }

    public int getEditedResultCode() {
        return mEditedOutputResultCode;
    }

    public Intent getEditedData() {
        return mEditedOutputData;
    }

    /**
     * Maps error numbers 0 to 18 to message strings; any other number returns null.
     */
    private String getErrorString(int errorNumber) {
        Log.d(TAG, "errorNumber: " + errorNumber);
        String errorString = null;
        switch (errorNumber) {
            case 2:
                errorString = mActivity
                        .getString(R.string.vr_result_invalid_parameters);
                break;
            case 5:
                errorString = mActivity
                        .getString(R.string.vr_result_file_size_limitation_too_small);
                break;
            case 1:
                errorString = mActivity.getString(R.string.vr_result_save_succeed);
                break;
            case 3:
                errorString = mActivity
                        .getString(R.string.vr_result_target_file_exists);
                break;
            case 4:
                errorString = mActivity
                        .getString(R.string.vr_result_source_file_not_exists);
                break;
            case 6:
                errorString = mActivity
                        .getString(R.string.vr_result_invalid_file_or_unsupported_format);
                break;
            case 7:
                errorString = mActivity.getString(R.string.vr_result_battery_low);
                break;
            case 8:
                errorString = mActivity.getString(R.string.vr_result_memory_low);
                break;
            case 9:
                errorString = mActivity.getString(R.string.vr_result_unkown_reasons);
                break;
            case 10:
                errorString = mActivity.getString(R.string.vr_result_unkown_io_error);
                break;
            case 11:
                errorString = mActivity.getString(R.string.vr_result_create_path_failed);
                break;
            case 12:
                errorString = mActivity.getString(R.string.vr_result_create__file_failed);
                break;
            case 13:
                errorString = mActivity.getString(R.string.vr_result_storage_space_low);
                break;
            case 14:
                errorString = mActivity.getString(R.string.vr_result_saving_canceled);
                break;
            case 15:
                errorString = mActivity
                        .getString(R.string.vr_result_unsupported_screensize);
                break;
            case 16:
                errorString = mActivity.getString(R.string.vr_result_file_system_changed);
                break;
            case 17:
                errorString = mActivity.getString(R.string.vr_result_sdcard_removed);
                break;
            case 18:
                errorString = mActivity.getString(R.string.vr_result_video_exceed_limit);
                break;
            case 0:
                errorString = mActivity.getString(R.string.vr_result_not_correct);
                break;
            default:
                break;
        }
        return errorString;
    }
}

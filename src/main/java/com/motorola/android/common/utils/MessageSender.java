package com.motorola.android.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.motorola.android.common.exceptions.BitmapDecodeException;
import com.motorola.android.common.exceptions.ImageResizeException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Builds an MMS from an optional image, audio and video. The expected order is: set data,
 * checkResizeNeeded or canSendVideo, an optional resize, createParts, writeToDraft, then sendMms.
 */
public class MessageSender {

    private final static String TAG = MessageSender.class.getSimpleName();
    private final static String SMIL_FILE_NAME = "smil.xml";
    /**
     * Fixed byte allowance for headers, added to the part sizes in the size estimates.
     */
    private final static int MMS_HEADER_SIZE = 5000;

    private final static String MMS_MIME_TYPE = "vnd.android.cursor.dir/mms";

    private final static String ACTION_SENDMMS = "com.motorola.blur.conversations.SENDMMS";

    Uri mImageUri; // Uri of the image tobe send
    String mImageMimeType;
    Uri mAudioUri; // Uri of the Audio file to be send
    String mAudioMimeType;
    Uri mVideoUri; // Uri of the Video file to be send
    String mVideoMimeType;

    byte[] mSmilDoc;
    PduPart mSmilPart;
    PduPart mImagePart;
    PduPart mVideoPart;
    PduPart mAudioPart;
    long mImageSize; // Image size for the image
    long mAudioSize; // Audio size for the audio
    long mVideoSize; // Video size for the Video
    long mSmilSize; // Size of the smil document

    long mMsgSize; // Message size
    long mMaxMsgSize; // Required message size limit

    Context mContext;

    public MessageSender(Context context, long maxMsgSize) {
        mContext = context;
        mMaxMsgSize = maxMsgSize;
    }

    /**
     * This function intializes Image specific parameters required for an MMS
     * message.
     * 
     * @param imageUri
     * @param mimeType
     * @throws FileNotFoundException
     * @throws BitmapDecodeException
     * @throws MmsException
     */
    public void setImageData(Uri imageUri, String mimeType)
            throws FileNotFoundException, BitmapDecodeException, MmsException {
        if (imageUri == null) {
            throw new MmsException("Null Image Uri.");
        }

        mImageUri = imageUri;
        mImageMimeType = mimeType;
        // If mime type is not passed, extract it from the Image
        if (mimeType == null) {
            ImageUtils.ImageProperty imageProperty = ImageUtils.getImageProperty(
                    mContext, mImageUri);
            mImageMimeType = imageProperty.mMimeType;
        }

        mImageSize = ImageUtils.getMediaSize(mContext, mImageUri);
    }

    /**
     * This function initializes Video specific parameters required for an MMS
     * message.
     * 
     * @param videoUri
     * @param mimeType
     * @throws FileNotFoundException
     * @throws MmsException
     */
    public void setVideoData(Uri videoUri, String mimeType)
            throws FileNotFoundException, MmsException {
        if (videoUri == null) {
            throw new MmsException("Null Image Uri.");
        }

        mVideoUri = videoUri;
        mVideoMimeType = mimeType;
        // If mime type is not passed, set default mimetype
        if (mimeType == null) {
            // A wildcard type, so that createParts still builds a video part.
            mVideoMimeType = "video/*";
        }

        mVideoSize = ImageUtils.getMediaSize(mContext, mVideoUri);
    }

    /**
     * This function intializes Audio specific parameters required for an MMS
     * message.
     * 
     * @param audioUri
     * @param mimeType
     * @throws FileNotFoundException
     * @throws MmsException
     */
    public void setAudioData(Uri audioUri, String mimeType)
            throws FileNotFoundException, MmsException {
        // Audio needs both arguments; unlike image and video, no mime type is derived or
        // defaulted.
        if ((audioUri == null) || (mimeType == null)) {
            throw new MmsException("audioUri or  mimeType is passed as Null.");
        }

        mAudioUri = audioUri;
        mAudioMimeType = mimeType;
        mAudioSize = ImageUtils.getMediaSize(mContext, mAudioUri);
    }

    /**
     * This function check for the resize of the image to send for an MMS
     * 
     * @return
     * @throws FileNotFoundException
     * @throws BitmapDecodeException
     */
    public boolean checkResizeNeeded() throws FileNotFoundException,
            BitmapDecodeException {
        // Create the smil doc if the doc is not Created
        if (mSmilDoc == null) {
            // The SMIL document is built once and cached. Media set after this point is not
            // reflected until a resize rebuilds it.
            mSmilDoc = createSmilDoc(mImageUri, mAudioUri, mVideoUri);
        }

        mSmilSize = mSmilDoc.length;
        // Video size is not counted here; canSendVideo counts it. For example, 200000 image +
        // 50000 audio + 600 SMIL + 5000 = 255600 bytes, which is under 307200. Even when the total
        // fits, the result is true if ImageUtils.isLarge reports the image as large.
        mMsgSize = mImageSize + mAudioSize + mSmilSize + MMS_HEADER_SIZE;
        return mMsgSize > mMaxMsgSize || ImageUtils.isLarge(mContext, mImageUri);
    }

    /**
     * This function calculates the extra size of mms message in bytes
     * 
     * @param imageUri -
     *            The image Uri to be added to MMS message
     * @param audioUri -
     *            The audio Uri to be added to MMS message
     * @param videoUri -
     *            The video Uri to be added to MMS message
     * @return
     * @throws FileNotFoundException
     * @throws BitmapDecodeException
     */
    public static long getMessageExtrasSize(Uri imageUri, Uri audioUri,
            Uri videoUri) throws FileNotFoundException, BitmapDecodeException {
        byte[] smilDoc = createSmilDoc(imageUri, audioUri, videoUri);

        // Counts only the SMIL text and the header allowance; media sizes are not included.
        long messageExtrasSize = smilDoc.length + MMS_HEADER_SIZE;
        return messageExtrasSize;
    }

    /**
     * This function checks for the capability of sending Selected video
     * 
     * @return true if the selected video can be sent else false
     * @throws FileNotFoundException
     */
    public boolean canSendVideo() throws FileNotFoundException {
        // Create the smil doc if the doc is not Created
        if (mSmilDoc == null) {
            mSmilDoc = createSmilDoc(mImageUri, mAudioUri, mVideoUri);
        }

        mSmilSize = mSmilDoc.length;
        mMsgSize = mImageSize + mAudioSize + mVideoSize + mSmilSize
                + MMS_HEADER_SIZE;
        return mMsgSize <= mMaxMsgSize;
    }

    /**
     * This function return the total Size of the message
     * 
     * @return the total size of the message
     * @throws FileNotFoundException
     * @throws BitmapDecodeException 
     */
    public long getMesssageSize() throws FileNotFoundException, BitmapDecodeException {
    	// Zero means the size has not been computed yet. It is then computed through
    	// checkResizeNeeded, which leaves out video size.
    	if (0 == mMsgSize) {
    		checkResizeNeeded();
    	}
        return (mMsgSize);
    }

    /**
     * This function resizes the image tofit into message size. User need to
     * call createparts() again after calling this.
     * 
     * @param jpegQuality
     * @param destFileName
     * @throws FileNotFoundException
     * @throws BitmapDecodeException
     * @throws ImageResizeException
     */
    public void resizeImageToFitMessageLimit(int jpegQuality,
            String destFileName) throws FileNotFoundException,
            BitmapDecodeException, ImageResizeException {

        if (destFileName == null) {
            // setImageData must be called first. Without a name, the resized file takes the
            // source's last path segment.
            destFileName = mImageUri.getLastPathSegment();
        }
        long messageSizeLimit = mMaxMsgSize;

        // Room left for the image, using the SMIL size from the last check, so checkResizeNeeded
        // should run first. For example, 307200 - (50000 + 600 + 5000) = 251600 bytes.
        messageSizeLimit -= (mAudioSize + mSmilSize
            + MMS_HEADER_SIZE);
        long resizedImageSize = ImageUtils.resizeImageWithinSize(mContext,
                mImageUri, messageSizeLimit, jpegQuality, destFileName);
        if (destFileName != null) {
            // The resized file sits in the app's private files directory, so the image uri now
            // points there.
            mImageUri = Uri
                    .fromFile(mContext.getFileStreamPath(destFileName));
        }
        mImageSize = resizedImageSize;
        ImageUtils.ImageProperty imageProperty = ImageUtils.getImageProperty(mContext,
                mImageUri);
        mImageMimeType = imageProperty.mMimeType;
        // Rebuilt because the image name used as the src may have changed.
        mSmilDoc = createSmilDoc(mImageUri, mAudioUri, mVideoUri);
        mSmilSize = mSmilDoc.length;
        mMsgSize = mImageSize + mAudioSize + mSmilSize + MMS_HEADER_SIZE;
    }

    /**
     * Create part for different elements(Image, Audio, Video) to be added to an
     * MM
     */
    public void createParts() {
        // Parts capture the current uris and mime types, so this must run after the last resize.
        if (mSmilDoc != null)
            mSmilPart = createSmilPart(mSmilDoc);

        if (mAudioUri != null && mAudioMimeType != null)
            mAudioPart = createPduPart(mAudioUri, mAudioMimeType);

        if (mImageUri != null && mImageMimeType != null)
            mImagePart = createPduPart(mImageUri, mImageMimeType);

        if (mVideoUri != null && mVideoMimeType != null)
            mVideoPart = createPduPart(mVideoUri, mVideoMimeType);
    }

    /**
     * This function write mms message to drafts, must be called on background
     * thread.
     * 
     * @param recipients
     * @param subject
     * @return
     * @throws MmsException
     */
    public Uri writeToDraft(String[] recipients, String subject)
            throws MmsException {
        int count = recipients == null ? 0 : recipients.length;
        if (count == 0) {
            throw new MmsException("No recipients");
        }

        // createParts must run first, and it builds a SMIL part only once a size check or resize
        // has created the document.
        if (mSmilPart == null) {
            throw new MmsException("Null Smil part.");
        }

        SendReq sendReq = new SendReq();

        EncodedStringValue[] encodedNumbers = new EncodedStringValue[count];
        for (int i = 0; i < count; i++) {
            encodedNumbers[i] = new EncodedStringValue(recipients[i]);
        }
        sendReq.setTo(encodedNumbers);

        if (subject != null)
            sendReq.setSubject(new EncodedStringValue(subject));

        PduBody pb = new PduBody();

        // SMIL is always part 0. Media follow in the order image, video, audio, packed without
        // gaps. For example, with no image, video is 1 and audio is 2.
        pb.addPart(0, mSmilPart);
        // Media part index starts from 1;

        if (mImagePart != null)
            pb.addPart(1, mImagePart);

        if (mVideoPart != null) {
            if (mImagePart == null)
                pb.addPart(1, mVideoPart);
            else
                pb.addPart(2, mVideoPart);
        }

        if (mAudioPart != null) {
            if (mVideoPart == null) {
                if (mImagePart == null)
                    pb.addPart(1, mAudioPart);
                else
                    pb.addPart(2, mAudioPart);
            } else {
                if (mImagePart == null)
                    pb.addPart(2, mAudioPart);
                else
                    pb.addPart(3, mAudioPart);
            }
        }
        sendReq.setContentType("application/vnd.wap.multipart.related"
                .getBytes());

        sendReq.setBody(pb);

        PduPersister persister = PduPersister.getPduPersister(mContext);
        return persister.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI, true, false, null);
    }

    private static PduPart createPduPart(Uri dataUri, String mimeType) {
        PduPart part = new PduPart();
        part.setContentType(mimeType.getBytes());
        // The last path segment matches the src names written into the SMIL document, which is how
        // SMIL refers to each part.
        part.setContentLocation(dataUri.getLastPathSegment().getBytes());
        part.setDataUri(dataUri);
        return part;
    }

    private static byte[] createSmilDoc(Uri image, Uri audio, Uri video) {
        // The par duration is the longer of the audio and video durations when that exceeds the
        // default, and the default otherwise. For example, 8000 ms of audio gives dur="8000ms".
        long defaultDuration = FlexSettings.getDefaultDuration();
        long durationAudio = 0;
        long durationVideo = 0;

        if (audio != null) {
            try {
                // If the duration cannot be read, it stays 0 and the default applies.
                durationAudio = getMediaDuration(audio);
            } catch (MmsException e) {
            }
        }
        if (video != null) {
            try {
                durationVideo = getMediaDuration(video);
            } catch (MmsException e) {
            }
        }
        if (durationAudio < durationVideo) {
            durationAudio = durationVideo;
        }
        StringBuffer smilDoc = new StringBuffer();
        smilDoc.append(
                "<smil>\n<head>\n<layout>\n")
                .append(
                        "<root-layout height=\"320px\" width=\"320px\">\n</root-layout>\n")
                .append(
                        "<region id=\"image\" left=\"0\" top=\"0\" width=\"320px\" height=\"320px\" fit=\"meet\">\n</region>")
                .append("</layout>\n</head>\n<body>\n<par ");

        if (durationAudio > defaultDuration) {
            smilDoc.append("dur=\"" + durationAudio + "ms\"");
        } else {
            smilDoc.append("dur=\"" + defaultDuration + "ms\"");
        }
        smilDoc.append(">\n");

        if (image != null) {
            smilDoc.append("<img region=\"image\" src=\""
                    + image.getLastPathSegment() + "\"></img>");
        }
        if (audio != null) {
            smilDoc.append("<audio region=\"audio\" src=\""
                    + audio.getLastPathSegment() + "\"></audio>");
        }
        if (video != null) {
            smilDoc.append("<video region=\"video\" src=\""
                    + video.getLastPathSegment() + "\"></video>");
        }
        smilDoc.append("</par>\n</body>\n</smil>");

        // mSmilSize counts these bytes in the platform default charset.
        return smilDoc.toString().getBytes();
    }

    private static PduPart createSmilPart(byte[] smilDoc) {
        PduPart smilPart = new PduPart();
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setContentLocation(SMIL_FILE_NAME.getBytes());
        smilPart.setData(smilDoc);
        return smilPart;
    }

    private static long getMediaDuration(Uri media) throws MmsException {
        // Released in finally, so the player is freed whether prepare succeeds or throws.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(media.toString());
            mediaPlayer.prepare();
            // The duration in milliseconds.
            return mediaPlayer.getDuration();
        } catch (IOException e) {
            throw new MmsException(e);
        } finally {
            mediaPlayer.release();
        }

    }

    /**
     * @param msgUri
     * @param handler
     */
    public void sendMms(Uri msgUri, final MmsSendResultHandler handler) {
        Intent i = new Intent(ACTION_SENDMMS);
        i.setDataAndType(msgUri, MMS_MIME_TYPE);
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                     // Exceptions from the handler are logged and swallowed, so they never leave
                     // onReceive.
                     handler.handleMmsSendResult(getResultCode());
                } catch(Exception e) {
                    Log.e("", "Error handleMmsSendResult()");
                }
            }
        };

        // An ordered broadcast, so resultReceiver runs last and sees the result code left by
        // earlier receivers, starting from 0.
        mContext.sendOrderedBroadcast(i, null, resultReceiver, null, 0,
                null, null);
    }

    /**
     * Called once per sendMms, from the ordered broadcast's final receiver on the context's main
     * thread.
     */
    public interface MmsSendResultHandler {
        /**
         * This callback is invoked when MMS send result comes
         * @param resultCode - the result code for mms send
         */
        public void handleMmsSendResult(int resultCode);
    }
}

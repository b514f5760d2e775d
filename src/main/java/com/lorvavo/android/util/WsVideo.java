/*
 * Reads video files with MediaMetadataRetriever to make a thumbnail frame and a duration label,
 * and releases the retriever in a finally block on every call. Both read METADATA_KEY_DURATION in
 * milliseconds, and ConvertTimeString turns milliseconds into the displayed text.
 */
package com.lorvavo.android.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

public class WsVideo {
    private static final String TAG = "lorvavo";
    /**
     * Returns null for an empty path or for any failure, which is logged. The frame is taken at a
     * fifth of the duration: 10,000 ms gives 2,000 ms, and multiplying by 1000 gives the 2,000,000
     * microseconds that getFrameAtTime expects. OPTION_CLOSEST_SYNC picks the nearest sync frame.
     */
    public static Bitmap getVideoFrame(String strLocalPath) {
        if (TextUtils.isEmpty(strLocalPath)) {
            return null;
        }
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(strLocalPath);
            String strVideoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            int nDuration = Integer.valueOf(strVideoDuration);
            bitmap =  retriever.getFrameAtTime(nDuration / 5 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }finally {
            try {
                retriever.release();
            }catch(Exception ex) {
            }
        }

        return bitmap;
    }

    //return duration as mm:ss.t, or h:mm:ss when an hour or longer
    public static String getVideoFileDuration(String strLocalPath) {
        // Unlike getVideoFrame, this does not catch: a bad path or missing duration metadata
        // throws to the caller, and only errors from release are ignored.
        MediaMetadataRetriever stMediaMetadataReader = new MediaMetadataRetriever();
        try {
            stMediaMetadataReader.setDataSource(strLocalPath);

            String strVideoDuration = stMediaMetadataReader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ConvertTimeString(Integer.valueOf(strVideoDuration));
        }finally {
            try {
                stMediaMetadataReader.release();
            }catch(Exception ex) {
            }
        }
    }

    /**
     * Worked examples: 65,432 ms gives 65 s, so m is 1, s is 5 and t is (65,432 - 65,000) / 100 =
     * 4, giving "01:05.4". 3,723,456 ms gives h 1, m 2 and s 3, so it shows "1:02:03" and drops
     * the tenths.
     */
    public static String ConvertTimeString(long nMillisSecond) {
        long nSeconds = nMillisSecond / 1000;
        long h = nSeconds / (60 * 60);
        long m = (nSeconds - h * (60 * 60)) / 60;
        long s = nSeconds - h * (60 * 60) - m * 60;
        long t = (nMillisSecond - ((h * (60 * 60)) + (m * 60) + s) * 1000) / 100;
        String strTime = "";

        if (h > 0)
            strTime = String.format("%d:%02d:%02d", h, m, s);
        else
            strTime = String.format("%02d:%02d.%d", m, s, t);
        return strTime;
    }
}

/*
 * Works out the video settings for a screen recording: output size, video bit rate, frame rate and
 * which camcorder quality they came from. getRecorderProfile first opens an MPEG-4 encoder only to
 * log its supported width and height ranges. It then walks allProfiles from the given index to the
 * first camcorder profile the device reports, falling back to QUALITY_LOW. From that profile, or
 * from fixed defaults when none is found, it fills a new instance. The bit rate goes through
 * getPreferredBitRate, which reads the static bitRateMapping table filled once in the static
 * initialiser.
 */
package com.priterex.replaykit.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;

import com.priterex.replaykit.utils.Helper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RecorderProfile {

    /**
     * Bit-rate ranges in bits per second, keyed by CamcorderProfile quality constants; a quality
     * missing from this table keeps the profile's own bit rate.
     */
    private static final Map<Integer, Range<Integer>> bitRateMapping;

    // NOTE: Keep this in the decreasing order of quality
    public static final int[] allProfiles = new int[]
            {
                    CamcorderProfile.QUALITY_HIGH,
                    CamcorderProfile.QUALITY_720P,
                    CamcorderProfile.QUALITY_480P
            };

    public int width;
    public int height;
    public int videoFrameRate;
    public int videoBitRate;
    /**
     * The CamcorderProfile quality constant of the profile used, or -1 when the defaults were
     * applied.
     */
    public int profileQuality;


    static
    {
        bitRateMapping = new HashMap<>();
        bitRateMapping.put(CamcorderProfile.QUALITY_HIGH, new Range<Integer>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<Integer>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<Integer>(1500000, 4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<Integer>(1200000, 1500000));
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<Integer>(400000, 1000000));
    }

    /**
     * quality is an index into allProfiles, not a CamcorderProfile constant, and the search moves
     * from it toward lower quality; an index of 3 or more skips straight to QUALITY_LOW, and a
     * negative index throws inside the try, leaving the defaults. A negative bitRateFactor keeps
     * the profile's bit rate.
     */
    public static RecorderProfile getRecorderProfile(Context context, int quality, float bitRateFactor)
    {
        CamcorderProfile camcorderProfile = null;
        RecorderProfile recorderProfile = new RecorderProfile();

        // Get supported codecs(Experimental)
        try {

            // The encoder is opened only so its supported sizes can be logged; an IOException is
            // printed and the profile search still runs.
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            codec.getCodecInfo().getSupportedTypes();
            Range<Integer> widthRange = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_MPEG4).getVideoCapabilities().getSupportedWidths();
            Range<Integer> heightRange = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_MPEG4).getVideoCapabilities().getSupportedHeights();

            Log.d("Recording profile", "Width [" + widthRange.getLower() + " , " + widthRange.getUpper() + "]");
            Log.d("Recording profile", "Height [" + heightRange.getLower() + " , " + heightRange.getUpper() + "]");
            codec.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Find supported camcorder profile for the current device
        try {
            // Example: quality 1 tries QUALITY_720P, then QUALITY_480P, and keeps the first
            // non-null profile.
            for (; quality < allProfiles.length; quality++) {
                camcorderProfile = CamcorderProfile.get(allProfiles[quality]);
                if (camcorderProfile == null) continue;
                else break;
            }
            // Reached when every remaining entry returned null or the start index was already past
            // the end.
            if (camcorderProfile == null) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        }
        catch (Exception e)
        {
            Log.e("RecorderProfile", "Error fetching Camcorder profile : " + e.getMessage());
        }

        // Setup recording profile
        {
            Point screenSize = Helper.getRawScreenSize(context);
            boolean isInLandScape = Helper.isLandscape(context);

            if (camcorderProfile != null)
            {
                Log.d("RecorderProfile", "Bit rate : " + camcorderProfile.audioBitRate + " Sample Rate : " + camcorderProfile.audioSampleRate +
                        " Channels : " + camcorderProfile.audioChannels);

                // NOTE: Keep in mind that if camcorder profile provided height and width are different the logic needs to be
                //       improved based on widthRatio or heightRatio.
                int totalWidth = (isInLandScape ? camcorderProfile.videoFrameWidth: camcorderProfile.videoFrameHeight);
                int totalHeight = (isInLandScape ? camcorderProfile.videoFrameHeight: camcorderProfile.videoFrameWidth);

                // The profile frame, swapped above for portrait, is used when either side is below
                // the screen's. For example, a 1280x720 profile on a 1920x1080 landscape screen
                // gives 1280x720, while a 1920x1080 profile on a 1280x720 screen gives the screen
                // size.
                if (totalWidth < screenSize.x || totalHeight < screenSize.y)
                {
                    // Use camcorder profile width and height
                    recorderProfile.width = totalWidth;
                    recorderProfile.height = totalHeight;
                }
                else
                {
                    recorderProfile.width = screenSize.x;
                    recorderProfile.height = screenSize.y;
                }

                recorderProfile.videoBitRate = getPreferredBitRate(camcorderProfile.quality,camcorderProfile.videoBitRate,bitRateFactor);
                recorderProfile.videoFrameRate = camcorderProfile.videoFrameRate;
                recorderProfile.profileQuality = camcorderProfile.quality;
            }
            else
            {
                // Fill in default values if camcorder profile is not available
                Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");
                // Without a profile, the defaults are the raw screen size, 4 Mbps, 30 fps and
                // quality -1.
                recorderProfile.width = screenSize.x;
                recorderProfile.height = screenSize.y;
                recorderProfile.videoBitRate = 4000000;
                recorderProfile.videoFrameRate = 30;
                recorderProfile.profileQuality = -1;
            }
        }
        return recorderProfile;
    }

    /**
     * Interpolates linearly in the quality's range and caps the result at the profile's rate. For
     * QUALITY_720P with factor 0.5: 1500000 + 2500000 * 0.5 = 2750000, which is returned as is
     * with a default of 12000000 and cut to 2000000 with a default of 2000000.
     */
    private static int getPreferredBitRate(int quality, int defaultBitRate, float bitRateFactor)
    {
        if (bitRateFactor < 0)
        {
            return defaultBitRate;
        }
        Range<Integer> range = RecorderProfile.bitRateMapping.get(quality);
        if (range == null)
        {
            return defaultBitRate;
        }
        int calculated = (int)(range.getLower() + (range.getUpper() - range.getLower()) * bitRateFactor);
        return Math.min(calculated, defaultBitRate);
    }

    @Override
    public String toString()
    {
        return "Width : " + this.width +" Height : " + this.height + " Bitrate : " + this.videoBitRate + " FrameRate : " + this.videoFrameRate;
    }
}

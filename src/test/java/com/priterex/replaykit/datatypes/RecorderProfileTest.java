/*
 * Tests how RecorderProfile.getRecorderProfile(context, index, factor) picks a camcorder profile,
 * size, frame rate and bit rate on an 800x480 landscape screen. Each test sets up a device with
 * setUpDevice and adds the profiles it needs with addProfile. Other tests reuse both helpers to
 * prepare a recording host. With no profile present, the result uses the screen size, 4 Mbps and
 * 30 fps, with quality -1.
 */
package com.priterex.replaykit.datatypes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The profile, size and bit rate chosen for a device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RecorderProfileTest {

	/**
	 * The application context supplies the screen size and orientation that the selection reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** A device with a back camera and an MPEG-4 encoder, as the recording jobs need. */
	public static void setUpDevice() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is the back camera, and addProfile registers profiles for that same id.
		ShadowCamera.addCameraInfo(0, back);
		// The MPEG-4 encoder accepts surface input at sizes up to 1920x1080.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
				.setName("mpeg4.encoder")
				.setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 1920, 1080))
						.setIsEncoder(true)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
						.build())
				.build());
	}

	/** Adds a back camera profile with frame rate 24. */
	public static void addProfile(int quality, int videoBitRate, int width, int height) {
		// Every profile uses MPEG-4 output and H.264 at 24 fps, with AAC audio at 96000 bps, 48000
		// Hz and 2 channels; only the quality, video bit rate and size vary.
		ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, videoBitRate, 24, width, height,
				MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
	}

	@Before
	public void setUp() {
		setUpDevice();
	}

	@Test
	public void walksDownFromTheIndexToTheFirstProfileTheDeviceHas() {
		addProfile(CamcorderProfile.QUALITY_720P, 3000000, 1280, 720);
		// The profiles are 720P and QUALITY_LOW, and 480P is left out on purpose.
		addProfile(CamcorderProfile.QUALITY_LOW, 200000, 176, 144);

		// A factor of -1 is passed here because only the chosen quality is checked.
		assertEquals(CamcorderProfile.QUALITY_720P, RecorderProfile.getRecorderProfile(context, 0, -1).profileQuality);
		// Never upwards: from 480P, which is missing, only QUALITY_LOW is left.
		assertEquals(CamcorderProfile.QUALITY_LOW, RecorderProfile.getRecorderProfile(context, 2, -1).profileQuality);
		// Index 3 also resolves to QUALITY_LOW.
		assertEquals(CamcorderProfile.QUALITY_LOW, RecorderProfile.getRecorderProfile(context, 3, -1).profileQuality);
	}

	@Test
	public void noProfileGivesTheScreenAtFourMegabitsAndThirtyFps() {
		// No profile is added, so the result uses the fallback values.
		RecorderProfile profile = RecorderProfile.getRecorderProfile(context, 0, 0.5f);

		assertEquals(800, profile.width);
		assertEquals(480, profile.height);
		assertEquals(4000000, profile.videoBitRate);
		assertEquals(30, profile.videoFrameRate);
		// -1 marks that no camcorder profile was used.
		assertEquals(-1, profile.profileQuality);
	}

	@Test
	public void takesTheProfileSizeWhenSmallerOnAnAxisSwappedInPortrait() {
		addProfile(CamcorderProfile.QUALITY_720P, 3000000, 1280, 720);
		addProfile(CamcorderProfile.QUALITY_480P, 1500000, 720, 480);

		// Index 1 picks 720P; 1280x720 is larger than the 800x480 screen on both axes, so the
		// screen size wins, and the frame rate comes from the profile.
		RecorderProfile larger = RecorderProfile.getRecorderProfile(context, 1, -1);
		assertEquals(800, larger.width);
		assertEquals(480, larger.height);
		assertEquals(24, larger.videoFrameRate);

		// Index 2 picks 480P at 720x480: the width 720 is below 800, and the height matches 480.
		RecorderProfile smaller = RecorderProfile.getRecorderProfile(context, 2, -1);
		assertEquals(720, smaller.width);
		assertEquals(480, smaller.height);

		// In portrait the screen is 480x800 and the profile is read as 480x720, so taking the
		// smaller value on each axis gives 480x720.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
		RecorderProfile portrait = RecorderProfile.getRecorderProfile(context, 2, -1);
		assertEquals(480, portrait.width);
		assertEquals(720, portrait.height);
	}

	@Test
	public void bitRateIsInterpolatedInTheReturnedQualitysRangeAndCapped() {
		// The only profile is 720P at 3.5 Mbps, which sets the cap.
		addProfile(CamcorderProfile.QUALITY_720P, 3500000, 1280, 720);

		// Asked for QUALITY_HIGH, given 720P: 1.5M + (4M - 1.5M) * 0.4.
		assertEquals(2500000, RecorderProfile.getRecorderProfile(context, 0, 0.4f).videoBitRate);
		// A factor of 1 would give 4M, which is capped to the profile's 3.5M.
		assertEquals(3500000, RecorderProfile.getRecorderProfile(context, 0, 1f).videoBitRate);
		// A factor of -1 also yields 3.5M, the profile's own rate.
		assertEquals(3500000, RecorderProfile.getRecorderProfile(context, 0, -1f).videoBitRate);
	}
}

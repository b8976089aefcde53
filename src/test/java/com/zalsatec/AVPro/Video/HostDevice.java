package com.zalsatec.AVPro.Video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.offline.Download;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Plays the part of a device that Robolectric lacks: an H.264 decoder and a validated network. */
final class HostDevice {

    /**
     * Adds a decoder so track support reports H.264 as handled, and a validated network, which the
     * download manager's default requirement waits for.
     */
    static void supply(Context context) {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = CodecProfileLevel.AVCProfileHigh;
        // The test streams declare avc1.640028, High profile level 4.0, which this High level 5.2
        // entry covers.
        profileLevel.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(false)
                        .setProfileLevels(new CodecProfileLevel[] {profileLevel})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // media3 keeps the decoders it found in a static cache
        MediaCodecUtil.clearDecoderInfoCache();
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network validated; without it queued downloads would not start.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /**
     * Loads run on background threads and their results reach the main looper. Robolectric's
     * clock stands still, so it is moved on as well, or delayed retries never come due.
     */
    static boolean runMainLooperUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline uses the wall clock, since Robolectric's clock moves only when idled.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // Callers decide whether a timeout fails; false is returned and nothing is thrown.
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real time for background loads to finish between looper turns.
            Thread.sleep(10);
        }
        return true;
    }

    /** The shared download manager's entry for a URL, whose id is the URL's path; null if none. */
    static Download download(String url) {
        try {
            return Player_ExoPlayer.s_DownloadManager.getDownloadIndex().getDownload(Uri.parse(url).getPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Manual driver that opens a URL given as a system property in a player and queues it for caching
 * at the same time. It then spins the main looper until both settle and prints the player state or
 * error, the current tracks, and the download's state, byte count and stream keys.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part: opens a stream and caches it, as the engine would, and prints what came
 * back. Not part of the test suite; run with -Dtest=ExampleHost -Durl=... [-Dkey=...] [-DmaxHeight=...].
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        // Without a URL it only prints usage and returns, so the run passes without touching any
        // stream.
        if (url == null || url.isEmpty()) {
            System.out.println("usage: mvn -q -B test -Dtest=ExampleHost -Durl=<stream URL> [-Dkey=<base64 key>] [-DmaxHeight=<pixels>]");
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        HostDevice.supply(context);
        Player_ExoPlayer player = new Player_ExoPlayer(context);
        player.OpenVideo(url, System.getProperty("key"));
        // Only the maximum height comes from the command line; it defaults to 0 when maxHeight is
        // unset.
        player.AddVideoToCache(url, 0, 0, 0, 0, 0, Integer.getInteger("maxHeight", 0));

        ExoPlayer exoPlayer = player.m_ExoPlayer;
        Download[] download = new Download[1];
        // The result is ignored, so after 30 seconds whatever states were reached are printed
        // anyway.
        HostDevice.runMainLooperUntil(() -> {
            download[0] = HostDevice.download(url);
            boolean playerDone = exoPlayer.getPlaybackState() == Player.STATE_READY || exoPlayer.getPlayerError() != null;
            return playerDone && download[0] != null && download[0].isTerminalState();
        }, 30_000);

        if (exoPlayer.getPlayerError() != null) {
            System.out.println("player error: " + exoPlayer.getPlayerError().getErrorCodeName() + " " + exoPlayer.getPlayerError().getMessage());
        } else {
            // Player states run from 1 (idle) to 4 (ended), hence the empty entry at index 0.
            System.out.println("player state: " + new String[] {"", "idle", "buffering", "ready", "ended"}[exoPlayer.getPlaybackState()]);
        }
        for (Tracks.Group group : exoPlayer.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                System.out.println("track: " + group.getTrackFormat(i));
            }
        }
        if (download[0] == null) {
            System.out.println("download: none queued");
        } else {
            // Indexed by Download.state; value 6 is not a download state, so its entry is empty.
            String state = new String[] {"queued", "stopped", "downloading", "completed", "failed", "removing", "", "restarting"}[download[0].state];
            System.out.println("download state: " + state + ", bytes: " + download[0].getBytesDownloaded() + ", stream keys: " + download[0].request.streamKeys);
        }
        player.CloseVideo();
    }
}

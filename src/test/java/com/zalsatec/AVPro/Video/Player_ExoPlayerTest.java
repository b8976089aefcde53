package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.StreamKey;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.offline.Download;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class Player_ExoPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Player_ExoPlayer player;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The decoder and the validated network must be in place before the player and its
        // download manager exist.
        HostDevice.supply(context);
        player = new Player_ExoPlayer(context);
    }

    @After
    public void tearDown() {
        player.CloseVideo();
        // The static manager and cache are released and nulled so that the next test's constructor
        // builds new ones; only one SimpleCache may use the video_cache folder at a time.
        Player_ExoPlayer.s_DownloadManager.release();
        Player_ExoPlayer.s_Cache.release();
        Player_ExoPlayer.s_DownloadManager = null;
        Player_ExoPlayer.s_Cache = null;
    }

    @Test
    public void AddVideoToCache_cachesTheVariantsWithinTheBounds() throws Exception {
        String url = writeStream("within");
        // A maximum height of 720 with all other bounds at 0 is expected to queue 360p and 720p,
        // indices 0 and 1, and to leave out 1080p.
        player.AddVideoToCache(url, 0, 0, 0, 0, 0, 720);
        Download download = awaitDownload(url);
        assertEquals(Download.STATE_COMPLETED, download.state);
        assertEquals(Set.of(0, 1), variantIndices(download));
    }

    @Test
    public void AddVideoToCache_fallsBackToOneVariantAndSkipsAMissingStream() throws Exception {
        String url = writeStream("fallback");
        // A minimum height of 2000 matches no variant; the test expects just index 2, the 1080p
        // variant, to be cached instead.
        player.AddVideoToCache(url, 0, 0, 2000, 0, 0, 0);
        assertEquals(Set.of(2), variantIndices(awaitDownload(url)));

        String missing = "file://" + new File(folder.getRoot(), "missing.m3u8").getPath();
        player.AddVideoToCache(missing, 0, 0, 0, 0, 0, 0);
        // Success here is an error-level entry under the AVProVideo tag, after which no download
        // may exist for the missing URL.
        assertTrue(HostDevice.runMainLooperUntil(() -> ShadowLog.getLogsForTag("AVProVideo").stream()
                .anyMatch(log -> log.type == Log.ERROR), 20_000));
        assertNull(HostDevice.download(missing));
        assertTrue(Player_ExoPlayer.s_DownloadManager.getCurrentDownloads().isEmpty());
    }

    @Test
    public void OpenVideo_withAKeyPutsItOnEverySegment() throws Exception {
        String key = "AAECAwQFBgcICQoLDA0ODw==";
        String iv = "0x000102030405060708090A0B0C0D0E0F";
        // The key file named in the playlist is never written; the test reads only the parsed
        // manifest.
        String url = write(folder.getRoot(), "encrypted.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"missing.key\",IV=" + iv + "\n"
                + "#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        player.OpenVideo(url, key);
        // The manifest is non-null once the media playlist has been loaded and parsed.
        assertTrue(HostDevice.runMainLooperUntil(() -> player.m_ExoPlayer.getCurrentManifest() != null, 10_000));
        HlsMediaPlaylist playlist = ((HlsManifest) player.m_ExoPlayer.getCurrentManifest()).mediaPlaylist;
        assertEquals(2, playlist.segments.size());
        for (HlsMediaPlaylist.Segment segment : playlist.segments) {
            assertEquals("data:application/octet-stream;base64," + key, segment.fullSegmentEncryptionKeyUri);
            assertEquals(iv, segment.encryptionIV);
        }
    }

    /** A multivariant playlist with 360p, 720p and 1080p variants, each of two tiny segments. */
    private String writeStream(String name) throws IOException {
        File dir = folder.newFolder(name);
        StringBuilder multivariant = new StringBuilder("#EXTM3U\n");
        // Each entry is name, resolution and bandwidth; its position in this list is the stream
        // index that the download's stream keys refer to.
        for (String[] variant : new String[][] {{"360", "640x360", "800000"}, {"720", "1280x720", "2000000"}, {"1080", "1920x1080", "4000000"}}) {
            multivariant.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variant[2]).append(",RESOLUTION=").append(variant[1])
                    .append(",CODECS=\"avc1.640028\"\n").append(variant[0]).append(".m3u8\n");
            write(dir, variant[0] + ".m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n" + variant[0]
                    + "_0.ts\n#EXTINF:1.0,\n" + variant[0] + "_1.ts\n#EXT-X-ENDLIST\n");
            // Segment bodies are short text; the tests only need them to be readable files.
            write(dir, variant[0] + "_0.ts", "segment 0 of " + variant[0]);
            write(dir, variant[0] + "_1.ts", "segment 1 of " + variant[0]);
        }
        return write(dir, "main.m3u8", multivariant.toString());
    }

    private static String write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return "file://" + file.getPath();
    }

    private static Download awaitDownload(String url) throws InterruptedException {
        Download[] download = new Download[1];
        assertTrue(HostDevice.runMainLooperUntil(() -> {
            download[0] = HostDevice.download(url);
            // Stops at either terminal outcome, so a failed download shows up through the state
            // assertion rather than as a timeout.
            return download[0] != null && (download[0].state == Download.STATE_COMPLETED || download[0].state == Download.STATE_FAILED);
        }, 20_000));
        return download[0];
    }

    private static Set<Integer> variantIndices(Download download) {
        Set<Integer> indices = new TreeSet<>();
        for (StreamKey streamKey : download.request.streamKeys) {
            // Only the stream index is kept, and the TreeSet drops repeats across group indices.
            indices.add(streamKey.streamIndex);
        }
        return indices;
    }
}

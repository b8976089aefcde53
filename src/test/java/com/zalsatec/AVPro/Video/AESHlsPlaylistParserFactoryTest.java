/*
 * Compares the parser from AESHlsPlaylistParserFactory with the stock HlsPlaylistParser on the
 * same playlist text. For a low-latency media playlist it expects every segment, part, trailing
 * part and init segment to carry the inline key URI, with all other fields equal to the stock
 * parse, and one init segment shared by all of them. Multivariant playlists, and media playlists
 * parsed with a null or empty key, are expected to come out unchanged.
 */
package com.zalsatec.AVPro.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AESHlsPlaylistParserFactoryTest {

    private static final String KEY = "AAECAwQFBgcICQoLDA0ODw==";
    /**
     * The expected key URI embeds the key string exactly as it is passed in, as base64, without
     * decoding it.
     */
    private static final String KEY_URI = "data:application/octet-stream;base64," + KEY;
    /**
     * Two full segments, 10 and 11, the first with two parts; after them come one part and a
     * preload hint for segment 12, which the parser returns as two trailing parts. One EXT-X-MAP
     * init segment and one EXT-X-KEY cover everything, and segment 11 has a byte range, so the
     * byte-range fields are compared with real values.
     */
    private static final String LOW_LATENCY = "#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:4\n"
            + "#EXT-X-PART-INF:PART-TARGET=1.0\n#EXT-X-SERVER-CONTROL:CAN-BLOCK-RELOAD=YES,PART-HOLD-BACK=3.0\n"
            + "#EXT-X-MEDIA-SEQUENCE:10\n#EXT-X-KEY:METHOD=AES-128,URI=\"stream.key\",IV=0x0F0E0D0C0B0A09080706050403020100\n"
            + "#EXT-X-MAP:URI=\"init.mp4\"\n"
            + "#EXT-X-PART:DURATION=1.0,URI=\"s10.p0.mp4\",INDEPENDENT=YES\n#EXT-X-PART:DURATION=1.0,URI=\"s10.p1.mp4\"\n"
            + "#EXTINF:2.0,\ns10.mp4\n#EXT-X-BYTERANGE:100@0\n#EXTINF:2.0,\ns11.mp4\n"
            + "#EXT-X-PART:DURATION=1.0,URI=\"s12.p0.mp4\",INDEPENDENT=YES\n#EXT-X-PRELOAD-HINT:TYPE=PART,URI=\"s12.p1.mp4\"\n";

    @Test
    public void lowLatencyPlaylistGetsTheKeyEverywhere() throws IOException {
        HlsMediaPlaylist parsed = (HlsMediaPlaylist) parse(new HlsPlaylistParser(), LOW_LATENCY);
        // The two-argument overload is given no multivariant playlist and no previous media
        // playlist.
        HlsMediaPlaylist keyed = (HlsMediaPlaylist) parse(new AESHlsPlaylistParserFactory(KEY).createPlaylistParser(null, null), LOW_LATENCY);

        // Taken from the keyed playlist so that the assertSame checks below prove every segment
        // and part points at one rebuilt init segment rather than a copy each.
        HlsMediaPlaylist.Segment init = keyed.segments.get(0).initializationSegment;
        assertKeyedCopy(parsed.segments.get(0).initializationSegment, init);
        assertEquals(2, keyed.segments.size());
        for (int i = 0; i < parsed.segments.size(); i++) {
            assertKeyedCopy(parsed.segments.get(i), keyed.segments.get(i));
            assertSame(init, keyed.segments.get(i).initializationSegment);
            assertKeyedCopies(parsed.segments.get(i).parts, keyed.segments.get(i).parts, init);
        }
        assertEquals(2, keyed.segments.get(0).parts.size());
        // The trailing part and the preload hint both count.
        assertEquals(2, keyed.trailingParts.size());
        assertKeyedCopies(parsed.trailingParts, keyed.trailingParts, init);

        // Playlist-level fields must survive the rebuild unchanged.
        assertEquals(parsed.mediaSequence, keyed.mediaSequence);
        assertEquals(parsed.partTargetDurationUs, keyed.partTargetDurationUs);
        assertEquals(parsed.tags, keyed.tags);
        assertEquals(parsed.serverControl.partHoldBackUs, keyed.serverControl.partHoldBackUs);
    }

    @Test
    public void multivariantPlaylistAndMissingKeyPassThrough() throws IOException {
        String multivariant = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n";
        HlsMultivariantPlaylist parsed = (HlsMultivariantPlaylist) parse(new HlsPlaylistParser(), multivariant);
        // Uses the no-argument overload, so both factory methods are covered.
        HlsMultivariantPlaylist keyed = (HlsMultivariantPlaylist) parse(new AESHlsPlaylistParserFactory(KEY).createPlaylistParser(), multivariant);
        assertEquals(parsed.variants.size(), keyed.variants.size());
        for (int i = 0; i < parsed.variants.size(); i++) {
            assertEquals(parsed.variants.get(i).url, keyed.variants.get(i).url);
            assertEquals(parsed.variants.get(i).format, keyed.variants.get(i).format);
        }

        HlsMediaPlaylist media = (HlsMediaPlaylist) parse(new HlsPlaylistParser(), LOW_LATENCY);
        // Both a null and an empty key must leave every key URI as the stock parser produced it.
        for (String key : new String[] {null, ""}) {
            HlsMediaPlaylist unkeyed = (HlsMediaPlaylist) parse(new AESHlsPlaylistParserFactory(key).createPlaylistParser(), LOW_LATENCY);
            assertEquals(media.segments.size(), unkeyed.segments.size());
            for (int i = 0; i < media.segments.size(); i++) {
                assertEquals(media.segments.get(i).fullSegmentEncryptionKeyUri, unkeyed.segments.get(i).fullSegmentEncryptionKeyUri);
                assertEquals(media.segments.get(i).initializationSegment.fullSegmentEncryptionKeyUri, unkeyed.segments.get(i).initializationSegment.fullSegmentEncryptionKeyUri);
            }
            assertEquals(media.trailingParts.get(0).fullSegmentEncryptionKeyUri, unkeyed.trailingParts.get(0).fullSegmentEncryptionKeyUri);
        }
    }

    private static HlsPlaylist parse(ParsingLoadable.Parser<HlsPlaylist> parser, String playlist) throws IOException {
        // The same base URI for both parses makes relative segment and key URIs resolve alike, so
        // the url fields can be compared directly.
        return parser.parse(Uri.parse("file:///streams/live.m3u8"), new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)));
    }

    private static void assertKeyedCopies(List<HlsMediaPlaylist.Part> parsed, List<HlsMediaPlaylist.Part> keyed, HlsMediaPlaylist.Segment init) {
        assertEquals(parsed.size(), keyed.size());
        for (int i = 0; i < parsed.size(); i++) {
            assertKeyedCopy(parsed.get(i), keyed.get(i));
            // Parts must share the segments' init segment instance too, and keep their INDEPENDENT
            // and preload flags.
            assertSame(init, keyed.get(i).initializationSegment);
            assertEquals(parsed.get(i).isIndependent, keyed.get(i).isIndependent);
            assertEquals(parsed.get(i).isPreload, keyed.get(i).isPreload);
        }
    }

    /** The key URI is the inline key; every other field but the init segment is the parsed one. */
    private static void assertKeyedCopy(HlsMediaPlaylist.SegmentBase parsed, HlsMediaPlaylist.SegmentBase keyed) {
        assertEquals(KEY_URI, keyed.fullSegmentEncryptionKeyUri);
        assertEquals(parsed.url, keyed.url);
        assertEquals(parsed.encryptionIV, keyed.encryptionIV);
        assertEquals(parsed.relativeStartTimeUs, keyed.relativeStartTimeUs);
        assertEquals(parsed.relativeDiscontinuitySequence, keyed.relativeDiscontinuitySequence);
        assertEquals(parsed.byteRangeOffset, keyed.byteRangeOffset);
        assertEquals(parsed.byteRangeLength, keyed.byteRangeLength);
        assertEquals(parsed.hasGapTag, keyed.hasGapTag);
    }
}

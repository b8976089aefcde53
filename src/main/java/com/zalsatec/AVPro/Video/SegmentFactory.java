package com.zalsatec.AVPro.Video;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Rebuilds init segments with a new full-segment key URI. Each original is rebuilt once, so
 * segments and parts that shared an init segment still share one.
 */
public final class SegmentFactory {

    /**
     * Keyed by identity, not equality, so only the very same init segment object maps to its
     * rebuild.
     */
    private final Map<HlsMediaPlaylist.Segment, HlsMediaPlaylist.Segment> m_Segments = new IdentityHashMap<>();

    public HlsMediaPlaylist.Segment GetSegment(HlsMediaPlaylist.Segment initSegment, String newURI) {
        // The URI given on the first call for an original wins; later calls with another URI get
        // the earlier rebuild.
        HlsMediaPlaylist.Segment newSegment = m_Segments.get(initSegment);
        if (newSegment == null) {
            // Every field is copied except the key URI; the original encryption IV is kept.
            newSegment = new HlsMediaPlaylist.Segment(
                    initSegment.url,
                    initSegment.initializationSegment,
                    initSegment.title,
                    initSegment.durationUs,
                    initSegment.relativeDiscontinuitySequence,
                    initSegment.relativeStartTimeUs,
                    initSegment.drmInitData,
                    newURI,
                    initSegment.encryptionIV,
                    initSegment.byteRangeOffset,
                    initSegment.byteRangeLength,
                    initSegment.hasGapTag,
                    initSegment.parts
            );
            m_Segments.put(initSegment, newSegment);
        }
        return newSegment;
    }
}

/*
 * Wraps the stock Media3 HLS playlist parser. When a non-empty key string is set, it rebuilds each
 * parsed media playlist so that every segment, segment part and trailing part gets a data URI
 * built from that key as its encryption key URI. Initialization segments are passed to
 * SegmentFactory together with that same URI. Multivariant playlists, a null or empty key, or a
 * null result from the inner parser are returned unchanged. Every other field is copied from the
 * parsed playlist, so the result differs only in key URIs, initialization segments and skipped
 * null entries.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * No state is kept between calls except the key, and each parse call makes its own SegmentFactory.
 */
public final class AESHlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {

    private final HlsPlaylistParser m_HlsPlaylistParser;
    /**
     * Text placed verbatim after the base64 data URI prefix; a null or empty value turns the
     * rewrite off.
     */
    private final String m_Key;

    public AESHlsPlaylistParser(String _Key) {
        m_HlsPlaylistParser = new HlsPlaylistParser();
        m_Key = _Key;
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {

        // The key itself is never written to the log
        AVPLog.Debug("AesHlsPlaylistParser.parse - uri: {0}, key: {1}", uri.getPath(), m_Key != null && !m_Key.isEmpty() ? "***" : "");
        // The inner parser is always assigned in the constructor, but a null here would leave
        // playlist null, which then falls to the else branch.
        HlsPlaylist playlist = m_HlsPlaylistParser != null ? m_HlsPlaylistParser.parse(uri, inputStream) : null;
        // The pattern match binds mediaPlaylist only for media playlists, so
        // HlsMultivariantPlaylist results go straight to the final return.
        if (playlist instanceof HlsMediaPlaylist mediaPlaylist && m_Key != null && !m_Key.isEmpty()) {
            // Every segment and part gets the key inlined as a data URI
            String newURI = "data:application/octet-stream;base64," + m_Key;

            AVPLog.Debug("AesHlsPlaylistParser.parse - newURI: {0}", "data:application/octet-stream;base64,***");
            List<HlsMediaPlaylist.Segment> segments = mediaPlaylist.segments;
            int iSegmentsSize = segments != null ? segments.size() : 0;
            // A new list is made only when there are segments to copy. With zero or null segments,
            // the original reference (empty or null) is passed on, and the loop never adds to it.
            List<HlsMediaPlaylist.Segment> newSegments =
                    iSegmentsSize > 0 ? new ArrayList<>() : mediaPlaylist.segments;

            // One factory instance serves every initialization segment in this parse, whether it
            // belongs to a segment, a part or a trailing part.
            SegmentFactory factory = new SegmentFactory();
            for (int iSegmentIndex = 0; iSegmentIndex < iSegmentsSize; iSegmentIndex++) {
                HlsMediaPlaylist.Segment segment = mediaPlaylist.segments.get(iSegmentIndex);
                // Null entries are skipped, so the rebuilt list can be shorter; for example, three
                // segments with the second one null give two.
                if (segment != null) {
                    HlsMediaPlaylist.Segment initSegment =
                            segment.initializationSegment != null ?
                                    factory.GetSegment(segment.initializationSegment, newURI) : null;

                    List<HlsMediaPlaylist.Part> parts = segment.parts;
                    int iPartsSize = parts != null ? parts.size() : 0;
                    List<HlsMediaPlaylist.Part> newParts = iPartsSize > 0 ? new ArrayList<>() : segment.parts;

                    for (int iPartIndex = 0; iPartIndex < iPartsSize; iPartIndex++) {
                        HlsMediaPlaylist.Part part = segment.parts.get(iPartIndex);
                        if (part != null) {
                            HlsMediaPlaylist.Segment initSegment_part =
                                    part.initializationSegment != null ?
                                            factory.GetSegment(part.initializationSegment, newURI) : null;
                            // All fields are copied except two: the key URI argument becomes
                            // newURI, and the initialization segment is the factory's result. The
                            // IV stays as parsed.
                            HlsMediaPlaylist.Part newPart = new HlsMediaPlaylist.Part(
                                    part.url,
                                    initSegment_part,
                                    part.durationUs,
                                    part.relativeDiscontinuitySequence,
                                    part.relativeStartTimeUs,
                                    part.drmInitData,
                                    newURI,
                                    part.encryptionIV,
                                    part.byteRangeOffset,
                                    part.byteRangeLength,
                                    part.hasGapTag,
                                    part.isIndependent,
                                    part.isPreload
                            );
                            newParts.add(newPart);
                        }
                    }

                    // This is built after the parts loop because the constructor takes the
                    // finished newParts list. Title, duration and byte range come unchanged from
                    // the parsed segment.
                    HlsMediaPlaylist.Segment newSegment =
                            new HlsMediaPlaylist.Segment(
                                    segment.url,
                                    initSegment,
                                    segment.title,
                                    segment.durationUs,
                                    segment.relativeDiscontinuitySequence,
                                    segment.relativeStartTimeUs,
                                    segment.drmInitData,
                                    newURI,
                                    segment.encryptionIV,
                                    segment.byteRangeOffset,
                                    segment.byteRangeLength,
                                    segment.hasGapTag,
                                    newParts
                            );
                    newSegments.add(newSegment);
                }
            }

            // Trailing parts follow the last complete segment, so they are rewritten separately,
            // using the same rules as segment parts.
            List<HlsMediaPlaylist.Part> trailingParts = mediaPlaylist.trailingParts;
            int iTrailingPartsSize = trailingParts != null ? trailingParts.size() : 0;
            List<HlsMediaPlaylist.Part> newTrailingParts = iTrailingPartsSize > 0 ? new ArrayList<>() : mediaPlaylist.trailingParts;

            for (int iTrailingPartIndex = 0; iTrailingPartIndex < iTrailingPartsSize; iTrailingPartIndex++) {
                HlsMediaPlaylist.Part part = mediaPlaylist.trailingParts.get(iTrailingPartIndex);
                if (part != null) {
                    HlsMediaPlaylist.Segment initSegment_part =
                            part.initializationSegment != null ?
                                    factory.GetSegment(part.initializationSegment, newURI) : null;
                    HlsMediaPlaylist.Part newPart = new HlsMediaPlaylist.Part(
                            part.url,
                            initSegment_part,
                            part.durationUs,
                            part.relativeDiscontinuitySequence,
                            part.relativeStartTimeUs,
                            part.drmInitData,
                            newURI,
                            part.encryptionIV,
                            part.byteRangeOffset,
                            part.byteRangeLength,
                            part.hasGapTag,
                            part.isIndependent,
                            part.isPreload
                    );
                    newTrailingParts.add(newPart);
                }
            }
            // A new playlist is built rather than editing the parsed one. Header fields, tags,
            // server control, rendition reports and interstitials are copied, so only the segment
            // and trailing part lists differ.
            return new HlsMediaPlaylist(
                    mediaPlaylist.playlistType,
                    mediaPlaylist.baseUri,
                    mediaPlaylist.tags,
                    mediaPlaylist.startOffsetUs,
                    mediaPlaylist.preciseStart,
                    mediaPlaylist.startTimeUs,
                    mediaPlaylist.hasDiscontinuitySequence,
                    mediaPlaylist.discontinuitySequence,
                    mediaPlaylist.mediaSequence,
                    mediaPlaylist.version,
                    mediaPlaylist.targetDurationUs,
                    mediaPlaylist.partTargetDurationUs,
                    mediaPlaylist.hasIndependentSegments,
                    mediaPlaylist.hasEndTag,
                    mediaPlaylist.hasProgramDateTime,
                    mediaPlaylist.protectionSchemes,
                    newSegments,
                    newTrailingParts,
                    mediaPlaylist.serverControl,
                    mediaPlaylist.renditionReports,
                    mediaPlaylist.interstitials
            );
        } else {
            // Reached for multivariant playlists, a null parse result, or a null or empty key.
            return playlist;
        }
    }
}

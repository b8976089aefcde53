/*
 * Supplies Media3's HLS loading with parsers that all carry this factory's key, so every playlist
 * loaded through it goes through the key URI rewrite in AESHlsPlaylistParser.
 */
package com.zalsatec.AVPro.Video;

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

public class AESHlsPlaylistParserFactory implements HlsPlaylistParserFactory {

    private final String m_Key;

    public AESHlsPlaylistParserFactory(String _key) {
        m_Key = _key;
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        AVPLog.Debug("AESHlsPlaylistParserFactory.createPlaylistParser - m_Key: {0}", m_Key != null ? "***" : null);
        return new AESHlsPlaylistParser(m_Key);
    }

    /**
     * The multivariant and previous media playlists are only logged, so every reload gets a fresh
     * parser that does not use earlier playlists.
     */
    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist multivariantPlaylist,
            HlsMediaPlaylist previousMediaPlaylist) {
        AVPLog.Debug("AESHlsPlaylistParserFactory.createPlaylistParser({0}, {1}), m_Key: {2}", multivariantPlaylist, previousMediaPlaylist, m_Key != null ? "***" : null);
        return new AESHlsPlaylistParser(m_Key);
    }
}

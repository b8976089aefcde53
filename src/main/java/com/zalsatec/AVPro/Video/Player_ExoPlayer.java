/*
 * Plays a URL through a freshly built ExoPlayer that reads through the shared SimpleCache, and
 * queues downloads into that same cache. The first constructor call creates the static cache and
 * download manager, so OpenVideo and AddVideoToCache both depend on a constructor having run. With
 * a key, playback goes through an HLS source whose playlist parser comes from
 * AESHlsPlaylistParserFactory; without one, the default source factory chooses by URL.
 * AddVideoToCache prepares a DownloadHelper asynchronously and hands the result to
 * AddVideoToCacheCallback, and LogDownloadHelper dumps a prepared helper's periods, renderers,
 * track groups and formats.
 */
package com.zalsatec.AVPro.Video;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import java.io.File;

/**
 * Opens streams for playback and caches them for offline play. Every player shares one download
 * manager and one cache, so a stream cached by any player plays from the cache in all of them.
 * Drawing the video into the engine's texture is the engine's part.
 */
public class Player_ExoPlayer {

    /**
     * Created by the first constructor call and not replaced after that; the tests release it and
     * set it back to null so the next constructor builds a new one along with a new cache.
     */
    public static DownloadManager s_DownloadManager;
    // Only one SimpleCache may use a folder, so downloads and playback share this one.
    static SimpleCache s_Cache;

    private final Context m_Context;
    /**
     * Package-visible so tests can read it; null until OpenVideo and again after CloseVideo.
     */
    ExoPlayer m_ExoPlayer;

    public Player_ExoPlayer(Context context) {
        m_Context = context;
        // Only the manager is checked, so the manager and the cache must be created and cleared
        // together, as the tests' teardown does.
        if (s_DownloadManager == null) {
            // The static objects outlive this instance, so they are built from the application
            // context rather than the one passed in.
            Context appContext = context.getApplicationContext();
            StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(appContext);
            // NoOpCacheEvictor never removes anything, so the folder under the app's files
            // directory grows with every cached stream.
            s_Cache = new SimpleCache(new File(appContext.getFilesDir(), "video_cache"), new NoOpCacheEvictor(), databaseProvider);
            s_DownloadManager = new DownloadManager(appContext, databaseProvider, s_Cache, new DefaultDataSource.Factory(appContext), Runnable::run);
            // The manager starts paused; nothing is fetched until its downloads are resumed.
            s_DownloadManager.resumeDownloads();
        }
    }

    public void OpenVideo(String url, String key) {
        // Reads go to s_Cache first and to the network or file only for data it lacks; s_Cache is
        // null until a constructor has run.
        CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                .setCache(s_Cache)
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(m_Context));
        // A null or empty key picks the default factory, which leaves the playlist as parsed; any
        // other key forces the HLS source so that the keyed parser is used.
        MediaSource.Factory mediaSourceFactory = key != null && !key.isEmpty()
                ? new HlsMediaSource.Factory(dataSourceFactory).setPlaylistParserFactory(new AESHlsPlaylistParserFactory(key))
                : new DefaultMediaSourceFactory(dataSourceFactory);
        m_ExoPlayer = new ExoPlayer.Builder(m_Context).setMediaSourceFactory(mediaSourceFactory).build();
        m_ExoPlayer.setMediaItem(MediaItem.fromUri(url));
        // prepare starts loading and play sets play-when-ready, so playback begins once enough is
        // buffered without a further call.
        m_ExoPlayer.prepare();
        m_ExoPlayer.play();
    }

    public void CloseVideo() {
        if (m_ExoPlayer != null) {
            // release frees the player's decoders and threads; nulling the field makes a second
            // call do nothing.
            m_ExoPlayer.release();
            m_ExoPlayer = null;
        }
    }

    /** Must be called on the thread whose looper created the download manager. */
    public void AddVideoToCache(String url, double minimumRequiredBitRate, int minimumRequiredResolutionWidth, int minimumRequiredResolutionHeight, double maximumRequiredBitRate, int maximumRequiredResolutionWidth, int maximumRequiredResolutionHeight) {
        Uri uri = Uri.parse(url);
        // The renderers factory makes track support information available to the callback.
        DownloadHelper helper = DownloadHelper.forMediaItem(m_Context, MediaItem.fromUri(uri), new DefaultRenderersFactory(m_Context), new DefaultDataSource.Factory(m_Context));
        // prepare returns at once; the callback is invoked later on the calling thread's looper
        // with the tracks that were found, or with an error.
        helper.prepare(new AddVideoToCacheCallback(this, uri, minimumRequiredBitRate, minimumRequiredResolutionHeight, minimumRequiredResolutionWidth, maximumRequiredBitRate, maximumRequiredResolutionWidth, maximumRequiredResolutionHeight, DownloadHelper.getDefaultTrackSelectorParameters(m_Context)));
    }

    public void LogDownloadHelper(DownloadHelper helper, String path) {
        AVPLog.Debug("DownloadHelper prepared for {0}: {1} period(s)", path, helper.getPeriodCount());
        // getMappedTrackInfo is only valid after the helper has been prepared, so this belongs in
        // the prepare callback.
        for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); periodIndex++) {
            MappingTrackSelector.MappedTrackInfo trackInfo = helper.getMappedTrackInfo(periodIndex);
            for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
                AVPLog.Debug("period {0} renderer {1} ({2}): {3} track group(s)", periodIndex, rendererIndex, trackInfo.getRendererName(rendererIndex), trackGroups.length);
                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                    TrackGroup trackGroup = trackGroups.get(groupIndex);
                    for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                        AVPLog.Debug("period {0} renderer {1} group {2} track {3}: {4}", periodIndex, rendererIndex, groupIndex, trackIndex, trackGroup.getFormat(trackIndex));
                    }
                }
            }
        }
    }
}

/*
 * Once a DownloadHelper has prepared a stream, this callback replaces its default track selections
 * with its own and queues the result for caching. For each period and renderer, video groups are
 * filtered by bitrate and resolution bounds, while groups of every other renderer keep all their
 * tracks. The overrides become a download request keyed by the URI path, which is handed to the
 * shared static download manager. On success and on failure alike, the helper is released.
 */
package com.zalsatec.AVPro.Video;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AddVideoToCacheCallback implements DownloadHelper.Callback {
    public final Player_ExoPlayer m_Player;
    public final Uri m_Uri;
    /**
     * The minimum bounds have no off switch: with a minimum of 0, a track whose bitrate, width or
     * height is negative still fails the minimum test.
     */
    public final double m_MinimumRequiredBitRate;
    public final int m_MinimumRequiredResolutionHeight;
    public final int m_MinimumRequiredResolutionWidth;
    /**
     * Each maximum bound, including the width and height below, counts as no limit when it is zero
     * or negative.
     */
    public final double m_MaximumRequiredBitRate;
    public final int m_MaximumRequiredResolutionWidth;
    public final int m_MaximumRequiredResolutionHeight;
    /**
     * The same parameters object is passed with every renderer's overrides.
     */
    public final DefaultTrackSelector.Parameters m_TrackSelectorParameters;

    public AddVideoToCacheCallback(Player_ExoPlayer player, Uri uri, double minimumRequiredBitRate, int minimumRequiredResolutionHeight, int minimumRequiredResolutionWidth, double maximumRequiredBitRate, int maximumRequiredResolutionWidth, int maximumRequiredResolutionHeight, DefaultTrackSelector.Parameters trackSelectorParameters) {
        m_Player = player;
        m_Uri = uri;
        m_MinimumRequiredBitRate = minimumRequiredBitRate;
        m_MinimumRequiredResolutionHeight = minimumRequiredResolutionHeight;
        m_MinimumRequiredResolutionWidth = minimumRequiredResolutionWidth;
        m_MaximumRequiredBitRate = maximumRequiredBitRate;
        m_MaximumRequiredResolutionWidth = maximumRequiredResolutionWidth;
        m_MaximumRequiredResolutionHeight = maximumRequiredResolutionHeight;
        m_TrackSelectorParameters = trackSelectorParameters;
    }

    @Override
    public final void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
        m_Player.LogDownloadHelper(helper, m_Uri.getPath());
        for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); periodIndex++) {
            // Clearing first drops the selections the helper made during preparation, so only the
            // overrides added below take effect for this period.
            helper.clearTrackSelections(periodIndex);
            MappingTrackSelector.MappedTrackInfo trackInfo = helper.getMappedTrackInfo(periodIndex);
            for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
                int rendererType = trackInfo.getRendererType(rendererIndex);
                List<DefaultTrackSelector.SelectionOverride> selectionOverridesList = new ArrayList<>();
                // Every renderer type other than video takes the branch that selects all tracks.
                if (rendererType == C.TRACK_TYPE_VIDEO) {
                    // Video: keep supported tracks within the requested bitrate/resolution bounds,
                    // falling back to the last supported track of the group if none match
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        ArrayList<Integer> trackIndices = new ArrayList<>();
                        // Holds the index of the last track that passed the support check, whether
                        // or not it met the bounds, and stays at -1 if no track passed.
                        int finalSupportedIndex = -1;
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        int groupTracksLength = trackGroup.length;
                        for (int trackIndex = 0; trackIndex < groupTracksLength; trackIndex++) {
                            // A group with a single track is considered even when its support
                            // level is not C.FORMAT_HANDLED, so a lone track is never dropped
                            // for lack of support.
                            if (groupTracksLength == 1 || trackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
                                Format format = trackGroup.getFormat(trackIndex);
                                boolean meetsSpecifiedMinimumRequirements = format.bitrate >= m_MinimumRequiredBitRate && format.height >= m_MinimumRequiredResolutionHeight && format.width >= m_MinimumRequiredResolutionWidth;
                                // Worked example: with a maximum bitrate of 3,000,000 and a
                                // maximum height of 720, a 1920x1080 track at 5,000,000 fails
                                // here, while a 1280x720 track at 2,500,000 passes all three
                                // maximum checks.
                                boolean meetsSpecifiedMaximumRequirements = format.bitrate <= m_MaximumRequiredBitRate || m_MaximumRequiredBitRate <= 0.0d;
                                if (meetsSpecifiedMaximumRequirements) {
                                    meetsSpecifiedMaximumRequirements = format.width <= m_MaximumRequiredResolutionWidth || m_MaximumRequiredResolutionWidth <= 0;
                                }
                                if (meetsSpecifiedMaximumRequirements) {
                                    meetsSpecifiedMaximumRequirements = format.height <= m_MaximumRequiredResolutionHeight || m_MaximumRequiredResolutionHeight <= 0;
                                }
                                // A track whose width and height are both negative (unknown
                                // dimensions) is accepted whatever its bitrate.
                                if ((meetsSpecifiedMinimumRequirements && meetsSpecifiedMaximumRequirements) || (format.width < 0 && format.height < 0)) {
                                    AVPLog.Debug("Adding video track (rendererType = " + rendererType + " | rendererIndex = " + rendererIndex + "): bitrate = " + format.bitrate + " | resolution = " + format.width + "x" + format.height);
                                    trackIndices.add(trackIndex);
                                }
                                finalSupportedIndex = trackIndex;
                            }
                        }
                        // If nothing in the group met the bounds, the last supported track is
                        // taken, so a group with any supported track always contributes one.
                        if (trackIndices.size() == 0 && finalSupportedIndex > -1) {
                            trackIndices.add(finalSupportedIndex);
                        }
                        // A group with no supported tracks adds no override.
                        if (trackIndices.size() > 0) {
                            selectionOverridesList.add(new DefaultTrackSelector.SelectionOverride(groupIndex, Ints.toArray(trackIndices)));
                        }
                    }
                } else {
                    // Support level is not checked here, so unsupported tracks are included too.
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        ArrayList<Integer> trackIndices = new ArrayList<>();
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        int groupTracksLength = trackGroup.length;
                        for (int trackIndex = 0; trackIndex < groupTracksLength; trackIndex++) {
                            AVPLog.Debug("Adding (rendererType = " + rendererType + " | rendererIndex = " + rendererIndex + ") periodIndex = " + periodIndex + " | groupIndex = " + groupIndex + " | trackIndex = " + trackIndex + " | format = " + trackGroup.getFormat(trackIndex).toString());
                            trackIndices.add(trackIndex);
                        }
                        if (trackIndices.size() > 0) {
                            selectionOverridesList.add(new DefaultTrackSelector.SelectionOverride(groupIndex, Ints.toArray(trackIndices)));
                        }
                    }
                }
                // A renderer with no overrides gets no selection, and because this period's
                // selections were cleared, it contributes no tracks.
                if (selectionOverridesList.size() > 0) {
                    helper.addTrackSelectionForSingleRenderer(periodIndex, rendererIndex, m_TrackSelectorParameters, selectionOverridesList);
                }
            }
        }
        // The URI path serves as the download id, and no custom data is attached.
        DownloadRequest downloadRequest = helper.getDownloadRequest(m_Uri.getPath(), null);
        AVPLog.Debug("downloadRequest streamKeys = " + downloadRequest.streamKeys);
        // The download manager is a static field, so every callback instance adds to the same
        // queue.
        Player_ExoPlayer.s_DownloadManager.addDownload(downloadRequest);
        // The request has already been built, so the helper is no longer needed and is released
        // here.
        helper.release();
    }

    @Override
    public final void onPrepareError(DownloadHelper helper, IOException e) {
        // Only the exception message is logged, and no download is queued for this URI.
        Log.e("AVProVideo", "Error whilst preparing to cache video : " + e.getMessage());
        helper.release();
    }
}

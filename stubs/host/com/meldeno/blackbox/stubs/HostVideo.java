package com.meldeno.blackbox.stubs;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the Android system's video playback under Robolectric: VideoView runs its own
 * code over the host's media player (ShadowMediaPlayer, which plays what Host.media registers)
 * instead of Robolectric's ShadowVideoView, which only records calls. Register it with
 * {@code @Config(shadows = HostVideo.class)}; Host.launchNext gives the view its surface.
 */
@Implements(VideoView.class)
public class HostVideo extends ShadowSurfaceView {
}

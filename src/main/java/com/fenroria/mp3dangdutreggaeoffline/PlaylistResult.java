package com.fenroria.mp3dangdutreggaeoffline;

/**
 * What a SHOUTcast server's status page tells about a live stream: listener counts, whether the
 * source is online, the bitrate and the song now playing. empty() stands for no result.
 */
final class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero while the stream's source is connected. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    /** Unique listeners as the server counts them. */
    final int serverListeners;
    final int bitrate;
    private final String songTitle;

    PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners,
                   int serverListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.serverListeners = serverListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The song now playing; empty when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared instance meaning "no result"; callers compare against it by identity.
     */
    static PlaylistResult empty() {
        return EMPTY;
    }
}

// Stand-in for the GifView library (com.ant.liao, a plain GifView.jar that no package registry
// serves). Written from the callers in com.zalnolia.emp.gui.atom.Img.
package com.ant.liao;

/**
 * Receives the playback events of a {@link GifView}; which of them arrive is chosen by the mode
 * given to {@link GifView#setListener(GifListener, int)}.
 */
public interface GifListener {

    /**
     * Called each time a full pass over the frames has ended.
     *
     * @param currentEnd how many passes have ended so far (1 after the first)
     */
    void gifEnd(int currentEnd);

    /**
     * Called each time a frame is shown.
     *
     * @param count the 1-based number of the shown frame within the current pass
     */
    void frameCount(int count);
}

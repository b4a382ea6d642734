// Stand-in for libVLC's media: it only holds the address it was made for.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** The stand-in media sends no events of its own. */
    public void setEventListener(EventListener listener) {
    }

    public void release() {
    }

    public interface EventListener {
    }
}

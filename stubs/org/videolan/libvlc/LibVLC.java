// Stand-in for libVLC's library handle (the 2.x API the app calls); no native code is loaded.
package org.videolan.libvlc;

public class LibVLC {

    private HardwareAccelerationError hardwareAccelerationError;

    public void setOnHardwareAccelerationError(HardwareAccelerationError error) {
        hardwareAccelerationError = error;
    }

    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }
}

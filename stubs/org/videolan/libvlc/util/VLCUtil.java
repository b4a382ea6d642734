// Stand-in for libVLC's machine probe: it reports this machine's processor count.
package org.videolan.libvlc.util;

public class VLCUtil {

    public static MachineSpecs getMachineSpecs() {
        MachineSpecs specs = new MachineSpecs();
        specs.processors = Runtime.getRuntime().availableProcessors();
        return specs;
    }

    public static class MachineSpecs {
        public int processors;
    }
}

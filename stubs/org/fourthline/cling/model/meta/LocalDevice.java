// Stand-in for cling's device hosted on this machine.
package org.fourthline.cling.model.meta;

public class LocalDevice extends Device {

    public LocalDevice(String displayString, Service... services) {
        super(displayString, services);
    }
}

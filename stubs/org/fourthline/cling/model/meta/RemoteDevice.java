// Stand-in for cling's device found on the network.
package org.fourthline.cling.model.meta;

public class RemoteDevice extends Device {

    public RemoteDevice(String displayString, Service... services) {
        super(displayString, services);
    }
}

// Stand-in for cling's device: a display name and the services it offers.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceId;

public abstract class Device {

    private final String displayString;
    private final Service[] services;

    protected Device(String displayString, Service... services) {
        this.displayString = displayString;
        this.services = services;
    }

    /**
     * A fixed string here; cling builds it from the device's details.
     */
    public String getDisplayString() {
        return displayString;
    }

    public Service findService(ServiceId serviceId) {
        for (Service service : services)
            if (service.getServiceId().equals(serviceId))
                return service;
        return null;
    }
}

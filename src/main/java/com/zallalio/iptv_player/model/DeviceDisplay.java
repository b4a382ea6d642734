package com.zallalio.iptv_player.model;

import org.fourthline.cling.model.meta.Device;

/**
 * A row of the cast device list. Rows are equal when their devices are, and show the device's
 * display string.
 */
public class DeviceDisplay {

    private Device device;

    public DeviceDisplay(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceDisplay && device.equals(((DeviceDisplay) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        return device.getDisplayString();
    }
}

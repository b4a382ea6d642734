/*
 * Holds a UPnP control point, the renderer service it talks to and a flag for whether a cast link
 * is up; all three can be replaced after construction.
 */
package com.zallalio.iptv_player.model;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Service;

public class CastConnected {

    private ControlPoint controlPoint;
    private Service service;

    /**
     * Set only through the constructor and setConnected; nothing here checks it against whether
     * controlPoint or service is null.
     */
    private boolean isConnected;

    public CastConnected(ControlPoint controlPoint, Service service, boolean isConnected) {
        this.controlPoint = controlPoint;
        this.service = service;
        this.isConnected = isConnected;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public Service getService() {
        return service;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }
}

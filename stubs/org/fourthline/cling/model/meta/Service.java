// Stand-in for cling's service. As the stand-in renderer's AVTransport it keeps that renderer's
// transport: the URI and metadata it was given and its state, which a run can read back.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceId;

public class Service {

    public static final String STOPPED = "STOPPED";
    public static final String PLAYING = "PLAYING";
    public static final String PAUSED = "PAUSED_PLAYBACK";

    private final ServiceId serviceId;
    private String transportURI;
    private String transportMetaData;
    private String transportState = STOPPED;

    public Service(ServiceId serviceId) {
        this.serviceId = serviceId;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public String getTransportURI() {
        return transportURI;
    }

    public String getTransportMetaData() {
        return transportMetaData;
    }

    public String getTransportState() {
        return transportState;
    }

    public void setTransport(String uri, String metaData) {
        transportURI = uri;
        transportMetaData = metaData;
    }

    public void setTransportState(String state) {
        transportState = state;
    }
}

// Stand-in for cling's AVTransport Play action, run against the stand-in renderer's transport.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public abstract class Play extends ActionCallback {

    public Play(Service service) {
        super(service);
    }

    @Override
    protected String invoke() {
        if (service.getTransportURI() == null)
            return "No media to play";
        service.setTransportState(Service.PLAYING);
        return null;
    }
}

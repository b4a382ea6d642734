// Stand-in for cling's AVTransport Pause action, run against the stand-in renderer's transport.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public abstract class Pause extends ActionCallback {

    public Pause(Service service) {
        super(service);
    }

    @Override
    protected String invoke() {
        if (!Service.PLAYING.equals(service.getTransportState()))
            return "Transition not available";
        service.setTransportState(Service.PAUSED);
        return null;
    }
}

// Stand-in for cling's AVTransport Stop action, run against the stand-in renderer's transport.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        super(service);
    }

    @Override
    protected String invoke() {
        service.setTransportState(Service.STOPPED);
        return null;
    }
}

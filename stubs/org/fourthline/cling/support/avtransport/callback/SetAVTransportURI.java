// Stand-in for cling's AVTransport SetAVTransportURI action: the renderer stores the URI and its
// metadata.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {

    private final String uri;
    private final String metadata;

    public SetAVTransportURI(Service service, String uri, String metadata) {
        super(service);
        this.uri = uri;
        this.metadata = metadata;
    }

    @Override
    protected String invoke() {
        service.setTransport(uri, metadata);
        return null;
    }
}

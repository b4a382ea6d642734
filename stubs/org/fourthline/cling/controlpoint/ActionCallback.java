// Stand-in for cling's action callback: it runs one action against the renderer's transport and
// reports success, or failure with the renderer's message.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

public abstract class ActionCallback implements Runnable {

    protected final Service service;

    protected ActionCallback(Service service) {
        this.service = service;
    }

    /** Applies the action to the renderer; returns null on success, else the renderer's message. */
    protected abstract String invoke();

    @Override
    public void run() {
        String error;
        synchronized (service) {
            error = invoke();
        }
        if (error == null)
            success(new ActionInvocation());
        else
            failure(new ActionInvocation(), new UpnpResponse(), error);
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}

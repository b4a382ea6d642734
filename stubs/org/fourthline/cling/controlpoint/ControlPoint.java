// Stand-in for cling's control point. There is no multicast and no traffic here: a search finds one
// stand-in media renderer, and actions run against it on a background thread, as the real control
// point runs them.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.registry.Registry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ControlPoint {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Registry registry;
    private final RemoteDevice renderer =
            new RemoteDevice("Media Renderer (stand-in)", new Service(new UDAServiceId("AVTransport")));

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public void search() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                registry.addDevice(renderer);
            }
        });
    }

    public void execute(ActionCallback callback) {
        executor.execute(callback);
    }

    public void shutdown() {
        executor.shutdown();
    }
}

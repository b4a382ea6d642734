// Stand-in for cling's identifier of a standard UPnP service.
package org.fourthline.cling.model.types;

public class UDAServiceId extends ServiceId {

    public UDAServiceId(String id) {
        super(id);
    }
}

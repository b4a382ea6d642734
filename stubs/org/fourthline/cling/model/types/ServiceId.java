// Stand-in for cling's service identifier; equal when the ids are.
package org.fourthline.cling.model.types;

public class ServiceId {

    private final String id;

    public ServiceId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceId && ((ServiceId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

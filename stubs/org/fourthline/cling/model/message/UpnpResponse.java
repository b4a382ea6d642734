// Stand-in for cling's UPnP response; the app only passes it along.
package org.fourthline.cling.model.message;

public class UpnpResponse {
}

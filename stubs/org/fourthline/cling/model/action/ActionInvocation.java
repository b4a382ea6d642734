// Stand-in for cling's record of one action call; the app only passes it along.
package org.fourthline.cling.model.action;

public class ActionInvocation {
}

/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the user of the current
 * request.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getUserId();
    }
}

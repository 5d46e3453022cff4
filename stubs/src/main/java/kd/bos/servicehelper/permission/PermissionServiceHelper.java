/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: it grants the user every
 * organization record (bos_org).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class PermissionServiceHelper {
    public static List<Long> getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
                                            String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : DataStore.find("bos_org", new QFilter[0], null)) {
            orgIds.add(((Number) org.getPkValue()).longValue());
        }
        return orgIds;
    }
}

package kd.pmgt.pmbs.common.utils;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目权限工具
 */
public class ProjectPermissionHelper {
    /**
     * The organizations on which the user holds the permission item of the entity, from the
     * platform's permission service.
     */
    public static List<Long> getAllPermOrgsByPermItem(String viewType, String userId, String appId,
                                                      String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), viewType, appId, entityNumber, permItemId);
    }
}

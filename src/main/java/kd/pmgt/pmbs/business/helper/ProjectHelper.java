package kd.pmgt.pmbs.business.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 项目工具
 */
public class ProjectHelper {
    /**
     * Opens the project approval of that primary key in a new main tab.
     */
    public static FormShowParameter getProjectDetailShowParameter(Object pkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmas_pro_approval");
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}

package kd.pmgt.pmbs.report;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 项目管理报表表单插件基类
 */
public abstract class AbstractPmbsReportFormPlugin extends AbstractReportFormPlugin {
}

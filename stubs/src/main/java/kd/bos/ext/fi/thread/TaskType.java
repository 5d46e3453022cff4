/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the pools a task may
 * name.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
    PMGT_RPASCHEMESETTLE_POOL_TASK
}

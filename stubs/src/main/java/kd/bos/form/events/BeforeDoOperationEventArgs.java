/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: an operation about to
 * run; its source is the operation.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(FormOperate operate) {
        super(operate);
    }
}

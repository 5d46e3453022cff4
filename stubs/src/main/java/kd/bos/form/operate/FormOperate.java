/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: an operation of a form.
 */
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}

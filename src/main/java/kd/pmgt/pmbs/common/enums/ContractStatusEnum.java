/*
 * Contract status codes; getValue of each constant returns a string equal to its own name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态编码
 */
public enum ContractStatusEnum {
    INDRAFT("INDRAFT"),
    INAUDIT("INAUDIT"),
    APPROVED("APPROVED");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

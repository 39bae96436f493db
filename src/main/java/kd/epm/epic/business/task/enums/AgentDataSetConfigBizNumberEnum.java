/*
 * Defines the fixed set of dataset configuration kinds. Each kind carries a bizNumber string,
 * which is set once by its constant and returned by getBizNumber.
 */
package kd.epm.epic.business.task.enums;

public enum AgentDataSetConfigBizNumberEnum {
    /**
     * 指标数据集配置 bizNumber
     */
    INDICATOR_DATASET("indicator"),

    /**
     * 业务模型数据集配置 bizNumber
     */
    BIZ_MODEL_DATASET("bizModel"),

    /**
     * 维度数据集配置 bizNumber
     */
    DIMENSION_DATASET("dimension"),

    /**
     * 模板数据集 bizNumber
     */
    TEMPLATE_DATASET("template"),

    /**
     * 模板目录数据集 bizNumber
     */
    TEMPLATE_CATALOG_DATASET("templateCatalog");

    private final String bizNumber;

    AgentDataSetConfigBizNumberEnum(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getBizNumber() {
        return bizNumber;
    }
}

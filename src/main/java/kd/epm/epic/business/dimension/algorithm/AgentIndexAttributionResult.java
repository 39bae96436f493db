/*
 * Carries the outcome of one attribution run: a status code and message, the base and current
 * totals, ranked dimension influences and ranked member details. One constructor builds a
 * status-only result. The other stores both lists and derives the status from whether any member
 * details exist. The totals are set separately after construction.
 */
package kd.epm.epic.business.dimension.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.epic.common.enums.AttributionResultCode;

public class AgentIndexAttributionResult {
    /**
     * 归因分析结果的易扩展，业务关联的扩展字段可以补充在这里。
     */
    private AttributionResultCode resultCode;
    private String resultMsg;

    private BigDecimal baseIndexValue;
    private BigDecimal currentIndexValue;
    /**
     * Empty defaults mean that a status-only result returns empty lists, not null, from its
     * getters.
     */
    private List<DimensionInfluence> dimensionInfluences = new ArrayList<>(0);
    private List<DimensionDetailResult> dimensionDetailResults = new ArrayList<>(0);


    /**
     * Used for results that are only a status and a message; both totals stay null.
     */
    public AgentIndexAttributionResult(AttributionResultCode resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public AgentIndexAttributionResult(List<DimensionInfluence> dimensionInfluences, List<DimensionDetailResult> dimensionDetailResults) {
        // Both lists are stored by reference, so later changes made by the caller show through the
        // getters.
        this.dimensionInfluences = dimensionInfluences;
        this.dimensionDetailResults = dimensionDetailResults;
        // A null or empty detail list sets NO_CHANGE with a localized message saying no indicator
        // change was found. Otherwise the status is SUCCESS and resultMsg stays null.
        if (CollectionUtils.isEmpty(dimensionDetailResults)) {
            this.resultCode = AttributionResultCode.NO_CHANGE;
            this.resultMsg = ResManager.loadKDString("由于未检测到指标变化，而归因分析需要基于指标变动才能进行，所以目前无法为您开展维度归因分析。", "AgentIndexAttributionResult_0", "macc-faf-business", new Object[0]);
        } else {
            this.resultCode = AttributionResultCode.SUCCESS;
        }

    }

    public AttributionResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(AttributionResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public BigDecimal getBaseIndexValue() {
        return baseIndexValue;
    }

    public void setBaseIndexValue(BigDecimal baseIndexValue) {
        this.baseIndexValue = baseIndexValue;
    }

    public BigDecimal getCurrentIndexValue() {
        return currentIndexValue;
    }

    public void setCurrentIndexValue(BigDecimal currentIndexValue) {
        this.currentIndexValue = currentIndexValue;
    }

    public List<DimensionInfluence> getDimensionInfluences() {
        return dimensionInfluences;
    }

    public void setDimensionInfluences(List<DimensionInfluence> dimensionInfluences) {
        this.dimensionInfluences = dimensionInfluences;
    }

    public List<DimensionDetailResult> getDimensionDetailResults() {
        return dimensionDetailResults;
    }

    public void setDimensionDetailResults(List<DimensionDetailResult> dimensionDetailResults) {
        this.dimensionDetailResults = dimensionDetailResults;
    }
}

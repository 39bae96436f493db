/*
 * Carries the outcome of a dimension attribution: base and current values, change percent and
 * trend, a success flag with error message, and two lists of contributors. DimInfluenceVO scores a
 * whole dimension and nests its top DimMemberContribution entries, while DimMemberContribution
 * gives one member's influence and difference. success starts true and the two contributor lists
 * start empty, so a result with only values set reads as a successful one with no contributors.
 * All three classes are Serializable with fixed serialVersionUID values.
 */
package kd.epm.epic.business.attribution;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DimensionAttributionResult implements Serializable {

    private static final long serialVersionUID = 6166182152336274961L;
    //基准值
    private BigDecimal baseValue;

    //当前选择期间的值
    private BigDecimal currentValue;

    //归因类型
    private String attributionType;

    //变化百分比
    private BigDecimal changePercent;

    // 上升还是下降
    private String trend;

    /**
     * Package-private and with no initializer, so it stays null until set, unlike the two lists
     * below.
     */
    List<String> memberNameList;

    //执行结果 true 执行成功  false 执行失败
    private boolean success = true;
    //失败时的错误信息
    private String errorMsg;

    private String showUnit;
    // 默认初始化一个空列表实例，避免null指针异常
    private List<DimInfluenceVO> topDimensions = new ArrayList<>(0);
    private List<DimMemberContribution> dimMemberContributions = new ArrayList<>(0);

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(BigDecimal baseValue) {
        this.baseValue = baseValue;
    }

    public BigDecimal getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(BigDecimal currentValue) {
        this.currentValue = currentValue;
    }

    public String getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(String attributionType) {
        this.attributionType = attributionType;
    }

    public BigDecimal getChangePercent() {
        return changePercent;
    }

    public String getTrend() {
        return trend;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }

    public void setChangePercent(BigDecimal changePercent) {
        this.changePercent = changePercent;
    }

    public String getShowUnit() {
        return showUnit;
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit;
    }

    public List<DimInfluenceVO> getTopDimensions() {
        return topDimensions;
    }

    public void setTopDimensions(List<DimInfluenceVO> topDimensions) {
        this.topDimensions = topDimensions;
    }

    public List<DimMemberContribution> getDimMemberContributions() {
        return dimMemberContributions;
    }

    public void setDimMemberContributions(List<DimMemberContribution> dimMemberContributions) {
        this.dimMemberContributions = dimMemberContributions;
    }

    public List<String> getMemberNameList() {
        return memberNameList;
    }

    public void setMemberNameList(List<String> memberNameList) {
        this.memberNameList = memberNameList;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * One attributed dimension with its overall influence and the members that drive it.
     */
    public static class DimInfluenceVO implements Serializable{
        private static final long serialVersionUID = 1L;
        private String dimName;   // 归因维度名称，如“公司”、“月份”
        /**
         * A primitive float, so an unset influence reads as 0.0 rather than null.
         */
        private float influence;   // 归因度（百分比）
        /**
         * Defaults to a progress-bar display type; setType can replace it per entry.
         */
        private String type = "HorizontalProgress"; // 比例进度条，UI可据此渲染
        /**
         * Holds the member-level contributions of this dimension, nested under it rather than kept
         * in the result's flat list.
         */
        private List<DimMemberContribution> topMembers = new ArrayList<>(0);

        public String getDimName() {
            return dimName;
        }

        public void setDimName(String dimName) {
            this.dimName = dimName;
        }

        public float getInfluence() {
            return influence;
        }

        public void setInfluence(float influence) {
            this.influence = influence;
        }

        public List<DimMemberContribution> getTopMembers() {
            return topMembers;
        }

        public void setTopMembers(List<DimMemberContribution> topMembers) {
            this.topMembers = topMembers;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * One member's share of the change, tagged with the name of its dimension.
     */
    public static class DimMemberContribution implements Serializable{
        private static final long serialVersionUID = 1L;
        private String dimName;   // 维度名称，如“公司”、“月份”
        private String memberName; // 成员名称
        private float influence; // 影响度
        /**
         * The member's difference as a BigDecimal; it has no default, so it is null unless set,
         * while influence defaults to 0.
         */
        private BigDecimal diff;
        public String getDimName() {
            return dimName;
        }

        public void setDimName(String dimName) {
            this.dimName = dimName;
        }

        public float getInfluence() {
            return influence;
        }

        public void setInfluence(float influence) {
            this.influence = influence;
        }

        public BigDecimal getDiff() {
            return diff;
        }

        public void setDiff(BigDecimal diff) {
            this.diff = diff;
        }

        public String getMemberName() {
            return memberName;
        }

        public void setMemberName(String memberName) {
            this.memberName = memberName;
        }
    }
}

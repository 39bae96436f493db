/*
 * Holds one component's attribution result. analysisRootCause fills the index, surprise, diff,
 * diff rate and totalDiff. Influence stays 0 until calculateDetailInfluence sets it. Influence is
 * positive for a component that moves with the total's change and negative for one that moves
 * against it.
 */
package kd.epm.epic.business.dimension.algorithm;

public class DetailResult {
    /**
     * 归因维度成员索引
     */
    private int index;
    /**
     * 惊异度：组成项在基期与对比期占比之间的JS散度
     */
    private float surprise;
    /**
     * 差异值：组成项在对比期与基期之间的变化量
     */
    private float diff;
    /**
     * 差异率
     */
    private float diffRate;
    /**
     * 影响度：影响度是一个量化指标，表示一个组成项（如维度成员、子预测）对总体变动的具体影响程度。
     */
    private float influence;
    /**
     * The sum of diffs over the rows analysisRootCause kept in the same call. Its sign chooses the
     * influence branch: above zero means a rise, zero or below means a fall or no change.
     */
    private float totalDiff;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getSurprise() {
        return surprise;
    }

    public void setSurprise(float surprise) {
        this.surprise = surprise;
    }

    public float getDiff() {
        return diff;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    public float getDiffRate() {
        return diffRate;
    }

    public void setDiffRate(float diffRate) {
        this.diffRate = diffRate;
    }

    public float getInfluence() {
        return influence;
    }

    public void setInfluence(float influence) {
        this.influence = influence;
    }

    public float getTotalDiff() {
        return totalDiff;
    }

    public void setTotalDiff(float totalDiff) {
        this.totalDiff = totalDiff;
    }
}

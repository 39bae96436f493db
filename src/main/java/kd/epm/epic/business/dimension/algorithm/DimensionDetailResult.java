/*
 * A member result tagged with its dimension id, dimension number and member value. This lets
 * results from several dimensions share one list and be grouped back by dimension number.
 */
package kd.epm.epic.business.dimension.algorithm;

public class DimensionDetailResult extends DetailResult {
    private Long dimId;
    private String dimNumber;

    private Object dimValue;
    private String dimValueName;

    public DimensionDetailResult(DetailResult result) {
        // All six inherited values are copied, including influence. A null argument leaves every
        // score at 0.
        if (result != null) {
            this.setIndex(result.getIndex());
            this.setSurprise(result.getSurprise());
            this.setDiff(result.getDiff());
            this.setDiffRate(result.getDiffRate());
            this.setInfluence(result.getInfluence());
            this.setTotalDiff(result.getTotalDiff());
        }
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }
}

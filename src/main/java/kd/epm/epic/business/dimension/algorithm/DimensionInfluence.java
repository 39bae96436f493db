/*
 * The aggregate influence and surprise of one dimension, keyed by its dimension number.
 */
package kd.epm.epic.business.dimension.algorithm;

public class DimensionInfluence extends Influence {
    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}

/*
 * A pair of float scores for a dimension-level result. Influence is the sort key first and
 * surprise breaks ties, both in descending order.
 */
package kd.epm.epic.business.dimension.algorithm;

public class Influence {
    private float influence;
    private float surprise;

    public float getInfluence() {
        return influence;
    }

    public void setInfluence(float influence) {
        this.influence = influence;
    }

    public float getSurprise() {
        return surprise;
    }

    public void setSurprise(float surprise) {
        this.surprise = surprise;
    }
}

// Stand-in for the base module's F7 tree context: what the dialog's tree is built for (a dimension).
package kd.epm.epbs.common.tree;

public class DynamicTreeContext {

    private final Long dimensionId;

    public DynamicTreeContext(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}

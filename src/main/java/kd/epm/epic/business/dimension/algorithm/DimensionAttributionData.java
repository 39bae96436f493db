/*
 * Accumulates, for each member value of one dimension, a two-slot array of [base, current].
 * addContrastValue adds to slot 0 and addActualValue adds to slot 1. A null amount counts as zero,
 * and repeated calls for the same member add up.
 */
package kd.epm.epic.business.dimension.algorithm;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DimensionAttributionData implements Serializable {
    private Long dimId;
    private String dimNumber;
    /**
     * A HashMap, so member order is unspecified. The field is final, which is why the setter
     * merges entries instead of replacing the map.
     */
    private final Map<Object, BigDecimal[]> dimValueMap = new HashMap<>();

    public DimensionAttributionData() {
    }

    public DimensionAttributionData(Long dimId, String dimNumber) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
    }

    public void addActualValue(Object dimValue, BigDecimal actualValue) {
        if (actualValue == null) {
            actualValue = BigDecimal.ZERO;
        }
        // A member first seen in only one period starts with zero in the other slot. For example,
        // actual values 5 and then 3 leave slot 1 at 8.
        BigDecimal[] oldValue = dimValueMap.computeIfAbsent(dimValue, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        oldValue[1] = actualValue.add(oldValue[1]);
    }

    public void addContrastValue(Object dimValue, BigDecimal contrastValue) {
        if (contrastValue == null) {
            contrastValue = BigDecimal.ZERO;
        }
        BigDecimal[] oldValue = dimValueMap.computeIfAbsent(dimValue, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // 基期指标值累加
        oldValue[0] = contrastValue.add(oldValue[0]);
    }

    public void setDimValueMap(Map<Object, BigDecimal[]> dimValueMap) {
        // The caller's arrays are stored as they are. An equal key replaces the existing pair
        // rather than adding to it.
        this.dimValueMap.putAll(dimValueMap);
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

    /**
     * Returns the live map, so any changes made through it alter this object's data.
     */
    public Map<Object, BigDecimal[]> getDimValueMap() {
        return dimValueMap;
    }
}

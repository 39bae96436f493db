/*
 * Checks root-cause attribution over per-dimension contrast and actual values, for both a real
 * change and the no-change case.
 */
package kd.epm.epic.business.dimension.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.epic.common.enums.AttributionResultCode;

class AgentIndexAttributionTest {

    /**
     * Each row is member, contrast value and actual value; values pass through toString into
     * BigDecimal, so whole numbers stay exact.
     */
    private static DimensionAttributionData dim(long id, String number, Object[][] rows) {
        DimensionAttributionData data = new DimensionAttributionData(id, number);
        for (Object[] row : rows) {
            data.addContrastValue(row[0], new BigDecimal(row[1].toString()));
            data.addActualValue(row[0], new BigDecimal(row[2].toString()));
        }
        return data;
    }

    @Test
    void memberThatDrivesTheChangeLeads() {
        Map<String, DimensionAttributionData> map = new LinkedHashMap<>();
        // In Region the total goes from 250 to 350: B rises by 120, A falls by 20 and C stays put.
        // In Product, both members rise by 50.
        map.put("Region", dim(1L, "Region", new Object[][]{{"A", 100, 80}, {"B", 100, 220}, {"C", 50, 50}}));
        map.put("Product", dim(2L, "Product", new Object[][]{{"P1", 125, 175}, {"P2", 125, 175}}));

        AgentIndexAttributionResult result = AgentIndexAttribution.analysisRootCause(map);

        assertEquals(AttributionResultCode.SUCCESS, result.getResultCode());
        assertEquals("Region", result.getDimensionInfluences().get(0).getDimNumber());
        DimensionDetailResult lead = result.getDimensionDetailResults().get(0);
        assertEquals("B", lead.getDimValue());
        // B's expected influence is its change of 120 divided by 220, its actual value, about
        // 0.545.
        assertEquals(120f / 220f, lead.getInfluence(), 1e-4);
        assertEquals(-1f, result.getDimensionDetailResults().get(3).getInfluence(), 1e-4);
        // Base and current totals are the contrast sum 250 and the actual sum 350, which both
        // dimensions share.
        assertEquals(0, new BigDecimal("250").compareTo(result.getBaseIndexValue()));
        assertEquals(0, new BigDecimal("350").compareTo(result.getCurrentIndexValue()));
    }

    @Test
    void unchangedValuesGiveNoChange() {
        Map<String, DimensionAttributionData> map = new LinkedHashMap<>();
        // When every contrast value equals its actual value, the result is NO_CHANGE with no
        // detail rows.
        map.put("Region", dim(1L, "Region", new Object[][]{{"A", 100, 100}, {"B", 50, 50}}));

        AgentIndexAttributionResult result = AgentIndexAttribution.analysisRootCause(map);

        assertEquals(AttributionResultCode.NO_CHANGE, result.getResultCode());
        assertEquals(0, result.getDimensionDetailResults().size());
    }
}

/*
 * Tests DimensionAttributionServiceHelper.query for indicator REV over the data that
 * SampleIndicators.save stores. It checks the compared values, change percent, trend and top
 * contributors, and the error returned when no period is given.
 */
package kd.epm.epic.business.attribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.epic.business.indicator.QueryDataParam;
import kd.epm.epic.business.indicator.SampleIndicators;

class DimensionAttributionServiceHelperTest {

    /**
     * Builds a query for REV with one period, or with a null period list when period is null.
     */
    private static DimensionAttributionResult attribute(String type, String period) {
        QueryDataParam p = new QueryDataParam();
        p.setNumber("REV");
        p.setAttributionType(type);
        p.setInPeriods(period == null ? null : Collections.singletonList(period));
        return DimensionAttributionServiceHelper.get().query(p);
    }

    @Test
    void yoyChangeIsAttributedToTheMemberThatMovedMost() {
        SampleIndicators.save();
        DimensionAttributionResult r = attribute("same_attribution", "2025.03");
        assertTrue(r.isSuccess(), r.getErrorMsg());
        // compareTo ignores scale, so 180.00 still equals 180; equals would not.
        assertEquals(0, new BigDecimal("180").compareTo(r.getBaseValue()));
        assertEquals(0, new BigDecimal("275").compareTo(r.getCurrentValue()));
        // (275 - 180) / 180 = 0.52777..., expected at four decimal places as 0.5278.
        assertEquals(0, new BigDecimal("0.5278").compareTo(r.getChangePercent()));
        assertEquals("up", r.getTrend());
        assertEquals("组织", r.getTopDimensions().get(0).getDimName());
        assertEquals("华东公司", r.getTopDimensions().get(0).getTopMembers().get(0).getMemberName());
        assertEquals("华东公司", r.getDimMemberContributions().get(0).getMemberName());

        // Against the previous period: 2025.02 totals 115 + 80.
        assertEquals(0, new BigDecimal("195").compareTo(attribute("prior_attribution", "2025.03").getBaseValue()));
        DimensionAttributionResult noPeriod = attribute("same_attribution", null);
        // A null period list fails with errorMsg "查询期间不能为空。" instead of throwing.
        assertFalse(noPeriod.isSuccess());
        assertEquals("查询期间不能为空。", noPeriod.getErrorMsg());
    }
}

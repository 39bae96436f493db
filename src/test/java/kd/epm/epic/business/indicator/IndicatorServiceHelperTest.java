/*
 * Checks IndicatorServiceHelper's lookups, the common dimensions and views of a formula, the
 * dimension-delete check, and several IndicatorValidator rules. All of it runs against the REV,
 * COST and GP fixture saved by SampleIndicators.
 */
package kd.epm.epic.business.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epic.business.indicator.api.IndicatorDimBean;
import kd.epm.epic.business.indicator.api.IndicatorInfoBean;

class IndicatorServiceHelperTest {

    @Test
    void infoBeansCommonDimensionsViewsAndFormRules() {
        SampleIndicators.save();
        IndicatorServiceHelper ish = IndicatorServiceHelper.get();
        IndicatorInfoBean gp = ish.findInfoBeanByNumber("GP");
        assertEquals("GP name", gp.getName());
        // Index 2 is Entity because GP was declared with Year, Period and Entity in that order.
        // Its views come from the synced sample store.
        IndicatorDimBean entity = gp.getDimensions().get(2);
        assertEquals("组织", entity.getName());
        assertEquals(DimTypeEnum.Entity.getValue(), entity.getDimtype());
        assertEquals(Long.valueOf(11003L), entity.getRefDimId());
        assertEquals(new HashSet<>(Arrays.asList(12003L, 12004L)), entity.getViews());
        assertEquals(3, ish.findInfoBeanById(gp.getId()).getDimensions().size());
        // fillCalcDataModel gave GP the one data model its formula reads.
        assertEquals(Long.valueOf(3001L), ish.findByNumber("GP").getDatamodelId());

        // COST also has Account but REV does not, so only the three shared dimensions remain, in
        // declared order.
        assertEquals(Arrays.asList("Year", "Period", "Entity"),
                ish.getCommonDims("REV - COST").stream().map(AnalysisDim::getNumber).collect(Collectors.toList()));
        assertEquals(new HashSet<>(Arrays.asList(12001L)), ish.getCommonViews("REV - COST", "Year", 0L));
        long rev = ish.findByNumber("REV").getId();
        // Removing Entity is refused because GP still uses it, and the message names GP. REV has
        // no Account dimension, so that check returns null.
        assertEquals("名称为“GP name”的指标的“分析维度”字段引用了编码为“Entity”维度，不能删除。", ish.validDims(rev, "Entity"));
        assertNull(ish.validDims(rev, "Account"));

        // The code is 26 characters, which is over the limit in the message.
        assertEquals("编码长度必须大于0且小于25。", IndicatorValidator.validateNumber("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        // Entity appears in rows 1 and 3. The message numbers rows from 1.
        DynamicObject dup = SampleIndicators.indicator("DUP", "1", "Entity", "Year", "Entity");
        assertEquals("分析维度第1行与第3行存在重复的维度编码",
                IndicatorValidator.validateDimNumberNoDuplicate(dup.getDynamicObjectCollection("dimlist")));
        // A type "2" indicator with show unit "1" is rejected. Show unit "7" passes with null.
        assertEquals("比率型指标的展示单位只能为百分比。", IndicatorValidator.validateRatioShowunit("2", "1"));
        assertNull(IndicatorValidator.validateRatioShowunit("2", "7"));
    }
}

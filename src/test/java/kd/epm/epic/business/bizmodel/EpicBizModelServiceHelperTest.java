/*
 * Tests EpicBizModelServiceHelper on biz-model fields, models and members. The first test reads
 * the models that the sample sync creates. The second saves two hand-built models on an empty
 * store to see when a measure field is added.
 */
package kd.epm.epic.business.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelBean;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;
import kd.epm.epic.business.dimension.api.EpicMemberBean;

class EpicBizModelServiceHelperTest {

    /**
     * Joins field numbers with commas so a field list's content and order can be compared as one
     * string.
     */
    private static String numbers(List<EpicBizModelFieldBean> fields) {
        return fields.stream().map(EpicBizModelFieldBean::getNumber).collect(Collectors.joining(","));
    }

    @Test
    void fieldsModelsAndMembersOfASyncedModel() {
        SampleStore.synced();
        EpicBizModelServiceHelper helper = EpicBizModelServiceHelper.get();
        List<EpicBizModelFieldBean> fields = helper.getBizModelFieldList(3001L);
        assertEquals("Year,Period,Entity,Account,amount", numbers(fields));
        // The fifth field, amount, is the metric and is typed NUMBER.
        assertTrue(fields.get(4).isMetric());
        assertEquals(BizModelErDataTypeEnum.NUMBER, fields.get(4).getDataType());
        EpicBizModelFieldBean entity = helper.getBizModelField(3001L, "Entity");
        assertEquals(Long.valueOf(11003L), entity.getDimensionId());
        // The Entity field reports its dimension 11003 and views 12003 and 12004, in that order.
        assertEquals(Arrays.asList(12003L, 12004L), entity.getViews());
        assertNull(helper.getBizModelField(3001L, "Nope"));

        assertEquals("SALES_FACT,COST_FACT", helper.getBizModelsByModel(1001L).stream()
                .map(EpicBizModelBean::getNumber).collect(Collectors.joining(",")));
        assertEquals(1002L, helper.getBizModel(3101L).getModelId());

        // As in EpicAiBdServiceTest, start 2 with length 3 gives the second and third members, E02
        // and E03; 0 with 10 returns all 5.
        List<EpicMemberBean> page2 = helper.getMembersByField(3001L, "Entity", 2, 3);
        assertEquals("E02,E03", page2.stream().map(EpicMemberBean::getNumber).collect(Collectors.joining(",")));
        assertEquals(5, helper.getMembersByField(3001L, "Entity", 0, 10).size());
        // The metric field has no members, so paging it gives an empty list.
        assertTrue(helper.getMembersByField(3001L, "amount", 1, 10).isEmpty());
    }

    @Test
    void multiMeasureModelWithoutMetricGetsTheMeasureField() {
        SampleStore.reset();
        // Model 1 is saved with type "2" and model 2 with type "1"; each has only a non-metric
        // Entity dimension.
        for (Object[] model : new Object[][]{{1L, "2"}, {2L, "1"}}) {
            DynamicObject bizModel = new DynamicObject("epic_bizmodel");
            bizModel.set("id", model[0]);
            bizModel.set("type", model[1]);
            DynamicObject dim = bizModel.getDynamicObjectCollection("dims").addNew();
            dim.set("dimnumber", "Entity");
            dim.set("dimension", 11003L);
            dim.set("ismetric", false);
            SaveServiceHelper.save(new DynamicObject[]{bizModel});
        }
        // Type "2" gets DimConstant.MEASURE_KEY appended after Entity as a NUMBER metric; type "1"
        // gets nothing added.
        List<EpicBizModelFieldBean> multi = EpicBizModelServiceHelper.get().getBizModelFieldList(1L);
        assertEquals("Entity," + DimConstant.MEASURE_KEY, numbers(multi));
        assertTrue(multi.get(1).isMetric());
        assertEquals(BizModelErDataTypeEnum.NUMBER, multi.get(1).getDataType());
        // No views were saved for Entity, so its view list is empty rather than null.
        assertTrue(multi.get(0).getViews().isEmpty());
        assertEquals("Entity", numbers(EpicBizModelServiceHelper.get().getBizModelFieldList(2L)));
    }
}

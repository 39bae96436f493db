/*
 * Runs indicator queries over the SampleIndicators fixture and compares each result row as text.
 * It covers base and formula indicators, year-over-year and quarter-over-quarter values, filters
 * on dimensions and on measures, ordering with topN, count aggregation, the two period forms, and
 * the message for each rejected request. Each test saves the fixture first. rows() turns member
 * cells into their numbers, so the expected rows are plain strings.
 */
package kd.epm.epic.business.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicSimpleMember;
import kd.epm.epic.business.indicator.api.QueryResult;

class IndicatorQueryServiceHelperTest {

    /**
     * selects is copied into a resizable ArrayList, while the other lists are fixed-size. A null
     * valueTypes leaves only the EPM_ORIGINAL column, as the first test shows.
     */
    private static QueryDataParam param(String number, String selects, String inPeriods, String valueTypes) {
        QueryDataParam p = new QueryDataParam();
        p.setNumber(number);
        p.setSelects(new ArrayList<>(Arrays.asList(selects.split(","))));
        p.setInPeriods(Arrays.asList(inPeriods.split(",")));
        p.setValueTypes(valueTypes == null ? null : Arrays.asList(valueTypes.split(",")));
        return p;
    }

    /** Each row as text: member numbers and values joined by spaces. */
    private static List<String> rows(QueryResult result) {
        // Member cells print as their number and every other cell through String.valueOf, so a
        // missing value prints as "null".
        return result.getValues().stream().map(row -> Arrays.stream(row)
                .map(v -> v instanceof EpicSimpleMember ? ((EpicSimpleMember) v).getNumber() : String.valueOf(v))
                .collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    private static QueryResult query(QueryDataParam p) {
        return IndicatorQueryServiceHelper.get().query(p);
    }

    @Test
    void queriesBaseFormulaAndComparisonValues() {
        SampleIndicators.save();
        // REV already filters Account A001. The Entity = E02 filter then narrows the result to one
        // row.
        QueryDataParam p = param("REV", "Entity", "2025.03", null);
        p.setFilters(Collections.singletonList(new IndicatorFilter("Entity", "=", "E02")));
        QueryResult rev = query(p);
        assertEquals(Arrays.asList("Entity", "EPM_ORIGINAL"), rev.getFields());
        assertEquals(Collections.singletonList("E02 150.00"), rows(rev));
        assertEquals("华东公司", ((EpicSimpleMember) rev.getValues().get(0)[0]).getName());
        assertEquals("ORIGINAL", rev.getShowUnit());

        // GP is REV - COST per entity. With REV at 150.00 for E02, the 70.00 shown means COST
        // contributed 80.00.
        assertEquals(Arrays.asList("E01 53.00", "E02 70.00"), rows(query(param("GP", "Entity", "2025.03", null))));

        // EPIC_QUERY_YEAR and EPIC_QUERY_PERIOD split the period into a year column (2025) and a
        // period column (03) ahead of the entity.
        QueryResult yoy = query(param("REV", "EPIC_QUERY_YEAR,EPIC_QUERY_PERIOD,Entity", "2025.03",
                "EPM_ORIGINAL,EPM_YOY_VALUE,EPM_QOQ_VALUE"));
        assertEquals(Arrays.asList("EPIC_QUERY_YEAR", "EPIC_QUERY_PERIOD", "Entity", "EPM_ORIGINAL", "EPM_YOY_VALUE", "EPM_QOQ_VALUE"), yoy.getFields());
        assertEquals(Arrays.asList("2025 03 E01 125.00 120.00 115.00", "2025 03 E02 150.00 60.00 80.00"), rows(yoy));

        // Period "2025" covers every period of the year. The order by leaves asc unset and gives
        // the largest first, topN 2 keeps two rows, and Period prints as its member number M03.
        QueryDataParam top = param("REV", "Entity,Period", "2025", null);
        IndicatorOrderBy desc = new IndicatorOrderBy();
        desc.setField("EPM_ORIGINAL");
        top.setOrderBys(Collections.singletonList(desc));
        top.setTopN(2);
        assertEquals(Arrays.asList("E02 M03 150.00", "E01 M03 125.00"), rows(query(top)));

        KDBizException e = assertThrows(KDBizException.class, () -> query(param("NOPE", "Entity", "2025.03", null)));
        assertEquals("指标不存在。", e.getMessage());
    }

    @Test
    void measureFiltersOrderingAggregationAndPeriodForms() {
        SampleIndicators.save();
        // Two periods are asked for, ordered ascending by QoQ value and cut to three rows.
        QueryDataParam qoq = param("GP", "EPIC_QUERY_YEAR,EPIC_QUERY_PERIOD,Entity", "2025.01,2025.03", "EPM_ORIGINAL,EPM_QOQ_VALUE");
        IndicatorOrderBy asc = new IndicatorOrderBy();
        asc.setField("EPM_QOQ_VALUE");
        asc.setAsc(true);
        qoq.setOrderBys(Collections.singletonList(asc));
        qoq.setTopN(3);
        // 2025.01 has no previous period in the sample members, so its QoQ value is null and sorts last.
        assertEquals(Arrays.asList("2025 03 E02 70.00 35.00", "2025 03 E01 53.00 49.00", "2025 01 E01 43.00 null"), rows(query(qoq)));

        QueryDataParam yoy = param("REV", "EPIC_QUERY_YEAR,EPIC_QUERY_PERIOD,Entity", "2025.03", "EPM_ORIGINAL,EPM_YOY_VALUE");
        // The measure filter applies to the computed YoY value. E02's 60.00 fails "> 100" and
        // E01's 120.00 passes.
        yoy.setFilters(Collections.singletonList(new IndicatorFilter("EPM_YOY_VALUE", ">", 100)));
        assertEquals(Collections.singletonList("2025 03 E01 125.00 120.00"), rows(query(yoy)));
        QueryDataParam plain = param("REV", "Entity", "2025.03", null);
        // ">= 130" keeps E02 at 150.00 and drops E01 at 125.00.
        plain.setFilters(Collections.singletonList(new IndicatorFilter("EPM_ORIGINAL", ">=", 130)));
        assertEquals(Collections.singletonList("E02 150.00"), rows(query(plain)));

        // Stored aggregation code "2" counts the facts; ".03" is period 03 of every year.
        DynamicObject count = SampleIndicators.base("CNT", "Year", "Period", "Entity");
        count.set("aggtype", "2");
        SaveServiceHelper.save(new DynamicObject[]{count});
        assertEquals(Arrays.asList("E01 4.00", "E02 4.00"), rows(query(param("CNT", "Entity", ".03", null))));
    }

    @Test
    void fieldsLineUpWithTheRowColumns() {
        SampleIndicators.save();
        // NOYEAR has no Year dimension, so the EPIC_QUERY_YEAR select is dropped from both the
        // fields and the rows, and Entity stays the first column.
        SaveServiceHelper.save(new DynamicObject[]{SampleIndicators.base("NOYEAR", "Period", "Entity")});
        QueryResult noYear = query(param("NOYEAR", "EPIC_QUERY_YEAR,Entity", ".03", null));
        assertEquals(Arrays.asList("Entity", "EPM_ORIGINAL"), noYear.getFields());
        assertEquals("E01", ((EpicSimpleMember) noYear.getValues().get(0)[0]).getNumber());

        // Without the year and period selects the YoY column is not returned. The fields and the
        // row values both stop at EPM_ORIGINAL and stay aligned.
        QueryDataParam ordered = param("REV", "Entity", "2025.03", "EPM_ORIGINAL,EPM_YOY_VALUE");
        IndicatorOrderBy desc = new IndicatorOrderBy();
        desc.setField("EPM_ORIGINAL");
        ordered.setOrderBys(Collections.singletonList(desc));
        QueryResult result = query(ordered);
        assertEquals(Arrays.asList("Entity", "EPM_ORIGINAL"), result.getFields());
        assertEquals(Arrays.asList("E02 150.00", "E01 125.00"), rows(result));
    }

    @Test
    void rejectsBadRequests() {
        SampleIndicators.save();
        QueryDataParam badType = param("REV", "Entity", "2025.03", "EPM_X");
        QueryDataParam notADim = param("REV", "Entity", "2025.03", null);
        notADim.setFilters(Collections.singletonList(new IndicatorFilter("Account", "=", "A001")));
        QueryDataParam like = param("REV", "Entity", "2025.03", null);
        like.setFilters(Collections.singletonList(new IndicatorFilter("Entity", "like", "E%")));
        QueryDataParam badOrder = param("REV", "Entity", "2025.03", null);
        IndicatorOrderBy year = new IndicatorOrderBy();
        year.setField("Year");
        badOrder.setOrderBys(Collections.singletonList(year));
        // Each message pairs by index with the request below. The fifth request selects Account,
        // which REV does not have as a dimension.
        String[] messages = {"无效的值类型：EPM_X", "过滤字段“Account”不是该指标的分析维度。", "过滤条件QCP只能是in或=。",
                "排序字段“Year”不在查询字段列表中。", "指标分析维度不包含“Account”。"};
        QueryDataParam[] params = {badType, notADim, like, badOrder, param("REV", "Account", "2025.03", null)};
        for (int i = 0; i < params.length; i++) {
            // The loop value is copied into a local so the lambda can capture it.
            QueryDataParam p = params[i];
            assertEquals(messages[i], assertThrows(KDBizException.class, () -> query(p)).getMessage());
        }
    }
}

// Stand-in for the base module's business-model data service: the raw fact rows of a biz model
// from stubs/data/facts-<bizModelId>.json, filtered by the request's filters on field numbers.
package kd.epm.epbs.business.mservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import stubs.remote.SampleData;

public class BizModelQueryServiceHelper {

    /** One row per fact, columns named by the select aliases (after an "id" column unless ignored). */
    public static BizDataModelResponse queryStream(BizDataModelRequest request) {
        JSONObject facts = SampleData.read("facts-" + request.getBizModelId() + ".json");
        if (facts == null) {
            return BizDataModelResponse.fail("No data for business model " + request.getBizModelId() + ".");
        }
        List<String> columns = facts.getJSONArray("fields").toJavaList(String.class);
        int offset = request.isIgnoreId() ? 0 : 1;
        List<BizDataModelRequest.SelectField> selects = request.getSelects();
        Field[] fields = new Field[offset + selects.size()];
        if (offset == 1) {
            fields[0] = new Field("id", null, false);
        }
        for (int i = 0; i < selects.size(); i++) {
            if (!columns.contains(selects.get(i).getField())) {
                return BizDataModelResponse.fail("Business model " + request.getBizModelId() + " has no field " + selects.get(i).getField() + ".");
            }
            fields[offset + i] = new Field(selects.get(i).getAlias(), null, true);
        }
        List<Object[]> rows = new ArrayList<>();
        JSONArray data = facts.getJSONArray("rows");
        for (int r = 0; r < data.size(); r++) {
            JSONArray fact = data.getJSONArray(r);
            Map<String, Object> values = new HashMap<>();
            for (int c = 0; c < columns.size(); c++) {
                Object value = fact.get(c);
                values.put(columns.get(c), value instanceof Number ? new BigDecimal(value.toString()) : value);
            }
            if (!matches(values, request.getFilters())) {
                continue;
            }
            Object[] row = new Object[fields.length];
            if (offset == 1) {
                row[0] = (long) r + 1;
            }
            for (int i = 0; i < selects.size(); i++) {
                row[offset + i] = values.get(selects.get(i).getField());
            }
            rows.add(row);
        }
        return BizDataModelResponse.ok(new BizResultDataSet(new RowMeta(fields), rows));
    }

    private static boolean matches(Map<String, Object> values, List<QFilter> filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(values::get)) {
                    return false;
                }
            }
        }
        return true;
    }
}

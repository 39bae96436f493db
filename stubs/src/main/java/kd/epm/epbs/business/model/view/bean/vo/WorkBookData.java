// Stand-in for the base module's parsed import sheet: one map per data row (field key to cell text), blank rows kept as empty maps.
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.List;
import java.util.Map;

public class WorkBookData {

    private final List<Map<String, Object>> fieldDataList;

    public WorkBookData(List<Map<String, Object>> fieldDataList) {
        this.fieldDataList = fieldDataList;
    }

    public List<Map<String, Object>> getFieldDataList() {
        return fieldDataList;
    }
}

// Stand-in for the base module's business-model data request: the biz model, the fields to read
// (with their aliases) and the filters on field numbers.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BizDataModelRequest implements Serializable {

    private final long bizModelId;
    private List<SelectField> selects;
    private List<QFilter> filters;
    private boolean ignoreId;

    /** The model id is not needed here: the biz model id alone names the data. */
    public BizDataModelRequest(long modelId, long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public boolean isIgnoreId() {
        return ignoreId;
    }

    public void setIgnoreId(boolean ignoreId) {
        this.ignoreId = ignoreId;
    }

    /** A field of the biz model read under an alias. */
    public static class SelectField implements Serializable {

        private final String field;
        private final String alias;

        public SelectField(String field, String alias) {
            this.field = field;
            this.alias = alias;
        }

        /** The third argument (the callers pass "") is not used here. */
        public SelectField(String field, String alias, String expression) {
            this(field, alias);
        }

        public String getField() {
            return field;
        }

        public String getAlias() {
            return alias;
        }
    }
}

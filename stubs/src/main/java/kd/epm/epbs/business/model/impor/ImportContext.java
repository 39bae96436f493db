// Stand-in for the base module's Excel import context: the template (name, columns) and the sheet layout.
package kd.epm.epbs.business.model.impor;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public abstract class ImportContext<T> {

    private MemberOperEnum operationType = MemberOperEnum.ADD_AND_UPDATE;

    public abstract String getTemplateName();

    /** Column index (decimal text) to column, in sheet order. */
    protected abstract Map<String, Header> getDefaultHeaderData();

    /** The last header row (the field keys); data rows follow it. */
    public int getHeaderRowIndex() {
        return FileImportUtils.KEY_ROW;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }

    public ImportEntity getTemplateData(boolean isImport) {
        return createTemplateData(isImport);
    }

    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity entity = new ImportEntity(getTemplateName());
        entity.getSheetHeaderMap().putAll(getDefaultHeaderData());
        return entity;
    }

    /** Field key to column index. */
    protected Map<String, Integer> getHeaderMap(ImportEntity entity) {
        Map<String, Integer> map = new HashMap<>();
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            map.put(e.getValue().getColumnNum(), Integer.parseInt(e.getKey()));
        }
        return map;
    }
}

// Stand-in for the base module's import template data: name, sheet note, columns by index and dropdown options.
package kd.epm.epbs.common.fileImport.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntity {

    private final String templateName;
    private final Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();
    private final Map<Integer, String[]> comboBoxList = new LinkedHashMap<>();
    private String sheetNotes;

    public ImportEntity(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    /** Column index (decimal text) to column. */
    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    /** Column index to dropdown options; callers add to this map. */
    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }
}

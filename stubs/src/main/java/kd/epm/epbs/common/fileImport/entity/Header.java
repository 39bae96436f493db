// Stand-in for the base module's import template column: the field key, its title and its note.
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String columnNum;
    private final String title;
    private final String comment;

    public Header(String columnNum, String title, String comment) {
        this.columnNum = columnNum;
        this.title = title;
        this.comment = comment;
    }

    /** The field key of the column. */
    public String getColumnNum() {
        return columnNum;
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }
}

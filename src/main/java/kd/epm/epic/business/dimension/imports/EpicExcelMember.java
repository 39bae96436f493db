/*
 * Holds one dimension member row from an import sheet: code, parent code, view code, locale-aware
 * texts, sheet row, sequence and leaf flag. The static factory of builds an instance from a row
 * map keyed by field name, wrapping plain strings in LocaleString and keeping ILocaleString values
 * as they are. It leaves row index, sequence and leaf flag at their defaults, so callers that need
 * them must set them afterwards.
 */
package kd.epm.epic.business.dimension.imports;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 成员excel
 */
public class EpicExcelMember extends EpicImportMember {

    /**
     * 编码
     */
    private String number;
    private ILocaleString name;
    // 上级
    private String parentNumber;
    /**
     * Starts at 0 until a caller records the sheet row, because of never sets it.
     */
    private int rowIndex = 0;
    private ILocaleString description;

    /**
     * Filled from the "simplename" key, which is the same key as the template column for the
     * alias.
     */
    private ILocaleString simpleName;
    private ILocaleString semantic;
    private int seq;
    // 是否是叶子节点
    private boolean isLeaf = true;
    /**
     * Read from the "viewNumber" key, which is not one of the template columns, so the caller must
     * supply it in the row map.
     */
    private String viewNumber;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public ILocaleString getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(ILocaleString simpleName) {
        this.simpleName = simpleName;
    }

    public ILocaleString getSemantic() {
        return semantic;
    }

    public void setSemantic(ILocaleString semantic) {
        this.semantic = semantic;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    /**
     * Expects each value under its key to be either an ILocaleString or a String. Any other type,
     * or a missing key, leaves that text field null rather than failing.
     */
    public static EpicExcelMember of(Map<String, Object> data) {
        EpicExcelMember member = new EpicExcelMember();
        // The cast throws ClassCastException if the number cell holds something other than a
        // String, such as a Double read from a numeric cell.
        member.setNumber((String)data.get("number"));
        Object name = data.get("name");
        if (name instanceof ILocaleString) {
            member.setName((ILocaleString) name);
        } else if (name instanceof String) {
            // A plain String such as "Sales" becomes a LocaleString built from that one value.
            member.setName(new LocaleString((String) name));
        }
        Object simpleName = data.get("simplename");
        if (simpleName instanceof ILocaleString) {
            member.setSimpleName((ILocaleString) simpleName);
        } else if (simpleName instanceof String) {
            member.setSimpleName(new LocaleString((String) simpleName));
        }
        Object description = data.get("description");
        if (description instanceof ILocaleString) {
            member.setDescription((ILocaleString) description);
        } else if (description instanceof String) {
            member.setDescription(new LocaleString((String) description));
        }
        Object semantic = data.get("semantic");
        if (semantic instanceof ILocaleString) {
            member.setSemantic((ILocaleString) semantic);
        } else if (semantic instanceof String) {
            member.setSemantic(new LocaleString((String) semantic));
        }
        // Uses the key "parent.number" to match the parent column key in the import template. A
        // null parent means a root member, as the template note says.
        member.setParentNumber((String)data.get("parent.number"));
        member.setViewNumber((String)data.get("viewNumber"));
        return member;
    }
}

// Stand-in for the base module's member aggregation operators (the codes stored in aggoprt).
package kd.epm.epbs.common.enums.model;

import kd.bos.dataentity.resource.ResManager;

public enum AggoprtEnum {

    ADD("1", "+"),
    SUBTRACT("2", "-"),
    IGNORE("3", "~");

    private final String value;
    private final Name name;

    AggoprtEnum(String value, String text) {
        this.value = value;
        this.name = new Name(text);
    }

    public Name getName() {
        return name;
    }

    /** The operator with the given code, or null. */
    public static AggoprtEnum getAggport(String value) {
        for (AggoprtEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** A display text resolved through the resource manager. */
    public static final class Name {

        private final String text;

        Name(String text) {
            this.text = text;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, "AggoprtEnum_" + text, "epm-epbs-common");
        }
    }
}

// Stand-in for the base module's search index field definition (name and mapping type).
package kd.epm.epbs.business.es;

import java.io.Serializable;

public class EsIndexField implements Serializable {

    private final String name;
    private final String type;

    public EsIndexField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}

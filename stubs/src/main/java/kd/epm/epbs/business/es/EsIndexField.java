// Stand-in for the base module's search index field definition (its name).
package kd.epm.epbs.business.es;

import java.io.Serializable;

public class EsIndexField implements Serializable {

    private final String name;

    public EsIndexField(String name, String type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

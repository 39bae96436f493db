/*
 * Supplies the base licence control with a read-only, empty map from licence objects to form ids.
 */
package kd.epm.epic.business.licence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.licence.LicenceControl;

/**
 * @Description 许可控制
 */
public class EpicLicenceControl extends LicenceControl {
    /**
     * The anonymous subclass has an empty body, so the map holds no entries.
     */
    private static final Map<String, Set<String>> objToFormIds = new HashMap<String,Set<String>>() {
    };

    @Override
    protected final Map<String, Set<String>> getFormLicence() {
        // Callers receive an unmodifiable view and cannot add entries through it.
        return Collections.unmodifiableMap(objToFormIds);
    }
}

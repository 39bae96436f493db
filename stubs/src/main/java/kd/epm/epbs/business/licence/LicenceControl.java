// Stand-in for the base module's licence control (kd.epm.epbs.business.licence.LicenceControl); there is no licence server here, so it offers no check that could pass.
package kd.epm.epbs.business.licence;

import java.util.Map;
import java.util.Set;

public abstract class LicenceControl {

    /** Licence object number -> ids of the forms it binds, as the host reads them. */
    protected abstract Map<String, Set<String>> getFormLicence();
}

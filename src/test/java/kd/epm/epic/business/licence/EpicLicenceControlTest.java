package kd.epm.epic.business.licence;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EpicLicenceControlTest {

    @Test
    void noFormIsBoundToALicenceObject() {
        Map<String, Set<String>> forms = new EpicLicenceControl().getFormLicence();
        assertTrue(forms.isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> forms.put("epic", Collections.singleton("epic_chat")));
    }
}

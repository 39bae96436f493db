// Stand-in for the base module's bean contract: the multi-language name.
package kd.epm.epbs.common.bean;

import kd.bos.dataentity.entity.ILocaleString;

public interface IBean {

    ILocaleString getName();

    /** The name in the current language, or null without a name. */
    default String getNameString() {
        return getName() == null ? null : getName().toString();
    }
}

// Stand-in for the base module's plain bean: id, number and multi-language name.
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.bean.IBean;

public class BaseBean implements IBean, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }
}

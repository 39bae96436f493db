// Stand-in for the base module's import operation types: add only, or add and update.
package kd.epm.epbs.business.model.view.context;

public enum MemberOperEnum {
    ADD,
    ADD_AND_UPDATE
}

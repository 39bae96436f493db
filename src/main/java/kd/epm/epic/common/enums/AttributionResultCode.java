/*
 * Two constant outcome codes for an attribution run, SUCCESS and NO_CHANGE, with no fields.
 */
package kd.epm.epic.common.enums;

public enum AttributionResultCode {
    SUCCESS,
    NO_CHANGE
}

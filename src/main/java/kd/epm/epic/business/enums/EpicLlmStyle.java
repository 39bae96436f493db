/*
 * Lists the model styles creativity, balance, precision and custom, each bound to a lowercase
 * string value.
 */
package kd.epm.epic.business.enums;

public enum EpicLlmStyle {

	CREATIVITY("creativity"),//创造型
	BALANCE("balance"),//平衡型
	PRECISION("precision"),//精确型
	CUSTOM("custom");//自定义

	private String value;

	EpicLlmStyle(String value){
		this.value=value;
	}

	EpicLlmStyle(){}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The match ignores case, so "BALANCE" returns BALANCE. Null or unknown input finds no match
	 * and returns null.
	 */
	public static EpicLlmStyle parse(String value){
		for (EpicLlmStyle s: values()) {
			if(s.value.equalsIgnoreCase(value)){
				return s;
			}
		}
		return null;
	}
}

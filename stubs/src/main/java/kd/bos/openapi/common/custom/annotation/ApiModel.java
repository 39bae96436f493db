// Stand-in for the host platform's open-API model annotation (kd.bos.openapi.common.custom.annotation.ApiModel).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiModel {
}

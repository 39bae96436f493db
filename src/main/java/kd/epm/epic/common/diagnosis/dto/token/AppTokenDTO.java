/*
 * The snake_case field and accessors mirror the app_token key, so the bean property name and the
 * JSON key coincide.
 */
package kd.epm.epic.common.diagnosis.dto.token;

/** The app token of the host web API ({"app_token": ..}). */
public class AppTokenDTO {

    private String app_token;

    public String getApp_token() {
        return app_token;
    }

    public void setApp_token(String app_token) {
        this.app_token = app_token;
    }
}

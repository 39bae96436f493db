/*
 * The field and accessor names keep the snake_case key access_token, so a bean-based JSON mapper
 * sees a property of that exact name.
 */
package kd.epm.epic.common.diagnosis.dto.token;

/** A user's access token from the host web API ({"access_token": ..}). */
public class AccessTokenDTO {

    private String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
}

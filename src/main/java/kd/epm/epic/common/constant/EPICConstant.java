/*
 * Shares the database route named epic as one constant; the class cannot be instantiated.
 */
package kd.epm.epic.common.constant;

import kd.bos.db.DBRoute;

public class EPICConstant {

    public static final DBRoute ROUTE = DBRoute.of("epic");

    private EPICConstant() {
    }
}

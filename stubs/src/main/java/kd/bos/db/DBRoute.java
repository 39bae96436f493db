// Stand-in for the host platform's database route (names the database a statement runs on; the store has one).
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        // Ignores routeKey; the platform routes to that key's database.
        return new DBRoute();
    }
}

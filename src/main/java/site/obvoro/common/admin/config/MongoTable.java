package site.obvoro.common.admin.config;

/**
 * Names of the program's MongoDB collections.
 */
public class MongoTable {

    /** Pictures uploaded from the pages and not yet saved into the attachment table, one document each. */
    public static String ObjectEnclosure() {
        return "object_enclosure";
    }
}

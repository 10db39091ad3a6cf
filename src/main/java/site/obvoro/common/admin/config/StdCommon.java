package site.obvoro.common.admin.config;

/**
 * Corps of the platform that the program names.
 */
public class StdCommon {

    /** The platform's own corp (呈链), whose certification counts as the platform's. */
    public static final String PLATFORM_240440 = "240440";
}

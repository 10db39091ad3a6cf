package site.obvoro.common.admin.services.cache;

/**
 * The kinds of values kept in a MemoryBuffer.
 */
public enum BufferType {
    /** Values a page keeps for a user between requests. */
    getUserForm,
    /** The cached name of a department. */
    getDeptName;
}

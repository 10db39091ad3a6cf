package site.obvoro.common.crm.entity;

/**
 * A customer granted to a salesman; the status is kept by ordinal.
 */
public class Cussales {

    public enum CusSalesStatus {
        未授权, 已授权
    }
}

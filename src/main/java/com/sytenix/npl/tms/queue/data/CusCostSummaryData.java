package com.sytenix.npl.tms.queue.data;

import site.obvoro.common.admin.other.TBType;

/**
 * A message of CusCostSummaryQueue: a line of a document that was approved (status 1) or reversed.
 */
public class CusCostSummaryData {
    // 单别
    private TBType tb;
    // 单号
    private String tbNo;
    // 单序
    private int it;
    // 年月 (yyyyMM)
    private String ym;
    // 金额
    private double costAmount;
    // 状态：1 审核，其它 撤审
    private int status;

    public TBType getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getIt() {
        return it;
    }

    public String getYm() {
        return ym;
    }

    public double getCostAmount() {
        return costAmount;
    }

    public int getStatus() {
        return status;
    }
}

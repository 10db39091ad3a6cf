package com.sytenix.npl.entity;

/**
 * Whether the text of a driver's pictures was read (scan_type_, kept by ordinal).
 */
public enum OcrTypeEnum {
    未识别, 成功, 失败
}

package com.sytenix.npl.entity;

/**
 * Whether a binding (captain and driver, car and driver, tractor and trailer) holds; kept by ordinal.
 */
public enum BindingStatus {
    未绑定, 已绑定
}

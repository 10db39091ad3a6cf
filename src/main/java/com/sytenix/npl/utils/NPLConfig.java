/*
 * Declares an empty class with no fields or methods.
 */
package com.sytenix.npl.utils;

public class NPLConfig {
}

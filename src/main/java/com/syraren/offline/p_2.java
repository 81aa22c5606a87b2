/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.syraren.offline;

public abstract class p_2 {
}

/*
 * Provides null-safe equality, where two nulls are equal and null never equals a non-null value.
 */
package com.velsafen.ro9ya_char3iya;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

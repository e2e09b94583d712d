/* Stand-in for the IntelliJ Platform: a computation returning a value. */
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
    T compute();
}

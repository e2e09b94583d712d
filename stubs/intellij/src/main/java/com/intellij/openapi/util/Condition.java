/* Stand-in for the IntelliJ Platform: a predicate, e.g. the expiry test of invokeLater. */
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
    boolean value(T t);
}

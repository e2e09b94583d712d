/* Stand-in for the IntelliJ Platform: the kinds of Java source roots of a module. */
package org.jetbrains.jps.model.java;

public final class JavaSourceRootType {
    public static final JavaSourceRootType SOURCE = new JavaSourceRootType();
    public static final JavaSourceRootType TEST_SOURCE = new JavaSourceRootType();

    private JavaSourceRootType() {}
}

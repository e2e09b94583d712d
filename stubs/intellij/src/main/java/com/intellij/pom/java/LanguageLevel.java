/* Stand-in for the IntelliJ Platform: Java language levels, by feature release. */
package com.intellij.pom.java;

import org.jetbrains.annotations.NotNull;

public enum LanguageLevel {
    JDK_1_3(3), JDK_1_4(4), JDK_1_5(5), JDK_1_6(6), JDK_1_7(7), JDK_1_8(8), JDK_1_9(9),
    JDK_10(10), JDK_11(11), JDK_12(12), JDK_13(13), JDK_14(14), JDK_15(15), JDK_16(16), JDK_17(17),
    JDK_18(18), JDK_19(19), JDK_20(20), JDK_21(21), JDK_22(22), JDK_23(23), JDK_24(24), JDK_25(25);

    private final int feature;

    LanguageLevel(int feature) {
        this.feature = feature;
    }

    /** The Java feature release: 8 for JDK_1_8, 17 for JDK_17. */
    public int feature() {
        return feature;
    }

    public boolean isAtLeast(@NotNull LanguageLevel level) {
        return compareTo(level) >= 0;
    }
}

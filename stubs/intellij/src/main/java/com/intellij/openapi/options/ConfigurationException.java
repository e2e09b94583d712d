/* Stand-in for the IntelliJ Platform: a settings page refusing to apply its values. */
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
}

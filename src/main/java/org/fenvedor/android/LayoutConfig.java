/*
 * Declares one public static, non-final int field set at class load.
 */
package org.fenvedor.android;

public abstract class LayoutConfig {
    public static int configurationId = 2130968578;
}

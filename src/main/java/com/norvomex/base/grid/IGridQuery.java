/*
 * Typed config lookups by parameter name; each overload's default fixes its return type.
 */
package com.norvomex.base.grid;

public interface IGridQuery{
    String getGridConfig(String param, String def);
    int getGridConfig(String param, int def);
    double getGridConfig(String param, double def);
    long getGridConfig(String param, long def);
    boolean getGridConfig(String param, boolean def);
}

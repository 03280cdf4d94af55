/*
 * Holds one rule clause split into its property name, operation and value, fixed at construction
 * and read back through getters.
 */
package com.norvomex.track.reframe;

/**
 * One "[property]operation value" clause of a rule, as PROPERTY_PATTERN splits it.
 */
public class PropertyCondition {
    private final String property;
    private final String operation;
    private final String value;

    /**
     * Nothing is checked here, so null or empty parts are kept as given.
     */
    public PropertyCondition(String property, String operation, String value) {
        this.property = property;
        this.operation = operation;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getOperation() {
        return operation;
    }

    public Object getValue() {
        return value;
    }
}

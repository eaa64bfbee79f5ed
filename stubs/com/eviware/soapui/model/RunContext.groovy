/*
 * SoapUI stand-in: the entries of a test or mock run context. Property access (context.name),
 * getProperty, setProperty and getProperties all read and write the same entries; an unset entry
 * is null.
 */
package com.eviware.soapui.model

abstract class RunContext {
    private final Map<String, Object> entries = [:]

    Object getProperty(String name) {
        entries[name]
    }

    void setProperty(String name, Object value) {
        entries[name] = value
    }

    Map<String, Object> getProperties() {
        entries
    }
}

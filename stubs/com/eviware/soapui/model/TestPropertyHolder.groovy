/*
 * SoapUI stand-in: the named properties of a project or test case.
 */
package com.eviware.soapui.model

import com.eviware.soapui.model.testsuite.TestProperty

abstract class TestPropertyHolder {
    Map<String, TestProperty> properties = [:]

    String getPropertyValue(String name) {
        properties[name]?.value
    }

    void setPropertyValue(String name, String value) {
        properties[name] = new TestProperty(value: value)
    }
}

/*
 * SoapUI stand-in: one property of a project or test case.
 */
package com.eviware.soapui.model.testsuite

class TestProperty {
    String value
}

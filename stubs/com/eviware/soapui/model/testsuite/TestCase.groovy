/*
 * SoapUI stand-in: a test case, with its label, properties and test suite.
 */
package com.eviware.soapui.model.testsuite

import com.eviware.soapui.model.TestPropertyHolder
import com.eviware.soapui.model.project.Project

class TestCase extends TestPropertyHolder {
    String label
    TestSuite testSuite

    Project getProject() {
        testSuite.project
    }
}

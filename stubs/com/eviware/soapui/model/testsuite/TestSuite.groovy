/*
 * SoapUI stand-in: a test suite of a project.
 */
package com.eviware.soapui.model.testsuite

import com.eviware.soapui.model.project.Project

class TestSuite {
    String label
    Project project
}

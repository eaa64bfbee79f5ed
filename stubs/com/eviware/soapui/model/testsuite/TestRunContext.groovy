/*
 * SoapUI stand-in: the context of a running test case.
 */
package com.eviware.soapui.model.testsuite

import com.eviware.soapui.model.RunContext

class TestRunContext extends RunContext {
    private final TestCase testCase
    private final TestRunner testRunner = new TestRunner()

    TestRunContext(TestCase testCase) {
        this.testCase = testCase
    }

    TestCase getTestCase() {
        testCase
    }

    TestRunner getTestRunner() {
        testRunner
    }
}

/*
 * SoapUI stand-in: the context of a running mock service.
 */
package com.eviware.soapui.model.mock

import com.eviware.soapui.model.RunContext

class MockRunContext extends RunContext {
    private final MockService mockService

    MockRunContext(MockService mockService) {
        this.mockService = mockService
    }

    MockService getMockService() {
        mockService
    }
}

/*
 * SoapUI stand-in: the operation of a mock service that answers a request.
 */
package com.eviware.soapui.model.mock

class MockOperation {
    MockService mockService
}

/*
 * SoapUI stand-in: a mock service of a project and the interfaces that it mocks.
 */
package com.eviware.soapui.model.mock

import com.eviware.soapui.impl.wsdl.WsdlInterface
import com.eviware.soapui.model.project.Project

class MockService {
    Project project
    List<WsdlInterface> mockedInterfaces = []
}

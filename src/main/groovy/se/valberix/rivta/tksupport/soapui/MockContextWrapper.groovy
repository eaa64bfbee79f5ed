/*
 * Adapts a SoapUI mock run context and one mock result to the ContextWrapper interface, in the
 * manner of TestContextWrapper. Message getters delegate to the mock request and result, and
 * label and property getters walk from the mock operation to its service's project. A mock run
 * has no test case or suite, so their labels are null and their properties empty.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.model.mock.MockResult
import com.eviware.soapui.model.mock.MockRunContext
import com.eviware.soapui.model.project.Project
import com.eviware.soapui.support.GroovyUtils
import com.eviware.soapui.support.types.StringToStringsMap

class MockContextWrapper implements ContextWrapper {

    MockRunContext context
    MockResult mockResult
    private def log

    MockContextWrapper(MockRunContext context, MockResult mockResult, def log) {
        this.context = context
        this.mockResult = mockResult
        this.log = log
    }

    Long getExchangeTimestamp() {
        mockResult.getTimestamp()
    }

    Long getTimeTaken() {
        mockResult.getTimeTaken()
    }

    // A mock answers requests and calls no endpoint
    String getEndpoint() {
        null
    }

    String getProjectPath() {
        new GroovyUtils(context).getProjectPath() ?: '.'
    }

    String getContentType() {
        getResponseHeaders()?.get('Content-Type')?.get(0)?.toLowerCase()
    }

    String getRequest() {
        mockResult.getMockRequest().getRequestContent()
    }

    String getMessage() {
        mockResult.getResponseContent()
    }

    byte[] getRawRequestData() {
        mockResult.getMockRequest().getRawRequestData()
    }

    byte[] getRawResponseData() {
        mockResult.getRawResponseData()
    }

    StringToStringsMap getRequestHeaders() {
        mockResult.getMockRequest().getRequestHeaders()
    }

    StringToStringsMap getResponseHeaders() {
        mockResult.getResponseHeaders()
    }

    String getTestCaseLabel() {
        null
    }

    String getSuitLabel() {
        null
    }

    String getProjectLabel() {
        getProject().getName()
    }

    String getProperty(String property) {
        context.getProperty(property)
    }

    // Looks the property up in the run context, then the project
    String getPropertyRecursive(String property) {
        def ret = getProperty(property)
        if (ret == null) ret = getProject().getPropertyValue(property)
        if (ret == null) log.warn("could not retrieve property: ${property}")
        return ret
    }

    Map<String, String> getTestCaseProperties() {
        [:]
    }

    Map<String, String> getProjectProperties() {
        getProject().getProperties().collectEntries { key, prop -> [key, prop.getValue()] }
    }

    Map<String, String> getProperties() {
        context.getProperties().collectEntries { key, prop -> [key, prop.toString()] }
    }

    Boolean logTestData() {
        context.logTestData?.toLowerCase() == 'true'
    }

    String logTestDataPath() {
        context.logTestDataPath
    }

    String logTestDataFilesAllowed() {
        context.logTestDataFilesAllowed
    }

    private Project getProject() {
        mockResult.getMockOperation().getMockService().getProject()
    }
}

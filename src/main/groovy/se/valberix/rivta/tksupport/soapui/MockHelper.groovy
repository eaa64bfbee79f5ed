/*
 * Runs checks on a SoapUI mock service's incoming request and reports problems as text: empty XML
 * elements, WSDL schema errors and Schematron rule violations, plus a step that records the
 * request and response. Each check returns a readable message, or null when the schema or
 * Schematron check finds nothing. The request and operation come from the first two constructors,
 * while the context wrapper used for storing comes from the second or third.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.impl.wsdl.panels.mockoperation.WsdlMockRequestMessageExchange
import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlValidator
import com.eviware.soapui.model.mock.MockOperation
import com.eviware.soapui.model.mock.MockRequest
import com.eviware.soapui.model.mock.MockResult
import com.eviware.soapui.model.mock.MockRunContext

import groovy.util.slurpersupport.GPathResult

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

import se.valberix.rivta.tksupport.soapui.validation.SchematronValidatorTK

public class MockHelper {
    private MockRequest mockRequest
    private MockOperation mockOperation
    private ContextWrapper contextWrapper
    private Logger log

    /**
     * The log field is always null at this point, so every instance gets its own logger set to
     * WARN.
     */
    public MockHelper(MockRequest mockRequest, MockOperation mockOperation, ignore=null) {
        if (log == null) {
            log = LogManager.getLogger(this.class)
            log.level = Level.WARN
        }
        this.mockRequest = mockRequest
        this.mockOperation = mockOperation
    }

    /**
     * Takes the request and operation from the mock result and wraps the run context for storing.
     */
    public MockHelper(MockRunContext context, MockResult mockResult, ignore=null) {
        if (log == null) {
            log = LogManager.getLogger(this.class)
            log.level = Level.WARN
        }
        contextWrapper = new MockContextWrapper(context, mockResult, log)

        mockRequest = mockResult.getMockRequest()
        mockOperation = mockResult.getMockOperation()
    }

    /**
     * Sets only the context wrapper, so the validation methods here have no request to check.
     */
    public MockHelper(ContextWrapper contextWrapper, ignore=null) {
        if (log == null) {
            log = LogManager.getLogger(this.class)
            log.level = Level.WARN
        }
        this.contextWrapper = contextWrapper
    }

    public String getEmptyElementsInRequest() {
        def envelope = new XmlSlurper().parseText(mockRequest.requestContent)
        return getEmptyElementsMessage(envelope)
    }

    public String getSchemaErrorsInRequest() {

        assert(this.mockRequest) : "No MockRequest"
        assert(this.mockOperation) : "No MockOperation"

        // Validates against the definition context of the first mocked interface only.
        def wsdlcontext = mockOperation.mockService.getMockedInterfaces()[0].getDefinitionContext()

        def msgExchange = new WsdlMockRequestMessageExchange(mockRequest, mockOperation)
        def schemaValidator = new WsdlValidator(wsdlcontext)
        def schemaErrors = schemaValidator.assertRequest(msgExchange, false)
        // Adding the collected list to a string uses the list's bracketed toString, so two errors
        // give one line like "[ \ne1,  \ne2]".
        return (schemaErrors.length > 0) ? "Schema validation failed: " + schemaErrors.collect { " \n" + it } : null
    }

    public String getSchematronErrorsInRequest(String constraintsFileName) {
        // A relative name is resolved against the folder holding the SoapUI project file.
        def constraintsFile = new File(getProjectPath(),constraintsFileName)
        return getSchematronErrorsInRequest(constraintsFile)
    }

    public String getSchematronErrorsInRequest(File constraintsFile) {

        assert(this.mockRequest) : "No MockRequest"

        def validator = new SchematronValidatorTK()
        def schematronErrors  = validator.validateMessage(mockRequest.requestContent, constraintsFile)

        // Each error shows its text and location; an empty result gives null.
        return (schematronErrors.any()) ? "Schematron validation failed: " + schematronErrors.collect { " \n" + it.text + " at " + it.location } : null
    }

    public void storeRequestResponse() {
        def logger = new RequestResponseLogger(contextWrapper)
        logger.storeMockRequestResponse()
    }

    // Walks the children recursively and reports every element without text, children or attributes
    private String getEmptyElementsMessage(GPathResult node, String path="") {
        // Example: <Envelope><Body><a/></Body></Envelope> gives "/Envelope/Body/a is empty. \n";
        // the root itself is never tested.
        String message = ""
        path+="/" + node.name()

        node.children().each {
            def value = it.toString()
            def children = it.children().size()
            def attributes = it.attributes().size()

            if (!value && !children && !attributes)
                message+=path + "/" + it.name() + " is empty. \n"
            else
                message+=getEmptyElementsMessage(it,path)

        }

        return message
    }

    private String getProjectPath() {
        // Drops the file name after the last separator, for example "/p/x.xml" becomes "/p".
        def projectFilePath = mockOperation.mockService.project.path
        int index = projectFilePath.lastIndexOf(File.separator)
        return index == -1 ? "" : projectFilePath.substring(0,index)
    }

}

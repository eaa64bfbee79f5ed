/*
 * Adapts a SoapUI test run context and one message exchange to the ContextWrapper interface, so
 * callers can read request and response data, labels and properties through one object. Message
 * getters delegate to the exchange. Label and property getters walk from the context to its test
 * case, suite and project. Both objects are fixed at construction and shared by every getter, and
 * the log is used only to warn about missing properties.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.model.iface.MessageExchange
import com.eviware.soapui.model.project.Project
import com.eviware.soapui.model.testsuite.TestCase
import com.eviware.soapui.model.testsuite.TestRunContext
import com.eviware.soapui.support.GroovyUtils
import com.eviware.soapui.support.types.StringToStringsMap

class TestContextWrapper implements ContextWrapper{

    TestRunContext context
    MessageExchange messageExchange
    private def log
    public TestContextWrapper(TestRunContext context, MessageExchange messageExchange, def log){
        this.context = context
        this.messageExchange = messageExchange
        this.log=log
    }
    Long getExchangeTimestamp(){
        messageExchange.getTimestamp()
    }

    Long getTimeTaken(){
        messageExchange.getTimeTaken()
    }
    String getEndpoint(){
        messageExchange.getEndpoint()
    }
    String getProjectPath(){
        // An empty path is replaced by '.', so callers get the current directory rather than an
        // empty string.
        def path = new GroovyUtils(context).getProjectPath()
        if(path != ''){
            return path
        }
        else{
            return '.'
        }
    }
    String getContentType(){

        // The value is lowercased so callers can compare it without regard to case. For example,
        // 'Text/XML; charset=UTF-8' becomes 'text/xml; charset=utf-8'.
        messageExchange.getResponse().getContentType()?.toLowerCase()
    }
    String getRequest(){
        if(messageExchange != null)
            return messageExchange.getRequestContentAsXml()
        else
            return null
    }
    byte [] getRawResponseData(){
        messageExchange.getRawResponseData()
    }

    String getTestCaseLabel(){
        context.getTestCase().getLabel()
    }
    String getSuitLabel(){
        context.getTestCase().getTestSuite().getLabel()
    }
    String getProjectLabel(){
        context.getTestCase().getTestSuite().getProject().getName()
    }
    String getMessage(){
        if(messageExchange != null)
            // The Elvis operator falls back to the raw response content when the XML form is null
            // or an empty string. With no exchange, the result is null.
            return messageExchange.getResponseContentAsXml() ?: messageExchange.getResponseContent()
        else
            return null
    }
    StringToStringsMap getRequestHeaders(){
        if(messageExchange != null)
            return messageExchange.getRequestHeaders()
        else
            return null
    }
    StringToStringsMap getResponseHeaders(){
        return messageExchange.getResponseHeaders()
    }
    String getProperty(String property){
        context.getProperty(property)
    }
    // Looks the property up in the run context, then the test case, then the project
    String getPropertyRecursive(String property){
        def ret = getProperty(property)
        if(ret == null) {
            TestCase tc = context.getTestCase()

            ret = tc.getPropertyValue(property)
            if(ret == null) {
                ret = tc.getProject().getPropertyValue(property)
                // When all three lookups miss, a warning is logged and null is returned.
                if(ret == null) log.warn("could not retrieve property: ${property}")
            }
        }
        return ret
    }
    Map<String, String> getTestCaseProperties(){
        Map ret = [:]
        TestCase tc = context.getTestCase()

        // Each property's current value is copied into a fresh map keyed by property name, so
        // later changes to this map do not alter the test case.
        tc.getProperties().each { key, prop -> ret[key] = prop.getValue() }
        return ret
    }
    Map<String, String> getProjectProperties(){
        Map ret = [:]
        Project p = context.getTestCase().getProject()
        p.getProperties().each { key, prop -> ret[key] = prop.getValue()}
        return ret
    }
    Map<String, String> getProperties(){
        Map ret = [:]
        // Context values can be any object, so each one is stored as its toString() text.
        context.getProperties().each { key, prop -> ret[key] = prop.toString() }
        return ret

    }

    Boolean logTestData(){
        // Only a non-empty value equal to 'true' in any case yields true. For example, 'TRUE'
        // gives true, while 'yes' or an unset value gives false.
        return ((context.logTestData) ? context.logTestData.toLowerCase().equals ('true') : false)
    }
    String logTestDataPath(){
        return context.logTestDataPath
    }
    String logTestDataFilesAllowed(){
        return context.logTestDataFilesAllowed
    }

    byte [] getRawRequestData(){
        // The ?. operator yields null when no exchange was given.
        return messageExchange?.getRawRequestData()
    }
}

/*
 * Example host: does SoapUI's part for a try of the library, with the stand-in in stubs/. It
 * builds the stand-in objects from a project folder and message files, then runs a script with
 * the bindings that SoapUI gives it:
 *   assertion <folder> <script> <response> [<request>]   context, messageExchange, log
 *   mock <folder> <script> <request> [<response>]        context, mockRequest, mockOperation, mockResult, log
 * The folder's project.properties (name=value lines) are the project's properties, its name is
 * the project's name and its *.xsd files are the mocked interface's definition; an optional
 * context.properties fills the run context (logTestData, logTestDataPath, ...). A message file's
 * HTTP headers come from an optional '<message file>.headers' beside it, with 'Name: value' lines.
 * A failed assertion or test run prints its message and exits with 1.
 */
package example

import com.eviware.soapui.impl.wsdl.WsdlInterface
import com.eviware.soapui.model.iface.MessageExchange
import com.eviware.soapui.model.iface.Response
import com.eviware.soapui.model.mock.MockOperation
import com.eviware.soapui.model.mock.MockRequest
import com.eviware.soapui.model.mock.MockResult
import com.eviware.soapui.model.mock.MockRunContext
import com.eviware.soapui.model.mock.MockService
import com.eviware.soapui.model.project.Project
import com.eviware.soapui.model.testsuite.TestCase
import com.eviware.soapui.model.testsuite.TestRunContext
import com.eviware.soapui.model.testsuite.TestSuite
import com.eviware.soapui.support.types.StringToStringsMap
import org.apache.logging.log4j.LogManager

class SoapUIHost {

    static void main(String[] args) {
        if (args.length < 4 || !(args[0] in ['assertion', 'mock'])) {
            System.err.println('usage: assertion <folder> <script> <response> [<request>]\n' +
                    '       mock <folder> <script> <request> [<response>]')
            System.exit(2)
        }
        def folder = new File(args[1])
        def first = new File(args[3])
        def second = args.length > 4 ? new File(args[4]) : null
        def binding = args[0] == 'assertion' ? assertionBinding(folder, first, second) : mockBinding(folder, first, second)
        def failure = null
        def result = null
        try {
            result = new GroovyShell(binding).evaluate(new File(args[2]))
            if (binding.context instanceof TestRunContext) failure = binding.context.getTestRunner().failure
        } catch (AssertionError e) {
            failure = e.message
        }
        if (failure != null) {
            System.err.println("FAILED: ${failure}")
            System.exit(1)
        }
        if (result != null) println result
        println 'PASSED'
    }

    static Binding assertionBinding(File folder, File responseFile, File requestFile) {
        def suite = new TestSuite(label: 'TestSuite', project: project(folder))
        def context = new TestRunContext(new TestCase(label: 'TestCase', testSuite: suite))
        eachSetting(new File(folder, 'context.properties')) { name, value -> context.setProperty(name, value) }
        def request = requestFile ? response(requestFile) : new Response()
        def exchange = new MessageExchange(response: response(responseFile), requestContent: request.responseContent,
                rawRequestData: request.rawResponseData, requestHeaders: request.responseHeaders,
                endpoint: responseFile.toURI().toString(), timestamp: System.currentTimeMillis())
        return new Binding(context: context, messageExchange: exchange, log: LogManager.getLogger('SoapUI'))
    }

    static Binding mockBinding(File folder, File requestFile, File responseFile) {
        def xsdFiles = folder.listFiles().findAll { it.name.endsWith('.xsd') }
        def service = new MockService(project: project(folder), mockedInterfaces: [new WsdlInterface(definitionContext: xsdFiles)])
        def operation = new MockOperation(mockService: service)
        def message = response(requestFile)
        def request = new MockRequest(requestContent: message.responseContent, rawRequestData: message.rawResponseData,
                requestHeaders: message.responseHeaders)
        def answer = responseFile ? response(responseFile) : new Response()
        def result = new MockResult(mockRequest: request, mockOperation: operation, timestamp: System.currentTimeMillis(),
                responseContent: answer.responseContent, rawResponseData: answer.rawResponseData,
                responseHeaders: answer.responseHeaders)
        def context = new MockRunContext(service)
        eachSetting(new File(folder, 'context.properties')) { name, value -> context.setProperty(name, value) }
        return new Binding(context: context, mockRequest: request, mockOperation: operation,
                mockResult: result, log: LogManager.getLogger('SoapUI'))
    }

    static Project project(File folder) {
        def project = new Project(name: folder.absoluteFile.name, path: new File(folder, 'project.xml').path)
        eachSetting(new File(folder, 'project.properties')) { name, value -> project.setPropertyValue(name, value) }
        return project
    }

    // Hands each name=value line of a settings file, where it exists, to set
    static void eachSetting(File settings, Closure set) {
        if (settings.exists()) settings.eachLine { line ->
            def at = line.indexOf('=')
            if (at > 0 && !line.startsWith('#')) set(line.take(at).trim(), line.drop(at + 1).trim())
        }
    }

    // A message file as a Response: its bytes, its headers, and its text in the charset that Content-Type names
    static Response response(File file) {
        def message = new Response(rawResponseData: file.bytes, responseHeaders: new StringToStringsMap())
        def headers = new File(file.path + '.headers')
        if (headers.exists()) headers.eachLine { line ->
            def at = line.indexOf(':')
            if (at > 0) message.responseHeaders.computeIfAbsent(line.take(at).trim()) { [] }.add(line.drop(at + 1).trim())
        }
        def charset = message.contentType =~ /charset=([^;\s]+)/
        message.responseContent = new String(message.rawResponseData, charset ? charset[0][1] : 'UTF-8')
        return message
    }
}

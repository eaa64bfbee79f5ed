/*
 * Reads settings from project, test case and test step properties, then checks the records in a
 * SOAP response, where records are picked by the XPath held in the RecordElementPath setting. Each
 * constructor wraps the run context and calls extractProperties. That method turns keys starting
 * with xmlns: into namespace declarations and keeps every other key as a plain setting. Every
 * XmlHolder built afterwards gets those namespaces declared. Validation methods walk the record
 * nodes from getRecordsList, test each record with a relative XPath, and return a list of failure
 * messages that is empty when nothing failed. The static helpers write the record path and
 * namespaces back as project properties.
 */
package se.valberix.rivta.tksupport.soapui

import com.eviware.soapui.model.iface.MessageExchange
import com.eviware.soapui.model.testsuite.TestRunContext
import com.eviware.soapui.model.testsuite.TestRunner
import com.eviware.soapui.support.GroovyUtils
import com.eviware.soapui.support.XmlHolder
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.w3c.dom.Node

class ContextHelperTK {
    /**
     * Placeholder logger; each constructor replaces it before anything logs.
     */
    private Logger log = LogManager.getLogger(ContextHelperTK)
    private String message
    /**
     * Source of the response text, raw bytes, content type and properties for every method below,
     * so most methods assume it is non-null.
     */
    private ContextWrapper contextWrapper
    public static final String RECORD_ELEMENT_PATH = 'RecordElementPath'
    /**
     * Maps alias to namespace URI. It is filled by extractProperties and applied to each holder in
     * getXmlHolder.
     */
    private def namespaces = [:]
    public static final String XMLNS = 'xmlns:'
    /**
     * Non-namespace properties. Later scopes overwrite earlier ones with the same key, so a test
     * step value wins over test case and project values.
     */
    private Map<String, String> settings = [:]
    private def contentType
    private def rawData
    private final def ENCODING = ['utf-8', 'utf-16', '']
    /**
     * Project directory. It stays null when GroovyUtils cannot resolve it, and it is the base of
     * the default test-output folder.
     */
    private String path

    ContextHelperTK(TestRunContext context, MessageExchange messageExchange, def log) {
        // project path, if the context provides one
        try {
            // GroovyUtils may throw when the context has no project, so the failure is swallowed
            // and path stays null.
            def groovyUtils = new GroovyUtils(context)
            path = groovyUtils.projectPath
        } catch (Exception ignored) {
        }

        // show warnings and above
        this.log = LogManager.getLogger(this.class)
        this.log.level = Level.WARN

        this.context = context
        this.testRunner = context.getTestRunner()
        // Raw response text, which checkForNamespaceIssues later scans for namespace URIs.
        this.message = messageExchange.response.getResponseContent()
        // The wrapper is created after this.log is replaced, so it receives the WARN-level logger.
        this.contextWrapper = new TestContextWrapper(context, messageExchange, this.log)
        // Must run last, because it reads properties through contextWrapper.
        extractProperties()
    }

    ContextHelperTK(TestRunContext context, MessageExchange messageExchange) {
        this(context, messageExchange, null)
    }

    /**
     * Builds a helper around an existing wrapper, which gives the message and project path. No
     * test runner is set here, so fail only logs. A null wrapper leaves settings empty, and any
     * record lookup then stops on the missing RecordElementPath.
     */
    ContextHelperTK(ContextWrapper context, def log) {
        if (log == null) { log = LogManager.getLogger(this.class) }
        this.log = log
        this.contextWrapper = context
        if (contextWrapper != null) {
            path = context.getProjectPath()
            message = context.getMessage()
            extractProperties()
        }
    }

    protected String getFilePath() {
        return path
    }

    protected String getMessage() {
        return this.message
    }

    private TestRunContext context
    /**
     * Marks the run failed through the test runner when one was captured; otherwise it only logs
     * the message as a warning.
     */
    void fail(String message) {
        if (elementNotNull(testRunner)) testRunner.fail(message)
        else log.warn("Failing test: ${message}")
    }

    void logTestData() {
        def requestResponseLogger = new RequestResponseLogger(contextWrapper)
        requestResponseLogger.storeTestRequestResponse()
    }

    /**
     * With no node, parses the whole message from the wrapper. With a record node, the holder is
     * scoped to that record, so relative XPaths resolve inside it. Prefixes in XPaths resolve only
     * because the stored namespaces are declared on every holder returned.
     */
    protected XmlHolder getXmlHolder(Node node = null) {
        def msg = null
        XmlHolder ret = null
        if (!elementNotNull(node)) {
            msg = contextWrapper.getMessage()
            if (elementNotNull(msg))
                ret = new XmlHolder(msg)
        } else {
            ret = new XmlHolder(node)
        }
        namespaces.each { ns -> ret.declareNamespace(ns.key, ns.value) }
        return ret
    }

    private TestRunner testRunner

    /**
     * A record passes when the first text child of any node matching xPath is in expected. With
     * requiredForAll false, one passing record is enough. For example, 3 records with 2 failures
     * gives 2 < 3, which returns an empty list.
     */
    protected List<String> validateRecordsHaveElementValue(String xPath, List expected, boolean requiredForAll = true) {
        def nodeName = { Node n -> n.localName == null ? n.parentNode.localName : n.localName }
        List fails = new ArrayList<String>()
        def rl = getRecordsList()
        // An empty record set is a single failure whatever requiredForAll says.
        if (rl.size() == 0) return ['No records found']

        rl.eachWithIndex { recordNode, index ->
            def holder = getXmlHolder(recordNode)
            def nodes = holder.getDomNodes(xPath)

            if (nodes.size() == 0) fails.add("In ${getRecordElementPath()} record number ${index + 1}: " +
                    "Element with path: ${xPath} was missing")
            else {
                def nodeValues = nodes.collect { node ->
                    elementNotNull(node) ? node.getFirstChild()?.getNodeValue() : ''
                }
                if (!nodeValues.any { value -> value in expected })
                    fails.add("In ${getRecordElementPath()} record number ${index + 1}: " +
                            " No element had matching value at path ${xPath}" +
                            " (values: ${nodeValues}, expected: ${expected})")
            }
        }
        if (!requiredForAll) {
            return fails.size() < rl.size() ? new ArrayList<String>()
                    : ["No records had matching value at path ${xPath} (expected: ${expected})"]
        }
        return fails
    }

    /**
     * With requiredForAll false, the check passes as soon as one record lacks the element. For
     * example, 4 records that all contain it give 4 failures, not fewer than 4, so the single
     * summary message is returned.
     */
    protected List<String> validateElementExcludedFromRecords(String xPath, boolean requiredForAll = false) {
        def nodeName = { Node n -> n.localName == null ? n.parentNode.localName : n.localName }
        List fails = new ArrayList<String>()
        def rl = getRecordsList()

        if (rl.size() == 0) return ['No records found']

        rl.eachWithIndex { recordNode, index ->
            def holder = getXmlHolder(recordNode)
            Node node = holder.getDomNode(xPath)
            if (elementNotNull(node))
                fails.add("In ${getRecordElementPath()} record number ${index + 1}: " +
                        "Expected element at path ${xPath} to be excluded but was found")
        }
        if (!requiredForAll) return fails.size() < rl.size() ? new ArrayList<String>() :
                ["Expected element at path ${xPath} to be excluded from at least one record but was found in all"]
        return fails
    }

    /**
     * Records where xPath matches nothing are not failures; only matched nodes whose first text
     * child is in forbiddenValues count.
     */
    protected List<String> validateValueExcludedFromRecords(String xPath, List forbiddenValues) {
        def nodeName = { Node n -> n.localName == null ? n.parentNode.localName : n.localName }
        List fails = new ArrayList<String>()
        def rl = getRecordsList()

        if (rl.size() == 0) return ['No records found']

        rl.eachWithIndex { recordNode, index ->
            def holder = getXmlHolder(recordNode)
            def nodes = holder.getDomNodes(xPath)
            if (nodes.any()) {
                def foundForbidden = nodes.collect { node ->
                    elementNotNull(node) ? node.getFirstChild()?.getNodeValue() : null
                }.findAll { value -> value in forbiddenValues }
                if (foundForbidden)
                    fails.add("In ${getRecordElementPath()} record number ${index + 1}: " +
                            "Forbidden value(s) ${foundForbidden} found in element at path ${xPath}")
            }
        }
        return fails
    }

    /**
     * Checks the charset in Content-Type and the encoding declared in the XML prolog against
     * allowedEncodings after lowercasing both. A missing value becomes an empty string, so putting
     * '' in the allowed list accepts its absence.
     */
    protected List<String> validateEncoding(List allowedEncodings) {
        List<String> fails = new ArrayList<>()

        //  Validate the Content-Type header
        def contentType = contextWrapper.getContentType() ?: ''
        log.debug('Content-Type: ' + contentType)
        // For 'text/xml; charset=UTF-8; action="x"', group 1 is 'UTF-8', which becomes 'utf-8' below.
        def contentTypeMatcher = contentType =~ 'charset="?([^;\\s"]+)'
        def contentTypeEncoding = contentTypeMatcher.size() ? contentTypeMatcher[0][1] : ''
        // convert to lowercase. values are case insensitive
        contentTypeEncoding = contentTypeEncoding.toLowerCase()
        if (!(contentTypeEncoding in allowedEncodings)) fails.add("Invalid Content-Type: ${contentType}")

        // Validate the XML Prolog
        // The raw message data is decoded with the Content-Type encoding before the prolog is searched for.

        def rawMessage = contextWrapper.getRawResponseData() ?: [] as byte[]
        // Decoding uses the Content-Type charset when present and the platform default otherwise.
        // An unknown charset name makes the String constructor throw UnsupportedEncodingException.
        def message = contentTypeEncoding ? new String(rawMessage, contentTypeEncoding) : new String(rawMessage)

        // Takes the first prolog-like match in the decoded text.
        def prologMatcher = message =~ '<\\?xml.*\\?>'
        def prolog = prologMatcher.size() ? prologMatcher[0] : ''
        log.debug('XML Prolog: ' + prolog)
        // For encoding="UTF-8" standalone="yes" the captured group is 'UTF-8'; single or double
        // quotes are both accepted.
        def encodingMatcher = prolog =~ "encoding=[\"']([^\"']+)[\"']"
        def prologEncoding = encodingMatcher.size() ? encodingMatcher[0][1] : ''

        // convert to lowercase. values are case insensitive
        prologEncoding = prologEncoding.toLowerCase()

        if (!(prologEncoding in allowedEncodings)) fails.add("Invalid XML Prolog: ${prolog}")

        // A mismatch is reported only when both sides declare an encoding.
        if (contentTypeEncoding && prologEncoding && contentTypeEncoding != prologEncoding)
            fails.add("Encoding mismatch between Content-Type [${contentType}] and XML Prolog [${prolog}]")

        return fails
    }

    /**
     * Fails a record when the element is missing or has no child node. The any-record rule applies
     * only with more than one record, so a single record always returns its own failures.
     */
    protected List<String> validateRecordsHaveElement(String xPath, boolean requiredForAll = false) {
        List fails = new ArrayList<String>()
        def rl = getRecordsList()

        if (rl.size() == 0) return ['No records found']

        rl.eachWithIndex { recordNode, index ->
            def holder = getXmlHolder(recordNode)
            Node node = holder.getDomNode(xPath)

            if (!elementNotNull(node)) fails.add("In ${getRecordElementPath()} record number ${index + 1}: " +
                    "Element with path: ${xPath} was missing")
            else if (node.getFirstChild() == null) fails.add("In ${getRecordElementPath()} record number " +
                    "${index + 1}: Element with path: ${xPath} was empty")
        }
        if (!requiredForAll && rl.size() > 1) {
            return fails.size() < rl.size() ? new ArrayList<String>()
                    : ["No records had an element at path ${xPath}"]
        }
        return fails
    }

    /**
     * Only the first record value is decoded. The file is still written when it exceeds
     * maxFileSize, and a maxFileSize of 0 turns the limit off through Groovy truth.
     */
    protected List<String> validateAndSaveEmbeddedBase64(String xPath, String fileName,
                                                         int maxFileSize, File folder) {
        def fails = new ArrayList<String>()

        def values = getElementValues(xPath)

        if (values.size() == 0) {
            fails.add("Embedded Base64 content not found")
            return fails

        } else {
            // the first occurrence is all we need
            def bytes = values[0].decodeBase64()

            def fileSize = bytes.length
            if (maxFileSize && fileSize > maxFileSize)
                fails.add("File size ${fileSize} is larger than limit ${maxFileSize} bytes")

            // A null fileName gives a null path, and then nothing is written.
            def outputFilePath = getOutputFilePath(fileName, folder)
            if (outputFilePath != null) {
                FileOutputStream stream = new FileOutputStream(outputFilePath)
                try {
                    stream.write(bytes)
                } catch (Exception e) {
                    fails.add("Could not write file ${outputFilePath}")
                } finally {
                    stream.close()
                }
            }
        }
        return fails
    }

    /**
     * Returns at most one value per record: the first text child of the first node that matches.
     * With addNullIfExcluded, records lacking a value add null so positions match record order.
     * For example, records [a, none, c] give [a, null, c].
     */
    protected List<String> getElementValues(String xPath, boolean addNullIfExcluded = false) {
        def values = new ArrayList<String>()
        def rl = getRecordsList()

        rl.each { recordNode ->
            def holder = getXmlHolder(recordNode)
            Node node = holder.getDomNode(xPath)

            if (elementNotNull(node) && node.getFirstChild()?.getNodeValue() != null)
                values.add(node.getFirstChild().getNodeValue())
            else if (addNullIfExcluded)
                values.add(null)
        }
        return values
    }

    /**
     * The closure gets a ContentRecord per record, and a Groovy-false result raises an
     * AssertionError carrying errorMessage. Only AssertionError is caught, so other exceptions
     * from the closure propagate.
     */
    protected List<String> validateForAllRecords(Closure recordConstraint, String errorMessage) {
        def fails = new ArrayList<String>()
        def records = getContentRecords()

        if (records.size() == 0) return ['No records found']

        records.eachWithIndex { record, index ->
            try {
                assert recordConstraint.call(record) : errorMessage
            } catch (AssertionError e) {
                fails.add("In ${getRecordElementPath()} record number ${index + 1}: ${e.getMessage()}")
            }
        }
        return fails
    }

    /**
     * Passes when at least one record satisfies the constraint, meaning there are fewer failures
     * than records. Otherwise it returns the single errorMessage.
     */
    protected List<String> validateForAnyRecord(Closure recordConstraint, String errorMessage) {
        def records = getContentRecords()
        if (records.size() == 0) return ['No records found']

        def fails = validateForAllRecords(recordConstraint, errorMessage)
        return fails.size() < records.size() ? new ArrayList<String>() : [errorMessage]
    }

    /**
     * The closure receives the whole list at once and is still called when there are no records.
     */
    protected List<String> validateForListOfRecords(Closure recordConstraint, String errorMessage) {
        def fails = new ArrayList<String>()
        def records = getContentRecords()
        if (!recordConstraint.call(records)) fails.add(errorMessage)
        return fails
    }

    /**
     * Limits are coerced with as Integer, and the range is inclusive. With low 1 and high 5,
     * 'abcdef' (length 6) fails and 'abc' passes.
     */
    protected List<String> validateStringLength(def xPath, def lowerLimit, def upperLimit, boolean requiredForAll = false) {
        List fails = new ArrayList<String>()
        def rl = getRecordsList()

        if (rl.size() == 0) return ['No records found']

        Integer low = lowerLimit as Integer
        Integer high = upperLimit as Integer

        rl.eachWithIndex { recordNode, index ->
            def holder = getXmlHolder(recordNode)
            Node node = holder.getDomNode(xPath)

            if (!elementNotNull(node)) fails.add("In ${getRecordElementPath()} record number ${index + 1}: " +
                    "Element with path: ${xPath} was missing")
            else if (node.getFirstChild() == null) fails.add("In ${getRecordElementPath()} record number " +
                    "${index + 1}: Element with path: ${xPath} was empty")

            else {
                def element = node.getFirstChild().getNodeValue()
                def stringLength = element.length()
                if(stringLength < low || stringLength > high) fails.add("In ${getRecordElementPath()} record number ${index + 1}: " +
                    "Element with path: ${xPath} is not within the given character count range. String length is " + stringLength)

            }

        }

        // As in validateRecordsHaveElement, the any-record rule applies only with more than one
        // record.
        if (!requiredForAll && rl.size() > 1) {
            return fails.size() < rl.size() ? new ArrayList<String>()
                    : ["No records had an element with a textstring within the given range at path ${xPath}"]
        }
        return fails
    }

    protected List<ContentRecord> getContentRecords() {
        // Each ContentRecord wraps a holder scoped to its own record node.
        getRecordsList().collect { new ContentRecord(getXmlHolder(it)) }
    }

    protected Node[] getRecordsList() {
        XmlHolder h = getXmlHolder()
        // The record XPath is evaluated against the whole message.
        def domNodes = h.getDomNodes(getRecordElementPath())
        // When nothing matches, namespace warnings are logged before the empty array is returned.
        if (!domNodes.any()) checkForNamespaceIssues()
        return domNodes
    }

    private boolean elementNotNull(def node) {
        return !(node == null)
    }

    private File getOutputFilePath(String fileName, File folder) {
        def outputFilePath = null
        if (fileName != null) {
            // Defaults to test-output under the project path, and mkdirs creates missing folders
            // before the file is opened.
            def outputFileFolder = folder ? folder : new File(path, 'test-output')
            outputFileFolder.mkdirs()
            outputFilePath = new File(outputFileFolder, fileName)
        }
        return outputFilePath
    }

    private getRecordElementPath() {
        def path = settings[RECORD_ELEMENT_PATH]
        // A missing or empty setting raises an AssertionError here, which stops every record-based
        // method.
        if (!path) assert path : "No record definition. Enter an xPath in project property ${RECORD_ELEMENT_PATH}"
        return path
    }

    /**
     * Scopes are applied in the order project, test case, test step. A key such as 'xmlns:soap'
     * declares the alias 'soap'; every other key goes into settings.
     */
    private extractProperties() {
        // Apply settings in project, test case, and test step properties
        [contextWrapper.getProjectProperties(),
         contextWrapper.getTestCaseProperties(),
         contextWrapper.getProperties()].each { it.each { key, val ->
            if (key.startsWith(XMLNS)) declareNamespace(key.substring(XMLNS.size()), val)
            else settings[key] = val
        }
        }
    }

    /**
     * Uses a plain substring test of each namespace URI against the raw response text, and logs
     * one warning per URI not found.
     */
    private checkForNamespaceIssues() {
        if (!namespaces.any()) log.warn('There are no XML namespaces defined in the project.')
        namespaces.each { alias, namespace ->
            if (message != null) {
                if (!message.contains(namespace)) log.warn('Message does not include namespace ' + namespace)
            }
        }
    }

    private declareNamespace(def alias, def namespace) {
        namespaces[alias] = namespace
    }

    /**
     * Stores the record XPath where extractProperties of a later helper reads it from project
     * properties.
     */
    public static setRecordElementPath(String xPath, def project) {
        project.setPropertyValue(RECORD_ELEMENT_PATH, xPath)
    }

    /**
     * Each alias becomes a property key with the xmlns: prefix, so alias 'ns1' is stored as
     * 'xmlns:ns1'.
     */
    public static setXmlNamespaces(def namespaces, def project) {
        namespaces.each { alias, namespace ->
            project.setPropertyValue(XMLNS + alias, namespace)
        }
    }
}

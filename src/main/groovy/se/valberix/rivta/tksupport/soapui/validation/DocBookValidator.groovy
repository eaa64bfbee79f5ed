/*
 * Checks text values picked by an XPath as DocBook XML and returns failure messages, where an
 * empty list means valid. validateDocBook fetches the values, parses each candidate with
 * XmlSlurper and hands the tree to validateDocBookElements, which recursively flags element names
 * missing from allowedElements.
 */
package se.valberix.rivta.tksupport.soapui.validation

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import se.valberix.rivta.tksupport.soapui.ContextHelperTK

class DocBookValidator {

    private ContextHelperTK contextHelper
    private List<String> allowedElements
    private Logger log = LogManager.getLogger(this.class)

    DocBookValidator(ContextHelperTK contextHelper, List<String> allowedElements) {
        this.contextHelper = contextHelper
        this.allowedElements = allowedElements
    }

    protected List<String> validateDocBook(String xPath, boolean docBookRequiredForAll) {
        def fails = new ArrayList<>()
        def values = contextHelper.getElementValues(xPath)
        Integer numberOfDocBooks = 0
        values.each {
            // Unless every value must be DocBook, only values starting with an XML declaration or
            // an article tag are treated as DocBook. Other values are skipped and not counted.
            if (docBookRequiredForAll || it.startsWith("<?xml") || it.startsWith("<article")) {

                //Try to parse this as XML DocBook, record a failure if parsing fails
                try {
                    def docBook = new XmlSlurper().parseText(it)
                    fails.addAll(validateDocBookElements(docBook))
                } catch (Exception e) {
                    fails.add("Failed during DocBook validation: " + e.message)
                }
                // A value that failed to parse still counts, so it does not also trigger the
                // no-DocBook failure.
                numberOfDocBooks++
            }
        }
        // For example, values ["plain text"] with docBookRequiredForAll false produce only this
        // failure.
        if (numberOfDocBooks == 0) fails.add("No DocBook found")
        return fails
    }

    private List<String> validateDocBookElements(docBook) {
        List<String> fails = new ArrayList<>()
        // Only children are checked, so the root element's own name is never tested against
        // allowedElements.
        docBook.children().each { child ->
            def elementName = child.name()
            if (!(elementName in allowedElements)) {
                fails.add("Element ${elementName} is not allowed")
            }
            fails.addAll(validateDocBookElements(child))
        }
        return fails
    }
}

/*
 * Judges a filtered response: the records expected are those of allRecords that pass the filter
 * condition, and the response's records must be exactly those, compared by the text that
 * recordDescription renders for each record.
 */
package se.valberix.rivta.tksupport.soapui.validation

import se.valberix.rivta.tksupport.soapui.ContentRecord
import se.valberix.rivta.tksupport.soapui.ContextHelperTK

class FilterOracle {

    private List<ContentRecord> allRecords
    private Closure filterCondition
    private Closure recordDescription

    FilterOracle(List<ContentRecord> allRecords, Closure filterCondition, Closure recordDescription) {
        this.allRecords = allRecords
        this.filterCondition = filterCondition
        this.recordDescription = recordDescription
    }

    protected List<String> validateFilteredResponse(ContextHelperTK contextHelper) {
        def expected = allRecords.findAll(filterCondition).collect(recordDescription)
        def found = contextHelper.getContentRecords().collect(recordDescription)
        def fails = new ArrayList<String>()
        (expected - found).each { fails.add("Expected record missing from the response: ${it}") }
        (found - expected).each { fails.add("Record not expected in the response: ${it}") }
        return fails
    }
}

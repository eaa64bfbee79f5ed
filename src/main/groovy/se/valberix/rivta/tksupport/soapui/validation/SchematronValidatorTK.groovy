/*
 * Checks a message against the rules of a Schematron file with ph-schematron's pure engine and
 * returns the failed assertions, each with its text and location; an empty list means every rule
 * holds.
 */
package se.valberix.rivta.tksupport.soapui.validation

import com.helger.schematron.pure.SchematronResourcePure
import com.helger.schematron.svrl.SVRLFailedAssert
import com.helger.schematron.svrl.SVRLHelper

import javax.xml.transform.stream.StreamSource

class SchematronValidatorTK {

    List<SVRLFailedAssert> validateMessage(String message, File constraints) {
        def schematron = SchematronResourcePure.fromFile(constraints)
        def output = schematron.applySchematronValidationToSVRL(new StreamSource(new StringReader(message)))
        return SVRLHelper.getAllFailedAssertions(output)
    }
}

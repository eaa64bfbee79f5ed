// A script assertion on the response of a GetRecords call
import se.valberix.rivta.tksupport.soapui.ContentAssertions

def assertions = new ContentAssertions(context, messageExchange, log)
assertions.assertNonEmptyResponse()
assertions.assertExactNumberOfRecords(2)
assertions.assertElementExistsInAllRecords('r:id')
assertions.assertSpecificValueInAnyRecord('r:status', 'active')
assertions.assertValidEncoding()
assertions.assertSchematronConstraints()
assertions.assertTimestampInRange('r:time', '2024-01-01T00:00:00', '2024-12-31T23:59:59')

// A mock script that checks the GetRecords request it answers and logs the exchange
import se.valberix.rivta.tksupport.soapui.MockHelper
import se.valberix.rivta.tksupport.soapui.datasource.XmlDataReaderMock

new XmlDataReaderMock(context).load()
new MockHelper(context, mockResult).storeRequestResponse()

def helper = new MockHelper(mockRequest, mockOperation)
def errors = [helper.getEmptyElementsInRequest(), helper.getSchemaErrorsInRequest(),
              helper.getSchematronErrorsInRequest('constraints.xml')].findAll()
assert !errors, errors.join('\n')
assert mockRequest.requestContent.contains(context.patientId), 'Unknown patient'

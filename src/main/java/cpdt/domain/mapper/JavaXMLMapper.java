package cpdt.domain.mapper;

import cpdt.domain.dr.DeliveryRequest;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;

/**
 * Reads the domain objects from their XML form through JAXB.
 */
public class JavaXMLMapper {

    /**
     * Knows DeliveryRequest and the classes its fields reach.
     */
    private final JAXBContext context;

    public JavaXMLMapper() {
        try {
            context = JAXBContext.newInstance(DeliveryRequest.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("cannot create the JAXB context", e);
        }
    }

    /**
     * Returns the object that the XML holds; an XML that can't be read throws an unchecked
     * exception.
     */
    public Object unmarshal(Source source) {
        try {
            // A new unmarshaller per call, since a JAXB Unmarshaller is not thread-safe while the
            // context is.
            return context.createUnmarshaller().unmarshal(source);
        } catch (JAXBException e) {
            // Unchecked, so callers need not handle JAXBException.
            throw new IllegalArgumentException("cannot read the XML", e);
        }
    }

}

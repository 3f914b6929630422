package cpdt.domain.dr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Either part is null when the payload leaves its element out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeliverySpec {

    private Destination destination;
    private Reference reference;

    public Destination getDestination() {
        return destination;
    }

    public Reference getReference() {
        return reference;
    }

}

package cpdt.domain.dr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Destination {

    /**
     * Mapped from the <recipient> element under <destination>.
     */
    private Recipient recipient;

    public Recipient getRecipient() {
        return recipient;
    }

}

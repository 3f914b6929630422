package cpdt.domain.dr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Reference {

    /**
     * The 13-digit test value ends up in DELIVERY_REQUEST.PIN.
     */
    private String itemId;

    public String getItemId() {
        return itemId;
    }

}

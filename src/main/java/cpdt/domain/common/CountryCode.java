package cpdt.domain.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A country's code, such as CA.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CountryCode {

    /**
     * The element's text itself is the code, as in <country>CA</country>.
     */
    @XmlValue
    private String code;

    @Override
    public String toString() {
        return code;
    }

}

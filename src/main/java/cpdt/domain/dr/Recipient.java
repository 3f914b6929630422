package cpdt.domain.dr;

import cpdt.domain.common.CountryCode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Recipient {

    private String name;
    private String customerClientId;
    /**
     * Held as CountryCode so the element text maps to it; toString gives the code back.
     */
    private CountryCode country;
    private String postalZipCode;

    public String getName() {
        return name;
    }

    public String getCustomerClientId() {
        return customerClientId;
    }

    public CountryCode getCountry() {
        return country;
    }

    public String getPostalZipCode() {
        return postalZipCode;
    }

}

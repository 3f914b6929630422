package cpdt.domain.dr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A delivery request as held in DELIVERY_REQUEST.XML_PAYLOAD.
 */
@XmlRootElement(name = "deliveryRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeliveryRequest {

    /**
     * Null when the payload has no <category> element.
     */
    private String category;

    /**
     * Each <deliverySpec> element adds one entry; a payload with none leaves the list empty rather
     * than null.
     */
    @XmlElement(name = "deliverySpec")
    private List<DeliverySpec> deliverySpecList = new ArrayList<>();

    private SettlementDetails settlementDetails;

    public String getCategory() {
        return category;
    }

    public List<DeliverySpec> getDeliverySpecList() {
        return deliverySpecList;
    }

    /**
     * The first delivery spec, or null when there is none.
     */
    public DeliverySpec getDeliverySpec() {
        // Later specs are ignored by callers of this method.
        return deliverySpecList.isEmpty() ? null : deliverySpecList.get(0);
    }

    public SettlementDetails getSettlementDetails() {
        return settlementDetails;
    }

}

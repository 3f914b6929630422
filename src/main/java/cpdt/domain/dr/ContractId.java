package cpdt.domain.dr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The value sits in a nested element of the same name:
 * <contractId><contractId>…</contractId></contractId>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContractId {

    private String contractId;

    public String getContractId() {
        return contractId;
    }

}

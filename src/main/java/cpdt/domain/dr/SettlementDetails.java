package cpdt.domain.dr;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SettlementDetails {

    /**
     * The value is one level further down, in ContractId's own field.
     */
    private ContractId contractId;

    public ContractId getContractId() {
        return contractId;
    }

}

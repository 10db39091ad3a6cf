package site.obvoro.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

/**
 * The acquisition status (购置信息) that a corp's new vehicles get, an AcquisitionStatus ordinal; kept by ordinal,
 * in the order of PCarRegistrationEntity.AcquisitionStatus.
 */
@Component
public class DefaultAcquisitionStatus extends CorpOption {

    public enum AcquisitionStatus {
        全资, 贷款, 外部租赁, 未知
    }
}

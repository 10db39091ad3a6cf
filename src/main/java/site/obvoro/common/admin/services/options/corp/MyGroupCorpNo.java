package site.obvoro.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

/**
 * The group corp that a corp belongs to: the corp itself for the group corp, another corp for a child
 * corp, empty for a corp outside any group.
 */
@Component
public class MyGroupCorpNo extends CorpOption {
}

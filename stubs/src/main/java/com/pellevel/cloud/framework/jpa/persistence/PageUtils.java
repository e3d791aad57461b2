// Stand-in for the framework's paging helpers: 1-based PagingParam to a 0-based PageRequest.
package com.pellevel.cloud.framework.jpa.persistence;

import com.pellevel.cloud.framework.core.vobean.PagingParam;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

public class PageUtils {

    public static PageRequest buildPageRequest(PagingParam p) {
        return buildPageRequest(p, Sort.unsorted());
    }

    /** Page below 1 gives the first page, size below 1 gives 20; attr/sort win over the default sort. */
    public static PageRequest buildPageRequest(PagingParam p, Sort defaultSort) {
        int page = p.getPage() == null || p.getPage() < 1 ? 1 : p.getPage();
        int size = p.getSize() == null || p.getSize() < 1 ? 20 : p.getSize();
        Sort sort = StringUtils.hasText(p.getAttr())
                ? Sort.by(Sort.Direction.fromOptionalString(p.getSort()).orElse(Sort.Direction.ASC), p.getAttr())
                : defaultSort;
        return PageRequest.of(page - 1, size, sort);
    }
}

// Stand-in for the gateway/framework header handling: fills HeaderContextHolder from the request headers.
package com.pellevel.cloud.framework.common.context;

import com.pellevel.cloud.framework.common.domain.base.BaseUser;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@Component
public class HeaderContextFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String compCode = request.getHeader("X-Comp-Code");
        String loginId = request.getHeader("X-Login-Id");
        if (compCode != null || loginId != null) {
            BaseUser user = new BaseUser();
            user.setCompCode(compCode);
            user.setLoginId(loginId);
            String userName = request.getHeader("X-User-Name");
            user.setUserName(userName == null ? null : URLDecoder.decode(userName, StandardCharsets.UTF_8));
            user.setAdmin("true".equalsIgnoreCase(request.getHeader("X-Admin")));
            HeaderContextHolder.setUser(user);
        }
        try {
            chain.doFilter(request, response);
        } finally {
            HeaderContextHolder.clear();
        }
    }
}

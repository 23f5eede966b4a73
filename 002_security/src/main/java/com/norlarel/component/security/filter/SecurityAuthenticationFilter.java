/*
 * Runs once per request to put the request's login user into the security context and to expose
 * the request to the session-based user service for the rest of the chain. A user that fails
 * lookup or verification with UnauthorizedException leaves the context unauthenticated instead of
 * ending the request. The current-request binding is cleared after the chain returns or throws.
 */
package com.norlarel.component.security.filter;

import com.norlarel.component.security.exception.UnauthorizedException;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.service.impl.SessionSecurityAuthenticateUserService;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 认证过滤器: 从登录用户服务取出请求的登录用户, 校验后放入安全上下文
 */
@Slf4j
@AllArgsConstructor
public class SecurityAuthenticationFilter extends OncePerRequestFilter {

    private final SecurityAuthenticateUserService securityAuthenticateUserService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        // getLoginUser is called outside the try, so any exception it throws leaves the filter
        // instead of being logged.
        LoginUser loginUser = securityAuthenticateUserService.getLoginUser(request);
        try {
            securityAuthenticateUserService.verifyUser(loginUser);
            // The principal is the LoginUser itself, so later code reads it back by type, and the
            // credentials are null.
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(loginUser, null, loginUser.getAuthorities()));
        } catch (UnauthorizedException e) {
            // 未找到或未通过校验的用户以未认证身份继续, 由授权规则决定是否放行
            log.debug("未认证请求: {}", request.getRequestURI());
        }
        // Bound after authentication so that it spans only the downstream chain. The finally block
        // clears it so the thread doesn't keep hold of this request.
        SessionSecurityAuthenticateUserService.setCurrentRequest(request);
        try {
            chain.doFilter(request, response);
        } finally {
            SessionSecurityAuthenticateUserService.clearCurrentRequest();
        }
    }
}

/*
 * Logout success handler that asks the user service to log out whatever the request carries and
 * logs the username. It then answers with HTTP 200 and a JSON R success body.
 */
package com.norlarel.component.security.handler;

import com.alibaba.fastjson2.JSON;
import com.norlarel.base.common.response.R;
import com.norlarel.component.security.service.SecurityAuthenticateUserService;
import com.norlarel.component.security.utils.SecurityUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

@Slf4j
@AllArgsConstructor
public class SecurityLogoutSuccessHandler implements LogoutSuccessHandler, Serializable {

    private static final long serialVersionUID = 6113547893362387007L;

    private final SecurityAuthenticateUserService securityAuthenticateUserService;

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {
        // The request is passed through so the user service can find the session or token to
        // discard.
        securityAuthenticateUserService.logout(request);
        log.debug("用户 {} 退出成功", SecurityUtils.getUsername());
        response.setStatus(HttpStatus.OK.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // Encoding is set before getWriter so the JSON body is written as UTF-8.
        response.setCharacterEncoding("UTF-8");
        R<Void> result = R.success();
        response.getWriter().write(JSON.toJSONString(result));
    }
}

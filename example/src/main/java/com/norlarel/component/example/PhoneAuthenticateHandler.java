/*
 * Adds the phone grant type: getGrantType names it, and authenticate resolves the request's phone
 * parameter to a user through ExampleUserDetailService. A missing or unmatched number therefore
 * ends in that service's 401 exception.
 */
package com.norlarel.component.example;

import com.norlarel.component.security.handler.SecurityOauthAuthenticateHandler;
import com.norlarel.component.security.service.model.LoginUser;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 示例授权类型 phone: 按请求参数 phone 找到用户
 */
@Component
@AllArgsConstructor
public class PhoneAuthenticateHandler implements SecurityOauthAuthenticateHandler {

    private final ExampleUserDetailService exampleUserDetailService;

    @Override
    public String getGrantType() {
        return "phone";
    }

    @Override
    public LoginUser authenticate(HttpServletRequest request) {
        return exampleUserDetailService.loadUserByPhone(request.getParameter("phone"));
    }
}

package com.norlarel.component.security.handler;

import com.norlarel.component.security.service.model.LoginUser;

/**
 * Single-method callback contract that receives a LoginUser and returns nothing.
 */
public interface SecurityAuthenticateAfterHandler {

    void handler(LoginUser loginUser);

}

package com.norlarel.component.security.handler;

import java.util.Map;

/**
 * Single-method callback contract that receives the request parameter map and returns nothing.
 */
public interface SecurityAuthenticateBeforeHandler {

    void handler(Map<String, Object> requestParams);

}

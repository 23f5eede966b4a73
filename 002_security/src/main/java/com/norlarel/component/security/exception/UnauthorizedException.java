/*
 * Exception for an unauthenticated caller, passing status 401 and the message "Unauthorized" to
 * the shared base exception.
 */
package com.norlarel.component.security.exception;

import com.norlarel.base.common.exception.NorlaRelBaseException;

/**
 * 权限异常
 */
public class UnauthorizedException extends NorlaRelBaseException {

    private static final long serialVersionUID = -283316607727876719L;

    public UnauthorizedException() {
        super(401, "Unauthorized");
    }

}

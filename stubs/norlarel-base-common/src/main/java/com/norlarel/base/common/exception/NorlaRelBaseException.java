package com.norlarel.base.common.exception;

import lombok.Getter;

/**
 * Stand-in for the maker's base library (not served by any registry): the business exception with a code.
 */
@Getter
public class NorlaRelBaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * 业务错误码
     */
    private final int code;

    /**
     * @param message 错误信息, 错误码为500
     */
    public NorlaRelBaseException(String message) {
        this(500, message);
    }

    /**
     * @param code    错误码
     * @param message 错误信息
     */
    public NorlaRelBaseException(int code, String message) {
        super(message);
        this.code = code;
    }

}

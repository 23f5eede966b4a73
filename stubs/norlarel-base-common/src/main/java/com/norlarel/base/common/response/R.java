package com.norlarel.base.common.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the maker's base library (not served by any registry): the common response body.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class R<T> {

    /**
     * 业务码
     */
    private int code;

    /**
     * 信息
     */
    private String message;

    /**
     * 数据
     */
    private T data;

    /**
     * 无数据的成功结果
     */
    public static <T> R<T> success() {
        return success(null);
    }

    /**
     * 带数据的成功结果
     *
     * @param data 数据
     */
    public static <T> R<T> success(T data) {
        return new R<>(200, "success", data);
    }

    /**
     * 错误结果
     *
     * @param code    业务码
     * @param message 错误信息
     */
    public static <T> R<T> error(int code, String message) {
        return new R<>(code, message, null);
    }

}

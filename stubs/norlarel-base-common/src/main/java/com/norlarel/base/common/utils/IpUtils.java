package com.norlarel.base.common.utils;

import java.util.Objects;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the maker's base library (not served by any registry): the client address of the current request.
 */
public class IpUtils {

    /**
     * 当前请求的客户端地址
     *
     * @return 地址, 没有当前请求时为null
     */
    public static String getIpAddr() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return Objects.isNull(attributes) ? null : attributes.getRequest().getRemoteAddr();
    }

}

package com.norlarel.component.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 匿名访问注解
 * 标注此注解的方法或类，可以在没有提供令牌（token）的请求中访问。
 * 此注解支持一个或多个路径匹配表达式。
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AnonymousAccess {

    /**
     * 匹配方法或类匹配方法级路由，方法级注解总是优于类级注解（例如，如果对类和方法都使用了（value=“findPage”）进行注解，则查找该方法的路由将使用“findPage”）。
     * <p>-- 单个URL示例: </P>
     * <ul>
     *   <li>{@code @AnonymousAccess("findPage")}</li>
     * </ul>
     * <p>-- 多个URL示例: </P>
     * <ul>
     *   <li>{@code @AnonymousAccess({"findPage", "findOne"})}</li>
     * </ul>
     */
    String[] value() default {};

}

/*
 * Builds the list of URL patterns that may be reached without login. It scans every registered
 * handler method for AnonymousAccess, checking the method first and its bean type otherwise.
 * Placeholders in the annotation values are resolved against the environment, and the patterns are
 * kept in first-seen order without duplicates.
 */
package com.norlarel.component.security.handler;

import com.norlarel.component.security.annotation.AnonymousAccess;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 匿名访问处理器: 收集标注了 {@link AnonymousAccess} 的处理方法的路径
 */
@AllArgsConstructor
public class AnonymousAccessHandler {

    private final RequestMappingHandlerMapping requestMappingHandlerMapping;

    private final Environment environment;

    /**
     * 获取允许匿名访问的路径
     *
     * @return 路径数组
     */
    public String[] getAnonymousAccessPathArray() {
        Set<String> paths = new LinkedHashSet<>();
        requestMappingHandlerMapping.getHandlerMethods().forEach((info, handlerMethod) -> {
            // 方法级注解优先于类级注解
            AnonymousAccess anonymousAccess = handlerMethod.getMethodAnnotation(AnonymousAccess.class);
            if (Objects.isNull(anonymousAccess)) {
                anonymousAccess = AnnotationUtils.findAnnotation(handlerMethod.getBeanType(), AnonymousAccess.class);
            }
            if (Objects.isNull(anonymousAccess)) {
                return;
            }
            // 未指定value时放行方法的全部路径, 否则只放行以value之一结尾的路径
            String[] values = Arrays.stream(anonymousAccess.value()).map(environment::resolvePlaceholders).toArray(String[]::new);
            info.getPatternValues().stream()
                    .filter(path -> values.length == 0 || Arrays.stream(values).anyMatch(path::endsWith))
                    .forEach(paths::add);
        });
        return paths.toArray(new String[0]);
    }
}

/*
 * Starts the example Spring Boot application with method security on, so the controller's
 * PreAuthorize expressions take effect.
 */
package com.norlarel.component.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

/**
 * 示例应用: 加载redis与security两个组件
 */
@SpringBootApplication
@EnableMethodSecurity
public class ExampleApplication {

    /**
     * 启动
     *
     * @param args 启动参数
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}

/*
 * Registers Redis beans unless norlarel.component.redis.auto-configure is set to something other
 * than true; a missing property counts as true. When no RedisTemplate bean exists yet, it builds
 * one that stores keys as strings and values through a FastJson2RedisSerializer fed with the
 * autoTypeAccept list from the bound properties. Whatever RedisTemplate ends up in the context is
 * then wrapped, together with the same properties, in a RedisTemplateClient.
 */
package com.norlarel.component.redis.autoconfigure;

import com.norlarel.component.redis.client.RedisTemplateClient;
import com.norlarel.component.redis.properties.ComponentRedisProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * componentRedis自动配置
 *
 */
@Slf4j
@AutoConfiguration
@RequiredArgsConstructor
@EnableConfigurationProperties(ComponentRedisProperties.class)
@ConditionalOnProperty(prefix = "norlarel.component.redis", name = "auto-configure",
        havingValue = "true", matchIfMissing = true)
public class ComponentRedisAutoConfiguration {

    /**
     * Injected through the Lombok-generated constructor and read by both bean methods.
     */
    private final ComponentRedisProperties componentRedisProperties;

    /**
     * 配置FastJsonRedisTemplate来替代默认的JDK序列化方式
     *
     * @param connectionFactory Redis连接工厂
     * @return 配置好的FastJsonRedisTemplate
     */
    @Bean
    @ConditionalOnMissingBean(RedisTemplate.class)
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        // The connection must be set before afterPropertiesSet runs below.
        template.setConnectionFactory(connectionFactory);

        // 全局开启FastJson2支持
        List<String> autoTypeAccept = componentRedisProperties.getAutoTypeAccept();
        // The list defaults to empty in ComponentRedisProperties, so it is logged even when no
        // prefixes are configured.
        log.info("FastJson autoTypeAccept: {}", autoTypeAccept);

        //创建FastJson2序列化器
        FastJson2RedisSerializer<Object> fastJson2RedisSerializer = new FastJson2RedisSerializer<>(Object.class, autoTypeAccept);

        // 使用FastJson2RedisSerializer作为默认序列化方式
        template.setDefaultSerializer(fastJson2RedisSerializer);

        // 使用StringRedisSerializer来序列化和反序列化redis的key
        StringRedisSerializer stringSerializer = new StringRedisSerializer();
        // Key and hash-key serializers override the default, so keys are plain strings and not
        // JSON.
        template.setKeySerializer(stringSerializer);
        template.setHashKeySerializer(stringSerializer);

        // 使用FastJson2RedisSerializer来序列化和反序列化redis的value
        template.setValueSerializer(fastJson2RedisSerializer);
        // Hash values use the same JSON serializer as plain values, so both read back the same
        // way.
        template.setHashValueSerializer(fastJson2RedisSerializer);

        // 启用事务支持
        template.setEnableTransactionSupport(true);
        // 初始化
        template.afterPropertiesSet();
        log.info("RedisTemplate配置完成, 使用序列化器: {}", "FastJson2RedisTemplate");

        return template;
    }

    /**
     * Created only when a RedisTemplate bean is present, either the one above or one the
     * application defines.
     */
    @Bean
    @ConditionalOnBean(RedisTemplate.class)
    public RedisTemplateClient redisTemplateClient(RedisTemplate<String, Object> redisTemplate) {
        return new RedisTemplateClient(componentRedisProperties, redisTemplate);
    }

}

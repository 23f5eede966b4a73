/*
 * Boots the auto-configuration against a live Redis and checks the client end to end. A record
 * value keeps its type and expiry through a cache round trip, and the loader runs only on a miss.
 * A held lock makes a nested tryLock time out and is freed even after a failing callback. A user
 * RedisTemplate replaces the default, and a property turns the component off.
 */
package com.norlarel.component.redis;

import com.norlarel.component.redis.autoconfigure.ComponentRedisAutoConfiguration;
import com.norlarel.component.redis.client.RedisCacheData;
import com.norlarel.component.redis.client.RedisTemplateClient;
import com.norlarel.component.redis.exception.RedisTryLockTimoOutException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The accepted prefix lets the serializer restore the test's own nested record, and the 200 ms
 * lock timeout keeps the nested lock attempt short.
 */
@SpringBootTest(classes = ComponentRedisAutoConfigurationTest.App.class, properties = {
        "norlarel.component.redis.auto-type-accept=com.norlarel.",
        "norlarel.component.redis.lock-timeout=200"})
class ComponentRedisAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    // Records compare by value, so equality after the round trip shows that the serializer rebuilt
    // the same type with the same fields.
    record Sample(String name, int count) {
    }

    @Autowired
    private RedisTemplateClient client;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Test
    void valueKeepsItsTypeAndIsCachedUntilDeleted() {
        client.setCacheObject("test:sample", new Sample("a", 2), 1, TimeUnit.MINUTES);
        Object read = client.getCacheObject("test:sample");
        assertThat(read).isEqualTo(new Sample("a", 2));
        // getExpire reports seconds, so a one-minute timeout reads between 1 and 60.
        assertThat(redisTemplate.getExpire("test:sample")).isBetween(1L, 60L);
        assertThat(client.deleteObject("test:sample")).isTrue();
        // The cast to Object gives the generic getCacheObject a concrete type for the assertion
        // overload.
        assertThat((Object) client.getCacheObject("test:sample")).isNull();
    }

    @Test
    void loaderRunsOnMissOnlyWithItsTimeout() {
        // Starts from a miss even if an earlier run left the key behind.
        client.deleteObject("test:loaded");
        AtomicInteger loads = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            Sample sample = client.getCacheObject("test:loaded", () -> {
                loads.incrementAndGet();
                return new RedisCacheData<>(new Sample("loaded", 1), 30, TimeUnit.SECONDS);
            });
            assertThat(sample).isEqualTo(new Sample("loaded", 1));
        }
        // Two calls and one load: the first call misses and stores, and the second reads the
        // stored value.
        assertThat(loads).hasValue(1);
        // The 30-second timeout from RedisCacheData is the one that ends up on the key.
        assertThat(redisTemplate.getExpire("test:loaded")).isBetween(1L, 30L);
    }

    @Test
    void heldLockTimesOutAndIsFreedAfterApply() {
        AtomicInteger runs = new AtomicInteger();
        // The inner tryLock on the same key runs while the outer call holds it. It waits out the
        // 200 ms timeout and throws with the prefixed key lock:test. The outer callback then
        // returns normally and releases the lock.
        client.tryLock("test", () -> assertThatThrownBy(() -> client.tryLock("test", runs::incrementAndGet))
                .isInstanceOfSatisfying(RedisTryLockTimoOutException.class,
                        e -> assertThat(e.getLockKey()).isEqualTo("lock:test")));
        assertThat(runs).hasValue(0);

        // The callback's exception passes through tryLock unchanged, yet the release in finally
        // still frees the key for the next call.
        assertThatThrownBy(() -> client.tryLock("test", () -> {
            throw new IllegalStateException("apply failed");
        })).isInstanceOf(IllegalStateException.class);
        client.tryLock("test", runs::incrementAndGet);
        assertThat(runs).hasValue(1);
        // After the last release, no lock key is left behind.
        assertThat(redisTemplate.hasKey("lock:test")).isFalse();
    }

    @Test
    void ownTemplateTakesItsPlaceAndComponentCanBeTurnedOff() {
        // A plain context runner gives each variant its own context holding only these two
        // auto-configurations.
        ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(
                AutoConfigurations.of(RedisAutoConfiguration.class, ComponentRedisAutoConfiguration.class));
        // The user bean named redisTemplate is the one in the context, and the client is still
        // created alongside it.
        runner.withUserConfiguration(OwnTemplate.class).run(context -> assertThat(context)
                .hasSingleBean(RedisTemplateClient.class)
                .getBean("redisTemplate").isSameAs(OwnTemplate.TEMPLATE));
        runner.withPropertyValues("norlarel.component.redis.auto-configure=false")
                .run(context -> assertThat(context).doesNotHaveBean(RedisTemplateClient.class));
    }

    @Configuration
    static class OwnTemplate {

        /**
         * Held statically so the assertion can compare the context bean by identity.
         */
        static final RedisTemplate<String, Object> TEMPLATE = new RedisTemplate<>();

        @Bean
        RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
            TEMPLATE.setConnectionFactory(connectionFactory);
            return TEMPLATE;
        }
    }
}

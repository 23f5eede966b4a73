/*
 * Runs the app with the Redis switch turned off and checks that login then answers with a session
 * cookie, which alone identifies the user on later requests.
 */
package com.norlarel.component.example;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "norlarel.component.security.authenticate.redis-auto-enabled=false")
class SessionModeTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void loginSessionCookieOpensCurrentUser() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> login = rest.postForEntity("/login",
                new HttpEntity<>("{\"username\":\"guest\",\"password\":\"123456\"}", headers), String.class);
        // getFirst returns only the first Set-Cookie header, which must be the session cookie.
        String cookie = login.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        assertThat(cookie).startsWith("JSESSIONID=");

        HttpHeaders session = new HttpHeaders();
        // Only the name=value pair before the first semicolon is sent back, which drops cookie
        // attributes such as Path.
        session.add(HttpHeaders.COOKIE, cookie.split(";")[0]);
        assertThat(rest.exchange("/user/me", HttpMethod.GET, new HttpEntity<>(session), String.class).getBody())
                .contains("\"username\":\"guest\"");
        // The same request without the cookie is expected to be refused.
        assertThat(rest.getForObject("/user/me", String.class)).contains("Unauthorized");
    }
}

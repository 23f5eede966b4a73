/*
 * Boots the example on a random port and drives its HTTP endpoints through TestRestTemplate,
 * parsing every answer body into a fastjson2 JSONObject. The helpers build on one another: call
 * sends any request, login posts a JSON credentials body, bearer builds an Authorization header
 * and get issues a bearer-authenticated GET. Most tests log in first and reuse the token taken
 * from the answer's data field.
 */
package com.norlarel.component.example;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.norlarel.component.security.handler.DefaultSecurityJwtHandler;
import com.norlarel.component.security.service.model.LoginUser;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * HTTP jobs of the example in Redis mode, as configured in application.yml.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * Error statuses come back as a body rather than an exception, so tests can assert on the
     * fields of the parsed error.
     */
    private JSONObject call(HttpMethod method, String path, HttpHeaders headers, String body) {
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(body, headers), String.class).getBody());
    }

    private JSONObject login(String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return call(HttpMethod.POST, "/login", headers,
                new JSONObject().fluentPut("username", username).fluentPut("password", password).toJSONString());
    }

    private static HttpHeaders bearer(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }

    private JSONObject get(String path, String token) {
        return call(HttpMethod.GET, path, bearer(token), null);
    }

    @Test
    void loginAnswersTokenAndRefusesBlankPassword() {
        JSONObject answer = login("editor", "123456");
        assertThat(answer.getIntValue("code")).isEqualTo(200);
        assertThat(answer.getString("data")).isNotBlank();
        // A blank password is expected to yield a body carrying status 500, not the code field of
        // a normal answer.
        assertThat(login("editor", "").getIntValue("status")).isEqualTo(500);
    }

    @Test
    void bodyThatIsNotJsonAnswers400() {
        // The body is plain text sent with no content type, and the expected answer is code 400.
        assertThat(call(HttpMethod.POST, "/login", new HttpHeaders(), "not json").getIntValue("code")).isEqualTo(400);
    }

    @Test
    void tokenOpensCurrentUserAndForgedTokenIsUnauthorized() {
        String token = login("editor", "123456").getString("data");
        // userId 2 matches the editor record in ExampleUserDetailService.
        assertThat(get("/user/me", token).getJSONObject("data")).containsEntry("username", "editor").containsEntry("userId", 2);

        // A token made by a handler created outside the Spring context, for an empty user, must be
        // rejected with 403 and Unauthorized.
        String forged = new DefaultSecurityJwtHandler().generateToken(new LoginUser(), "forged");
        assertThat(get("/user/me", forged)).containsEntry("code", 403).containsEntry("message", "Unauthorized");
    }

    @Test
    void anonymousPathNeedsNoToken() {
        // Sending no headers at all shows that /hello needs no token while /user/me does.
        assertThat(call(HttpMethod.GET, "/hello", null, null)).containsEntry("data", "hello");
        assertThat(call(HttpMethod.GET, "/user/me", null, null)).containsEntry("message", "Unauthorized");
    }

    @Test
    void permissionPathDeniesUserWithoutItAndLetsSuperRoleIn() {
        // guest has no roles or permissions and is denied. admin holds only the super_admin role
        // and no permissions, yet still reaches the endpoint.
        assertThat(get("/article/edit", login("guest", "123456").getString("data")))
                .containsEntry("code", 403).containsEntry("message", "Access Denied");
        assertThat(get("/article/edit", login("admin", "123456").getString("data"))).containsEntry("data", "edited");
    }

    @Test
    void logoutEndsToken() {
        String token = login("guest", "123456").getString("data");
        assertThat(call(HttpMethod.POST, "/logout", bearer(token), null)).containsEntry("code", 200);
        // After logout the same token is refused.
        assertThat(get("/user/me", token)).containsEntry("message", "Unauthorized");
    }

    @Test
    void grantTypeLoginWorksAndUnknownGrantTypeIsRefused() {
        // 13800000001 is admin's phone, which PhoneAuthenticateHandler reads from the query
        // parameter; mail has no handler in this example and is expected to be refused.
        String token = call(HttpMethod.POST, "/oauth/phone?phone=13800000001", null, null).getString("data");
        assertThat(get("/user/me", token).getJSONObject("data")).containsEntry("username", "admin");
        assertThat(call(HttpMethod.POST, "/oauth/mail?phone=13800000001", null, null)).containsEntry("message", "Unauthorized");
    }
}

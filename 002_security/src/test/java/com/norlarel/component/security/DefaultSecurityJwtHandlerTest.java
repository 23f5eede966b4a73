/*
 * Checks that a token from DefaultSecurityJwtHandler validates only with the secret that signed it
 * and carries the same uid that was set on the user. It also checks that the token fails once its
 * payload is swapped or when the text is not a JWT.
 */
package com.norlarel.component.security;

import com.norlarel.component.security.handler.DefaultSecurityJwtHandler;
import com.norlarel.component.security.service.model.LoginUser;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class DefaultSecurityJwtHandlerTest {

    private final DefaultSecurityJwtHandler handler = new DefaultSecurityJwtHandler();

    @Test
    void onlyItsOwnUnalteredTokenIsValidAndCarriesTheUid() {
        LoginUser loginUser = new LoginUser();
        String token = handler.generateToken(loginUser, "secret-one");

        assertThat(handler.validateToken(token, "secret-one")).isTrue();
        assertThat(handler.getTokenUid(token)).isNotBlank().isEqualTo(loginUser.getToken());

        assertThat(handler.validateToken(token, "secret-two")).isFalse();
        String[] parts = token.split("\\.");
        // Keeps this token's header and signature but takes another token's payload, so the
        // signature no longer matches.
        String altered = parts[0] + "." + handler.generateToken(new LoginUser(), "x").split("\\.")[1] + "." + parts[2];
        assertThat(handler.validateToken(altered, "secret-one")).isFalse();
        assertThat(handler.validateToken("not-a-jwt", "secret-one")).isFalse();
    }
}

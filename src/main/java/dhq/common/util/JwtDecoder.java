package dhq.common.util;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads a claim from a JWT's payload (the token's signature is not checked here: the server checks
 * the token it is given).
 */
public class JwtDecoder {

    /** The claim's value as text, or null when the token or the claim can't be read. */
    public static String extractValueFromIdentityToken(String token, String claim) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2)
                return null;
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            return json.has(claim) ? json.getString(claim) : null;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Builds an authorisation form whose assertion field is a JWT made from the header and payload
 * template in properties.assertion.template. setLockCode must be called before toString, which
 * signs the token with the lock code and serialises the template fields plus the assertion.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.TextCodec;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthIntentForm extends IntentForm {
    private static final String tag = AuthIntentForm.class.getSimpleName();
    private Map properties;
    private Map template2;
    private Map payload;
    private ImmutableMap head;
    private String lockCode;
    private final String keyId;

    public AuthIntentForm(ReadableRepresentation r) {
        super(r);
        properties = (Map) r.getValue("properties");
        if(properties != null) {
            template2 = (Map) ((Map) properties.get("assertion")).get("template");
            // The payload is copied into a mutable map, so callers of getPayload can change claims
            // before toString, while the header is kept as an immutable copy.
            payload = Maps.newHashMap((Map) template2.get("payload"));
            head = ImmutableMap.copyOf((Map) template2.get("header"));
        }
        keyId = (String) r.getValue("jwtKeyId");
    }

    public Map getHead() {
        return head;
    }

    public Map getPayload() {
        return payload;
    }

    public void setLockCode(String code) {
        // Null is stored as an empty string, so after any call the code counts as set for signing
        // and validation.
        this.lockCode = (code != null) ? code : "";
    }

    @Override
    public String toString() {
        Claims claims = Jwts.claims(payload);
        JwtBuilder jwtBuilder= Jwts.builder().setClaims(claims).setHeader(Maps.newHashMap(head));

        // The algorithm comes from the header's alg value; the lock code is Base64-encoded because
        // this jjwt overload expects a Base64 key, so the lock code's own bytes become the key.
        if(lockCode != null) jwtBuilder.signWith(
                SignatureAlgorithm.forName((String) head.get("alg")),
                TextCodec.BASE64.encode(lockCode));

        String jwt = jwtBuilder.compact();

        Map map = new LinkedHashMap();
        // Insertion order puts the template fields first and the assertion last, unless the
        // template already has an assertion key; that key keeps its place but takes the JWT.
        map.putAll(getTemplate()); // add template fields first
        map.put("assertion", jwt); // add computed JWT as value

        validateFormData(map);
        StringBuilder stringBuilder = new StringBuilder();
        putMapToForm(map, stringBuilder);

        return stringBuilder.toString();
    }

    @Override
    public boolean validateFormData(Map map) {
        boolean isValid;

        if(lockCode == null) {
            isValid = false;
            Log.e(tag, "Lock code is not set");
        } else if(!map.containsKey("assertion")) {
            isValid = false;
            Log.w(tag, "Form is missing assertion field: assertion");
        } else {
            isValid = super.validateFormData(map);
        }

        return isValid;
    }
}

/*
 * Models a playback-session form for extending, bookmarking or expiring a session. The constructor
 * picks a FormType from the form's type string. The caller then sets the value, and toString
 * builds the JSON request body from the template plus that value.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.JsonHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SessionForm extends IntentForm implements Serializable {

    public static final String HAL_KEY_BOOKMARK_FORM = "xrtv:bookmark-form";
    public static final String HAL_KEY_EXTEND_FORM = "xrtv:extend-form";
    public static final String HAL_KEY_EXPIRE_FORM = "xrtv:expire-form";

    public static enum FormType {
        EXTEND,
        BOOKMARK,
        EXPIRE;
    }

    private SessionForm.FormType formType;

    private String value;

    public SessionForm(final ReadableRepresentation readableRepresentation) {

        super(readableRepresentation);

        // The checks run in this order, so a type containing both "bookmark" and "expire" counts
        // as BOOKMARK; if nothing matches, formType stays null.
        if (this.getType().contains("bookmark")) {
            this.formType = SessionForm.FormType.BOOKMARK;

        } else if (this.getType().contains("expire")) {
            this.formType = SessionForm.FormType.EXPIRE;

        } else if (this.getType().contains("extend")) {
            this.formType = SessionForm.FormType.EXTEND;
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        Map<String, Object> content = new HashMap<>();
        // Copies the template into a new map so that the value added below leaves the template
        // itself unchanged.
        content.putAll(getTemplate());

        // EXTEND sends the value as "length", while BOOKMARK and EXPIRE send it as "position"; for
        // example, a bookmark with value "120" adds "position":"120".
        switch (formType) {
            case EXTEND:
                content.put("length", value);
                break;
            case BOOKMARK:
            case EXPIRE:
                content.put("position", value);
                break;
        }
        validateFormData(content);

        String body = null;
        final ObjectMapper objectmMapper = JsonHelper.getObjectMapper();

        try {
            body = objectmMapper.writeValueAsString(content);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // Null if Jackson failed to serialise the map.
        return body;
    }

    @Override
    public boolean validateFormData(final Map f) {

        // A null or empty value fails here before the superclass checks run.
        if (Strings.isNullOrEmpty(value)) {
            return false;
        }
        return super.validateFormData(f);
    }

}

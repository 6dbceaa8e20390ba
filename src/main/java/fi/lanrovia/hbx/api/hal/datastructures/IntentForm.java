/*
 * Parses a HAL form description into an immutable template, a target href, a content type, an HTTP
 * method and a list of selectable target options, and lets a caller pick one option and render the
 * form. The constructor reads the template, then walks the nested properties, target and options
 * maps, and passes each raw option through the overridable createOptionFrom hook. The selection is
 * kept as an index into the options list, where -1 means none. toString merges the template with
 * the chosen option's value into JSON.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.support.annotation.NonNull;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.JsonHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class IntentForm implements Serializable
{
    protected static final String KEY_HREF = "href";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_METHOD = "method";
    protected static final String KEY_TEMPLATE = "template";
    protected static final String KEY_PROPERTIES = "properties";
    protected static final String KEY_TARGET = "target";
    protected static final String KEY_OPTIONS = "options";

    private static final String TAG = IntentForm.class.getSimpleName();

    private final ImmutableMap template;
    private final String href;
    private final String type;
    private final String method;
    protected final ImmutableList options;

    /**
     * -1 means nothing is chosen; the public setters only ever store an index within
     * 0..options.size()-1.
     */
    protected int selectedOption = -1;


    public IntentForm(ReadableRepresentation representation)
    {
        if (representation.getProperties().containsKey(KEY_TEMPLATE))
        {
            // Copy into an immutable map
            this.template = ImmutableMap.copyOf((Map) representation.getValue(KEY_TEMPLATE));
        }
        else
        {
            this.template = ImmutableMap.of();
        }

        this.method = (String) representation.getValue(KEY_METHOD);
        this.href = (String) representation.getValue(KEY_HREF);
        this.type = (String) representation.getValue(KEY_TYPE);

        // Options sit two levels deep, under properties and then target; a missing level at any
        // depth leaves the options list empty rather than failing.
        Map props = representation.getProperties().containsKey(KEY_PROPERTIES)
                ? (Map) representation.getValue(KEY_PROPERTIES) : null;

        Map<String, Object> targets = props != null ? (Map) props.get(KEY_TARGET) : null;

        ImmutableList.Builder<Option> optionsBuilder = ImmutableList.builder();

        if (targets != null)
        {
            List<Map> options = (List<Map>) targets.get(KEY_OPTIONS);

            if (options != null)
            {
                for (Map option : options)
                {
                    Option anOption = createOptionFrom(option);
                    optionsBuilder.add(anOption);
                }
            }
        }

        this.options = optionsBuilder.build();
    }

    /**
     * Called once per raw option map while the constructor runs, so subclasses can return an
     * Option subtype; because it runs before any subclass constructor body, an override cannot
     * rely on subclass fields.
     */
    protected Option createOptionFrom(Map option)
    {
        return new Option(option);
    }

    public String getHref()
    {
        return href;
    }

    public String getMethod()
    {
        return method;
    }

    public ImmutableList getOptions()
    {
        return options;
    }

    public Optional getSelectedOption()
    {
        return selectedOption < 0 ? Optional.absent() : Optional.of(options.get(selectedOption));
    }

    public int getSelectedOptionIndex()
    {
        return selectedOption;
    }

    public ImmutableMap getTemplate()
    {
        return template;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Appends each entry as URL-encoded key=value and adds '&' only when the builder already holds
     * text, so it can extend an existing query. For example, {q: "a b"} on an empty builder gives
     * "q=a+b", and a null value becomes "null" through String.valueOf.
     */
    protected void putMapToForm(Map map, StringBuilder form)
    {
        for (Map.Entry<String, Object> entry : (Set<Map.Entry>) map.entrySet())
        {
            if (form.length() != 0)
            {
                form.append('&');
            }

            try
            {
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                form.append('=');
                form.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Joins entries the same way as putMapToForm but without encoding, so a '&' or '=' inside a
     * key or value passes through unchanged, and a null value is appended as the text "null".
     */
    protected void putMapToFormNotEncoded(Map map, StringBuilder form)
    {
        for (Map.Entry<String, Object> entry : (Set<Map.Entry>) map.entrySet())
        {
            if (form.length() != 0)
            {
                form.append('&');
            }

            form.append(entry.getKey());
            form.append('=');
            form.append(entry.getValue());
        }
    }

    public void setSelectedOption(int selectedOption)
    {
        // Rejects both negative indexes and indexes past the end, so -1 cannot be passed here to
        // clear a choice.
        if (selectedOption < 0 || selectedOption >= options.size())
        {
            throw new IndexOutOfBoundsException("Invalid option index selected");
        }

        this.selectedOption = selectedOption;
    }

    public void setSelectedOption(@NonNull Option option)
    {
        // Option does not override equals, so indexOf matches by identity: pass an instance taken
        // from getOptions, not a new Option built from equal data.
        int idx = this.options.indexOf(option);

        if (idx < 0)
        {
            throw new IllegalArgumentException("The selected target is not present in this form.");
        }

        this.setSelectedOption(idx);
    }

    @Override
    public String toString()
    {
        // A mutable copy lets "target" be added; the selected option's value replaces any template
        // entry under that same key.
        Map<String, Object> formData = new HashMap<>();

        formData.putAll(this.getTemplate());

        if (this.getSelectedOption().isPresent())
        {
            formData.put("target", ((Option) this.getSelectedOption().get()).getValue());
        }

        // The boolean result does not stop serialization; a missing key only produces a log
        // warning.
        validateFormData(formData);

        ObjectMapper mapper = JsonHelper.getObjectMapper();
        String ret = null;
        try
        {
            ret = mapper.writeValueAsString(formData);
        }
        catch (JsonProcessingException e)
        {
            // If serialization fails, the stack trace is printed and toString returns null.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns false at the first template key missing from targetMap, after logging it. Extra keys
     * in targetMap are allowed, and an empty template always passes.
     */
    public boolean validateFormData(Map targetMap)
    {
        for (String key : (Set<String>) this.getTemplate().keySet())
        {
            if (!targetMap.containsKey(key))
            {
                Log.w(TAG, "Form data does not contain template key: " + key);

                return false;
            }
        }

        return true;
    }

    public static class Option implements Serializable
    {
        protected static final String KEY_LABEL = "label";
        protected static final String KEY_VALUE = "value";
        protected static final String KEY_HREF = "href";


        private final String value;
        private final String href;
        private final Type type;
        private final String label;


        public Option(Map option)
        {
            this.label = (String) option.get(KEY_LABEL);
            this.value = (String) option.get(KEY_VALUE);
            this.href = (String) option.get(KEY_HREF);

            // This is an exact, case-sensitive match: only the label "network" gives NETWORK, and
            // any other label, including null, gives DEVICE.
            if ("network".equals(getLabel()))
            {
                type = Type.NETWORK;
            }
            else
            {
                type = Type.DEVICE;
            }
        }

        public String getHref()
        {
            return href;
        }

        public String getLabel()
        {
            return label;
        }

        public Type getType()
        {
            return type;
        }

        public String getValue()
        {
            return value;
        }

        public enum Type
        {
            DEVICE,
            NETWORK,
        }
    }
}

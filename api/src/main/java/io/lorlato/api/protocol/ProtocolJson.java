package io.lorlato.api.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The one JSON mapping both ends of the protocol use. */
public final class ProtocolJson {

    /**
     * Unknown properties and enum values are ignored, nulls are not written, and a JSON null
     * leaves a field at its default (so lists stay empty rather than null).
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
        .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        .setDefaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP));

    private ProtocolJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}

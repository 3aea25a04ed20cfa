/*
 * Checks VirtBuilderRegistry lookups over a SoapUI builder and a Swagger builder. Parameters after
 * a semicolon and letter case are ignored, an unknown or null content type finds no builder, and
 * getContentTypes includes all four known types.
 */
package com.welvitro.virtserver.virt;

import com.welvitro.virtserver.virt.impl.SoapUIVirtBuilder;
import com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VirtBuilderRegistryTest {

    /**
     * The builders get null dependencies, which is enough for content-type lookups.
     */
    private final VirtBuilderRegistry registry = new VirtBuilderRegistry(
            Set.of(new SoapUIVirtBuilder(null, null), new SwaggerVirtBuilder(null, null, null)));

    @Test
    void picksTheBuilderByContentTypeIgnoringParametersAndCase() {
        assertInstanceOf(SwaggerVirtBuilder.class, registry.getVirtBuilder("application/swagger+json; charset=UTF-8"));
        assertInstanceOf(SwaggerVirtBuilder.class, registry.getVirtBuilder("application/swagger+yaml"));
        assertInstanceOf(SoapUIVirtBuilder.class, registry.getVirtBuilder("Application/Zip"));
        assertInstanceOf(SoapUIVirtBuilder.class, registry.getVirtBuilder(SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE));
    }

    @Test
    void unknownOrMissingTypeHasNoBuilderAndTheKnownTypesAreListed() {
        assertNull(registry.getVirtBuilder("application/json"));
        assertNull(registry.getVirtBuilder(null));
        assertTrue(registry.getContentTypes().containsAll(List.of("application/swagger+json", "application/swagger+yaml",
                "application/zip", SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE)));
    }
}

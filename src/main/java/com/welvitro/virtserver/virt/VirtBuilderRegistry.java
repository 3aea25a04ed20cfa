package com.welvitro.virtserver.virt;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Picks the VirtBuilder for a content type among the bound builders. The type is matched without
 * its parameters and ignoring case, so "application/swagger+json; charset=UTF-8" finds the
 * builder declaring "application/swagger+json".
 */
public class VirtBuilderRegistry {

    private final Set<VirtBuilder> virtBuilders;

    @Inject
    public VirtBuilderRegistry(Set<VirtBuilder> virtBuilders) {
        this.virtBuilders = virtBuilders;
    }

    /**
     * Returns null when the content type is null or no builder declares it.
     */
    public VirtBuilder getVirtBuilder(String contentType) {
        if (contentType == null) {
            return null;
        }
        String mediaType = contentType.split(";", 2)[0].trim();
        for (VirtBuilder virtBuilder : virtBuilders) {
            for (String type : virtBuilder.getContentTypes()) {
                if (type.equalsIgnoreCase(mediaType)) {
                    return virtBuilder;
                }
            }
        }
        return null;
    }

    public List<String> getContentTypes() {
        List<String> contentTypes = new ArrayList<>();
        virtBuilders.forEach(virtBuilder -> contentTypes.addAll(virtBuilder.getContentTypes()));
        return contentTypes;
    }
}

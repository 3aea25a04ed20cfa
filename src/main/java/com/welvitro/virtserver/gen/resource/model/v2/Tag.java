package com.welvitro.virtserver.gen.resource.model.v2;

/**
 * A tag, identified by its name; the same JSON as the v3 tag.
 */
public class Tag extends com.welvitro.virtserver.gen.resource.model.v3.Tag {
}

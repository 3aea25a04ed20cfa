package com.welvitro.virtserver.gen.resource.model.v1;

/**
 * The port and auto-start flag of a deployment; the same JSON as the v1.2 metadata.
 */
public class Metadata extends com.welvitro.virtserver.gen.resource.model.v2.Metadata {
}

package com.welvitro.virtserver.resources.model;

/**
 * Name and size in bytes of one file in the virt log directory, as listed by the HAR endpoint.
 */
public class HarLogFile {
    private final String name;
    private final long size;

    public HarLogFile(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}

package com.garvatia.jdf.example;

/**
 * The sequence row that SequenceKeyGenerator writes: its String property gets the sequence's
 * name and its long property the next value.
 */
public class Sequence {
    private String name;
    private long nextId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNextId() {
        return nextId;
    }

    public void setNextId(long nextId) {
        this.nextId = nextId;
    }
}

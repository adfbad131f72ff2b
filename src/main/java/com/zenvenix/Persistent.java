package com.zenvenix;

/**
 * The base class for persistent classes built from schema code 'P'. All of
 * its behaviour comes from DynamicPersistent.
 */
public abstract class Persistent extends com.zenvenix.util.DynamicPersistent
{
    protected Persistent(ClassInfo ci) { super(ci); }
}

package com.zenvenix.util;

import java.util.LinkedHashSet;

/**
 * A set of index descriptors.
 */
public class IndexDescriptorSet extends LinkedHashSet
{
}

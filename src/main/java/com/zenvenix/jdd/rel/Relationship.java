package com.zenvenix.jdd.rel;

import com.zenvenix.jdd.Type;

/**
 * A relationship between entity types. A relationship knows the type
 * it is defined on, the related type and, where there is one, its inverse.
 */
public interface Relationship {
 
     
    public String name();
   public String comment();
   public Type definedOnType();
 
   public Type relatedType();
   /**
    * May be null, as in MultiEntityAttribute.
    */
   public Relationship inverse();
 
}

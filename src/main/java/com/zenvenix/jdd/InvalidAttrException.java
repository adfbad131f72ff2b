/*
 * Unchecked error for an unknown attribute name or an out-of-range value.
 */
package com.zenvenix.jdd;

public class InvalidAttrException extends RuntimeException {

    public InvalidAttrException(){
        super();
    }

    public InvalidAttrException(String msg){
        super(msg);
    }

}

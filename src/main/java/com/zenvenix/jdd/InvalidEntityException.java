/*
 * Unchecked exception, optionally with a message, needing no throws clause.
 */
package com.zenvenix.jdd;

public class InvalidEntityException extends RuntimeException {

    public InvalidEntityException(){
        super();
    }

    public InvalidEntityException(String msg) {
        super(msg);
    }

}

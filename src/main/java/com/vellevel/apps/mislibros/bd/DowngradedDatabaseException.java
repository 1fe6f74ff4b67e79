/*
 * Unchecked exception that carries only a message and adds no fields.
 */
package com.vellevel.apps.mislibros.bd;

public class DowngradedDatabaseException extends RuntimeException{

    public DowngradedDatabaseException(final String errorMessage){
        super(errorMessage);
    }
}

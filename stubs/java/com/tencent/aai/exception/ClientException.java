// Stand-in for the Tencent Cloud speech recognition (AAI) SDK: the checked client-side error.
package com.tencent.aai.exception;

/**
 * Thrown by audio sources and the recogniser; carries its ClientExceptionType.
 */
public class ClientException extends Exception {

    public final ClientExceptionType type;

    public ClientException(ClientExceptionType type) {
        super(type.code + " " + type.message);
        this.type = type;
    }
}

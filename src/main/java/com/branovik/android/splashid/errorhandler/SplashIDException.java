/*
 * An application exception that carries a numeric category from ExceptionType and a string error
 * code alongside the usual message and cause. Both extra values are final, set once by the
 * constructor.
 */
package com.branovik.android.splashid.errorhandler;

/**
 * This class is used to handle the app specific exceptions.
 */

public class SplashIDException extends  Exception{

    private static final long serialVersionUID = -4663446827243548954L;
    /**
     * Holds one of the ExceptionType values, or -1 when built by the no-argument or Throwable-only
     * constructor.
     */
    private final int execptionType;
    private final String errorCode;

    /**
     * Interface fields are implicitly public static final. The constructors store whatever int
     * they are given, without checking it against this list.
     */
    public interface ExceptionType {
        int HTTP_CONNECTION_EXCEPTION = 1025;
        int VALIDATION_EXCEPTION = 1024;
        int SERVER_RESPONSE_EXCEPTION = 1026;
        int DEVICE_EXCEPTION =1027;
        int PARSER_EXCEPTION = 1028;
        int DATABASE_EXCEPTION = 1029;
        int PERMISSION_DENIED = 1030;
        int FILE_NOT_FOUND = 1031;
        int FILE_IO_EXCEPTION = 1032;
        int SERVER_IO_EXCEPTION = 1033;
        int CLOUDFLARE_EXCEPTION = 1065;
    }

    public SplashIDException() {
        super();
        execptionType=-1;
        errorCode=null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getExecptionType() {
        return execptionType;
    }

    public SplashIDException(int exceptionType,String errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        execptionType=exceptionType;
        this.errorCode = errorCode;
    }

    public SplashIDException(int exceptionType,String errorCode, String detailMessage) {
        super(detailMessage);
        execptionType=exceptionType;
        this.errorCode = errorCode;
    }

    /**
     * Throwable(Throwable) takes its message from the cause's toString(). The category and error
     * code stay at -1 and null.
     */
    public SplashIDException(Throwable throwable) {
        super(throwable);
        execptionType=-1;
        errorCode=null;
    }
}

/*
 * Unchecked exception carrying only a message, so throwing methods need not declare it.
 */
package com.yk.weixinmp.exception;

public class ServiceException extends RuntimeException
{
    public ServiceException(String msg)
    {
        super(msg);
    }
}

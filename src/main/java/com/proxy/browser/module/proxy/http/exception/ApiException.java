/*
 * Runtime exception that carries the server's nonzero ret as state alongside the message; toString
 * prints both, so state 3 with message x gives [state:3,desc:x].
 */
package com.proxy.browser.module.proxy.http.exception;

/**
 * 接口错误异常
 */
public class ApiException extends RuntimeException {
    private int state;

    /**
     * @param state
     *            响应状态
     * @param detailMessage
     *            错误描述
     */
    public ApiException(final int state, final String detailMessage) {
        super(detailMessage);
        this.state = state;
    }

    @Override
    public String toString() {
        return "[" + "state:" + state + ",desc:" + getMessage() + "]";
    }
}

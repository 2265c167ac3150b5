// Stand-in for FastBle (com.clj.fastble): a connection or an operation that got no answer in its configured time.
package com.clj.fastble.exception;

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }
}

/*
 * Exception that keeps the AOI message which failed, with a text that starts with the status code
 * value given to the base constructor.
 */
package com.synolor.gegw.aoi.exception;

import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.StatusCode;

public class AOIMessageException extends AOIException {
	public IAoiMessage msg;

    @Override
    public String getMessage() {
        return this.statusCode.value() + " " + super.getMessage();
    }

    public AOIMessageException(IAoiMessage msg, StatusCode statusCode) {
        super(statusCode);
        this.msg = msg;
    }
}

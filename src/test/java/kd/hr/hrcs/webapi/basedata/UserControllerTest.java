/*
 * Tests getUserInfo: over HTTP it answers the user the host puts in the request context, and a
 * direct call reports an unknown user or an empty context by error code.
 */
package kd.hr.hrcs.webapi.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.hr.hrcs.webapi.basedata.model.UserResult;
import stub.HostTest;

class UserControllerTest extends HostTest {

    @Test
    void answersTheProxyUser() throws IOException {
        assertEquals("{\"status\":true,\"data\":{\"number\":\"openapi-proxy\",\"name\":\"OpenAPI proxy user\"}}",
                get("/openapi/base/getUserInfo"));
    }

    @Test
    void answersUserErrors() {
        // No user has id 999, so the answer is USER_NOT_FOUND with the id in its message.
        RequestContext.set(new RequestContext(999L));
        CustomApiResult<UserResult> missing = new UserController().getUserInfo();
        assertEquals("USER_NOT_FOUND", missing.getErrorCode());
        assertEquals("用户信息不存在，userId=999", missing.getMessage());

        // A user id of 0 counts as an empty context, the same as no context at all.
        RequestContext.set(new RequestContext(0L));
        assertEquals("USER_CTX_EMPTY", new UserController().getUserInfo().getErrorCode());
        RequestContext.set(null);
        assertEquals("USER_CTX_EMPTY", new UserController().getUserInfo().getErrorCode());
    }
}

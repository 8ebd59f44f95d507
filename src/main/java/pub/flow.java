package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import wm.server.net.HTTPResponse;

/**
 * The server's own services that shape the HTTP answer of the request being served; outside an
 * HTTP request they change nothing.
 */
public class flow {

    /**
     * Sets the status of the answer: responseCode, a number from 100 to 599. The HTTP server sends
     * the standard reason phrase of the status, so reasonPhrase is not used.
     */
    public static void setResponseCode(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String code = IDataUtil.getString(c, "responseCode");
        c.destroy();
        int status;
        try {
            status = Integer.parseInt(code.trim());
        } catch (NullPointerException | NumberFormatException e) {
            status = 0;
        }
        if (status < 100 || status > 599) {
            throw new ServiceException("responseCode is not an HTTP status: " + code);
        }
        HTTPResponse answer = HTTPResponse.current();
        if (answer != null) {
            answer.setStatus(status);
        }
    }

    /** Sets the header fieldName of the answer to fieldValue. */
    public static void setResponseHeader(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "fieldName");
        String value = IDataUtil.getString(c, "fieldValue");
        c.destroy();
        if (name == null || name.trim().isEmpty()) {
            throw new ServiceException("fieldName is missing");
        }
        HTTPResponse answer = HTTPResponse.current();
        if (answer != null) {
            answer.setHeader(name.trim(), value == null ? "" : value);
        }
    }
}

/*
 * Receives every mailbox request, takes the Identity, Code, MailBox and Mode headers plus the
 * client address, and hands them to the current Configuration. GET and POST both take the same
 * path, so the operation comes only from the Mode header. Any exception is logged and answered
 * with status 400 and the exception text.
 */
package valdetor.mailbox.server;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import valdetor.util.Debug;
import valdetor.util.NString;

/**
 * Dispatches on the Mode header: WRITE uploads the request body, READ downloads, COMPARE answers
 * whether a READ now would return exactly the request body.
 */
@SuppressWarnings("serial")
public class Servlet extends HttpServlet {
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws
        IOException, ServletException {
        if (request.getMethod().equals("POST")) {
            serviceRun(request, response);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws
        IOException, ServletException {
        if (request.getMethod().equals("GET")) {
            serviceRun(request, response);
        }
    }

    public void serviceRun(HttpServletRequest request,
                           HttpServletResponse response) throws IOException,
        ServletException {
        String strIdentity = request.getHeader("Identity");
        String strCode = request.getHeader("Code");
        String strMailBox = request.getHeader("MailBox");
        String strMode = request.getHeader("Mode");
        // This is the remote address the container reports, and the ip lists of access entries are
        // matched against it.
        String strIP = request.getRemoteAddr();

        try {
            // Fetched on every request, so an expired configuration reloads here before the
            // request is handled.
            Configuration c = Configuration.getInstance();

            if (NString.equals(strMode, "WRITE")) {
                c.upload(strMailBox, strIP, strIdentity, strCode, request, response);
            }
            else if (NString.equals(strMode, "READ")) {
                c.download(strMailBox, strIP, strIdentity, strCode, response);
            }
            else if (NString.equals(strMode, "COMPARE")) {
                c.compare(strMailBox, strIP, strIdentity, strCode, request, response);
            }
            else {
                Debug.getInstance().log("Was no READ/WRITE/COMPARE instruction: Mode=" + strMode);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Check headers - Mode");
            }
        }
        catch (Exception ex) {
            Debug.getInstance().log(ex);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Internal: " + ex);
        }
    }
}

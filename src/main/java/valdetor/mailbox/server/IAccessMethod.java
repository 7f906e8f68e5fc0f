package valdetor.mailbox.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Storage strategy for a mailbox; authorization is done by MailBox before these are called.
 */
public interface IAccessMethod {
    void upload(String strIP, String strIdentity, HttpServletRequest request,
                HttpServletResponse response) throws IOException;

    void download(String strIP, String strIdentity,
                  HttpServletResponse response) throws IOException;

    /**
     * Answers "true" when a READ now would return exactly the request body; changes nothing.
     */
    void compare(String strIP, String strIdentity, HttpServletRequest request,
                 HttpServletResponse response) throws IOException;
}

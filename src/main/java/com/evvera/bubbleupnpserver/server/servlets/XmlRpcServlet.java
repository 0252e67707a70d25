/*
 * Answers every XML-RPC call with a standard method-not-found fault, echoing the requested name.
 * Only POST is handled; other HTTP methods get HttpServlet's default refusal.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * The XML-RPC endpoint. The server offers no XML-RPC method, so every call (POST of a methodCall)
 * is answered with the XML-RPC fault for an unknown method; a body that is no methodCall gets 400.
 */
@SuppressWarnings("serial")
public class XmlRpcServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(XmlRpcServlet.class.getName());

    /**
     * Expects methodName directly after methodCall, with only whitespace between them. For
     * example, "<methodCall> <methodName>a.b</methodName>" yields "a.b".
     */
    private static final Pattern METHOD_NAME = Pattern.compile("<methodCall>\\s*<methodName>([^<]*)</methodName>");

    // the fault code for "requested method not found" of the XML-RPC interoperability fault codes
    private static final int METHOD_NOT_FOUND = -32601;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The whole body is read into one string before matching.
        Matcher m = METHOD_NAME.matcher(IOUtils.toString(request.getReader()));
        if (!m.find()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "not an XML-RPC methodCall");
            return;
        }
        String method = m.group(1).trim();
        logger.warning("unknown XML-RPC method: " + method);

        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        // The fault goes out with status 200 as a methodResponse, which is how XML-RPC reports
        // faults.
        response.getWriter().write(String.format("<?xml version=\"1.0\"?>\n<methodResponse><fault><value><struct>"
                + "<member><name>faultCode</name><value><int>%d</int></value></member>"
                + "<member><name>faultString</name><value><string>requested method not found: %s</string></value></member>"
                + "</struct></value></fault></methodResponse>\n", METHOD_NOT_FOUND, escape(method)));
    }

    private static String escape(String s) {
        // The ampersand is replaced first, so the "&" of the later entities is not escaped again.
        // For example, "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

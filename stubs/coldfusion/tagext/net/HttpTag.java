/*
 * Sends a request to the URL with any port, proxy, user agent, basic credentials and timeout
 * applied, then returns only the response body read as UTF-8, with links optionally made absolute;
 * ColdFusion's cfhttp tag can also use methods other than GET, reads the body in the charset the
 * response names, and returns the status code, headers and MIME type as well.
 */
package coldfusion.tagext.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ColdFusion's cfhttp tag: a real HTTP GET through java.net.
 */
public class HttpTag {

    private static final Pattern LINK = Pattern.compile("(?i)((?:href|src|action)\\s*=\\s*[\"'])([^\"'#]*)");

    private final String url;

    private boolean resolveurl;

    private String useragent;

    private int port = -1;

    private String username;

    private String password;

    private String proxyserver;

    private int proxyport = 80;

    private int timeout;

    private boolean deflate = true;

    private boolean throwonerror;

    public HttpTag(String url) {
        this.url = url;
    }

    public void setResolveurl(boolean resolveurl) {
        this.resolveurl = resolveurl;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxyport(int proxyport) {
        this.proxyport = proxyport;
    }

    public void setProxyserver(String proxyserver) {
        this.proxyserver = proxyserver;
    }

    /** timeout in seconds */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void disableDeflate() {
        this.deflate = false;
    }

    public void setThrowonerror(boolean throwonerror) {
        this.throwonerror = throwonerror;
    }

    public Response runCall() throws IOException {
        URL target = new URL(url);
        if (port > 0) {
            target = new URL(target.getProtocol(), target.getHost(), port, target.getFile());
        }
        Proxy proxy = null == proxyserver ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyserver, proxyport));
        HttpURLConnection con = (HttpURLConnection) target.openConnection(proxy);
        if (null != useragent) {
            con.setRequestProperty("User-Agent", useragent);
        }
        if (!deflate) {
            con.setRequestProperty("Accept-Encoding", "identity");
        }
        if (null != username) {
            String credentials = username + ":" + (null == password ? "" : password);
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (timeout > 0) {
            con.setConnectTimeout(timeout * 1000);
            con.setReadTimeout(timeout * 1000);
        }
        try {
            int status = con.getResponseCode();
            if (throwonerror && status >= 400) {
                throw new IOException("HTTP " + status + " " + con.getResponseMessage() + " from " + target);
            }
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            String content = null == in ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Response(resolveurl ? resolve(content, target) : content);
        } finally {
            con.disconnect();
        }
    }

    /** Makes the relative links of the page absolute against the URL that served it. */
    private static String resolve(String content, URL base) throws IOException {
        try {
            URI uri = base.toURI();
            Matcher m = LINK.matcher(content);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + uri.resolve(m.group(2).trim())));
            }
            return m.appendTail(sb).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static class Response {

        private final String filecontent;

        Response(String filecontent) {
            this.filecontent = filecontent;
        }

        public String getFilecontent() {
            return filecontent;
        }
    }
}

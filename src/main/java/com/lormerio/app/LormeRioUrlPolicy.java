/*
 * Classifies a raw URL string as in-app, system-intent or blocked, and carries the parsed URI with
 * allowed results. evaluate rejects malformed text first, parses it with java.net.URI, then
 * branches on the lowercased scheme. about:blank alone is in-app and a fixed set of schemes is
 * blocked. http and https must pass an authority check and the allowHttp switch. Any other
 * absolute URI with a non-empty scheme-specific part goes to the system. Blocked decisions carry a
 * null URI.
 */
package com.lormerio.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class LormeRioUrlPolicy {

    private static final Set<String> BLOCKED_SCHEMES = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("javascript", "data", "file", "content", "blob")
    ));

    private final boolean allowHttp;

    public LormeRioUrlPolicy(boolean allowHttp) {
        this.allowHttp = allowHttp;
    }

    /** 统一判定 URL 应在应用内加载、交给系统处理还是拦截。 */
    public Decision evaluate(String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty() || !rawUrl.equals(rawUrl.trim())
                || containsWhitespaceOrControl(rawUrl)) {
            return Decision.blocked();
        }

        URI uri;
        try {
            uri = new URI(rawUrl);
        } catch (URISyntaxException ignored) {
            // 无法解析的 URI 一律拦截。
            return Decision.blocked();
        }

        String scheme = uri.getScheme();
        if (!uri.isAbsolute() || scheme == null) {
            return Decision.blocked();
        }
        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);

        // The check uses the raw text, so only the exact string about:blank passes, in any letter
        // case; about:blank#x or about:srcdoc is blocked.
        if ("about".equals(normalizedScheme)) {
            return "about:blank".equalsIgnoreCase(rawUrl)
                    ? Decision.allowed(Action.IN_APP, uri)
                    : Decision.blocked();
        }

        if (BLOCKED_SCHEMES.contains(normalizedScheme)) {
            return Decision.blocked();
        }

        if ("https".equals(normalizedScheme) || "http".equals(normalizedScheme)) {
            return evaluateWebUri(uri, normalizedScheme);
        }

        // Schemes such as tel: or mailto: land here and go to the system as long as something
        // follows the colon.
        return hasSchemeSpecificPart(uri)
                ? Decision.allowed(Action.SYSTEM_INTENT, uri)
                : Decision.blocked();
    }

    private Decision evaluateWebUri(URI uri, String scheme) {
        if (uri.isOpaque() || !hasValidWebAuthority(uri)) {
            return Decision.blocked();
        }
        if ("http".equals(scheme) && !allowHttp) {
            return Decision.blocked();
        }
        return Decision.allowed(Action.IN_APP, uri);
    }

    /** 对原始 authority 的主机与端口部分做最小校验。 */
    private static boolean hasValidWebAuthority(URI uri) {
        String authority = uri.getRawAuthority();
        if (authority == null || authority.isEmpty()) {
            return false;
        }

        // Cutting at the last @ drops the user info even when it contains @, for example
        // a@b@host:80 leaves host:80.
        int userInfoEnd = authority.lastIndexOf('@');
        String hostPort = authority.substring(userInfoEnd + 1);
        if (hostPort.isEmpty()) {
            return false;
        }

        // For a bracketed IPv6 literal, at least one character must sit between the brackets and
        // anything after ] must be :port. [::1] and [::1]:8080 pass; [] and [::1]x fail.
        if (hostPort.charAt(0) == '[') {
            int hostEnd = hostPort.indexOf(']');
            if (hostEnd <= 1) {
                return false;
            }
            if (hostEnd == hostPort.length() - 1) {
                return true;
            }
            return hostPort.charAt(hostEnd + 1) == ':'
                    && isValidPort(hostPort.substring(hostEnd + 2));
        }

        int portSeparator = hostPort.lastIndexOf(':');
        if (portSeparator < 0) {
            return !hostPort.isEmpty();
        }
        // A leading colon means an empty host, and more than one unbracketed colon is refused:
        // host:80 passes, while :80 and a:b:80 fail.
        if (portSeparator == 0 || hostPort.indexOf(':') != portSeparator) {
            return false;
        }
        return isValidPort(hostPort.substring(portSeparator + 1));
    }

    /**
     * Parses digits by hand and stops once the running value passes 65535, so long digit strings
     * cannot overflow int. "8080" passes, "0" and "65536" fail, and "+80" fails on the sign.
     */
    private static boolean isValidPort(String value) {
        if (value.isEmpty()) {
            return false;
        }
        int port = 0;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current < '0' || current > '9') {
                return false;
            }
            port = port * 10 + (current - '0');
            if (port > 65535) {
                return false;
            }
        }
        return port >= 1;
    }

    private static boolean hasSchemeSpecificPart(URI uri) {
        String specificPart = uri.getRawSchemeSpecificPart();
        return specificPart != null && !specificPart.isEmpty();
    }

    private static boolean containsWhitespaceOrControl(String rawUrl) {
        for (int index = 0; index < rawUrl.length(); index++) {
            char current = rawUrl.charAt(index);
            if (Character.isWhitespace(current) || Character.isISOControl(current)) {
                return true;
            }
        }
        return false;
    }

    public enum Action {
        IN_APP,
        EXTERNAL_BROWSER,
        SYSTEM_INTENT,
        BLOCKED
    }

    public static final class Decision {

        private final Action action;
        private final URI uri;

        private Decision(Action action, URI uri) {
            this.action = action;
            this.uri = uri;
        }

        public Action getAction() {
            return action;
        }

        public URI getUri() {
            return uri;
        }

        private static Decision allowed(Action action, URI uri) {
            return new Decision(action, uri);
        }

        private static Decision blocked() {
            return new Decision(Action.BLOCKED, null);
        }
    }
}

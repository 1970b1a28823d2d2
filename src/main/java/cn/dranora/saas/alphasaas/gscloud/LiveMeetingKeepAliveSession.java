/*
 * Holds the one active keep-alive session id, trimmed, with null or blank ids rejected. stop
 * succeeds only for that exact id, and clearing the id marks no session as active.
 */
package cn.dranora.saas.alphasaas.gscloud;

final class LiveMeetingKeepAliveSession {
    private String activeSessionId = "";

    synchronized boolean start(String sessionId) {
        String normalized = normalize(sessionId);
        if (normalized.isEmpty()) {
            return false;
        }
        activeSessionId = normalized;
        return true;
    }

    synchronized boolean stop(String sessionId) {
        String normalized = normalize(sessionId);
        // Example: after start(" s1 "), stop("s1") succeeds but stop("s2") or stop("") returns
        // false.
        if (normalized.isEmpty() || !normalized.equals(activeSessionId)) {
            return false;
        }
        activeSessionId = "";
        return true;
    }

    synchronized boolean hasActiveSession() {
        return !activeSessionId.isEmpty();
    }

    private static String normalize(String sessionId) {
        return sessionId != null ? sessionId.trim() : "";
    }
}

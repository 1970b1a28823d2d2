/*
 * Decides from the attempt count and error code whether a failed download is retried. Fetch or
 * network failures and HTTP 408, 425, 429 and 5xx retry while the attempt is below three.
 */
package cn.dranora.saas.alphasaas;

final class DownloadRetryPolicy {

    static final int MAX_ATTEMPTS = 3;

    private DownloadRetryPolicy() {
    }

    static boolean shouldRetry(int attempt, String errorCode) {
        if (attempt >= MAX_ATTEMPTS || errorCode == null) {
            return false;
        }
        if ("FETCH_FAILED".equals(errorCode) || "NETWORK_FAILED".equals(errorCode)) {
            return true;
        }
        if (!errorCode.startsWith("HTTP_")) {
            return false;
        }
        try {
            // Example: HTTP_503 parses to 503 and retries, while HTTP_404 does not. HTTP_abc fails
            // to parse and returns false.
            int status = Integer.parseInt(errorCode.substring("HTTP_".length()));
            return status == 408
                || status == 425
                || status == 429
                || (status >= 500 && status <= 599);
        } catch (NumberFormatException error) {
            return false;
        }
    }
}

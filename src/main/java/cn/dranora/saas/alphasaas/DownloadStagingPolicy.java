/*
 * Accepts a staging path only when the request id parses as a UUID. The stored path, made absolute
 * and normalized, must also name exactly the file with that id directly inside the base directory.
 */
package cn.dranora.saas.alphasaas;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

final class DownloadStagingPolicy {

    private DownloadStagingPolicy() {
    }

    /**
     * 合法的暂存文件路径：baseDir 下的一级文件，文件名是 UUID，且整条路径与
     * stagingPath 规范化后完全一致。成功返回规范化后的路径，否则返回 null。
     */
    static Path validatedPath(File baseDir, String requestId, String stagingPath) {
        if (baseDir == null || requestId == null || stagingPath == null) {
            return null;
        }
        try {
            UUID.fromString(requestId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path candidate = base.resolve(requestId).normalize();
        // A relative stagingPath is resolved against the process working directory. All
        // comparisons are lexical, with no file system access.
        Path record = new File(stagingPath).toPath().toAbsolutePath().normalize();
        if (candidate.startsWith(base)
            && !candidate.equals(base)
            && base.equals(candidate.getParent())
            && candidate.equals(record)) {
            return candidate;
        }
        return null;
    }
}

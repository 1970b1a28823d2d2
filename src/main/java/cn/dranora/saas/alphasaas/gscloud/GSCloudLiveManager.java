/*
 * Owns one lazily created GSCloudLive client and runs its one-time setup in the app's main
 * process. init chooses test or normal servers, prepares the {cache}/db folder tree, starts the
 * client, and then marks the manager ready. Preparing db lists user folders already on disk and
 * derives more from rows of config.db, then creates each one. Callers either schedule init after
 * the first drawn frame, or call ensureInitialized, which runs init if needed and then polls the
 * RTM helper until it reports ready or a time limit passes. reset leaves the room and clears the
 * ready flag so init can run again.
 */
package cn.dranora.saas.alphasaas.gscloud;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;

import cn.dranora.saas.alphasaas.NativeAppEnv;

import com.gensee.cloudsdk.SDKConfig;
import com.gensee.cloudsdk.core.GSCloudLive;
import com.gensee.cloudsdk.http.GSHttpManager;
import com.calvovex.rtm.internal.IMSdkHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class GSCloudLiveManager {
    private static final String TAG = "GSCloudLiveManager";

    /**
     * Fallback cid that prefixes a bare hex login name when config.db has no cid starting with U.
     * It is also the start of the probe folder's name.
     */
    private static final String DEFAULT_CC_CID_PREFIX = "U00000001";
    /**
     * Accepts a bare login name of 16 to 64 hex digits in either case, such as a 32-character
     * hash; such a value is joined to the cid to form a folder name.
     */
    private static final Pattern CC_LOGNAME_HEX = Pattern.compile("^[0-9a-f]{16,64}$", Pattern.CASE_INSENSITIVE);
    /**
     * Full user folder name: U, eight digits, then 16 to 64 hex digits. For example, the default
     * cid plus a 32-digit hex name gives 41 characters, which this pattern accepts.
     */
    private static final Pattern CC_USER_DB_FOLDER = Pattern.compile("^U\\d{8}[0-9a-f]{16,64}$", Pattern.CASE_INSENSITIVE);

    /**
     * Default wait in milliseconds for callers that pass a limit to ensureInitialized or
     * waitForRtmInitialized; at 200 ms per poll it allows about 50 polls.
     */
    public static final long DEFAULT_RTM_WAIT_MS = 10000L;

    /**
     * Static, so only the first call of scheduleInitAfterFirstFrame in the process posts the
     * callback; reset does not clear it.
     */
    private static final AtomicBoolean FIRST_FRAME_INIT_SCHEDULED = new AtomicBoolean(false);

    /**
     * Created once in the constructor and shared by init, leave and reset; it is never replaced.
     */
    private final GSCloudLive gsCloudLive;
    /**
     * Volatile so that the unlocked fast check in init, and isManagerInitialized, see a value that
     * another thread set under the lock.
     */
    private volatile boolean isInitialized = false;

    // 懒加载的单例实例
    private static volatile GSCloudLiveManager instance = null;

    // 私有构造函数，防止外部直接实例化
    private GSCloudLiveManager() {
        // 在 GSCloudLiveManager 实例创建时，创建 GSCloudLive 实例
        Log.d(TAG, "constructor - creating GSCloudLive()");
        gsCloudLive = new GSCloudLive();
    }

    /**
     * Acts only in the test environment, and must run after cloudLive.init because it goes through
     * the client's RTC object; otherwise it returns without changing anything.
     */
    private void configureTestMeetServerAfterSdkInit(Application application) {
        if (application == null || !NativeAppEnv.useTestEnvironment(application)) {
            return;
        }
        gsCloudLive.ysRtcClient().initMeetServer("testcv.263.net:443");
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible, and the
     * second null check inside the lock stops two threads that both saw null from creating two
     * managers.
     */
    public static GSCloudLiveManager getInstance() {
        if (instance == null) {
            synchronized (GSCloudLiveManager.class) {
                if (instance == null) {
                    instance = new GSCloudLiveManager();
                }
            }
        }
        return instance;
    }

    public GSCloudLive getGSCloudLive() {
        // 添加日志，用于在调用 getGSCloudLive 时查看实例是否非空
        Log.d(TAG, "getGSCloudLive - instance exists: " + (gsCloudLive != null));
        return gsCloudLive;
    }

    /**
     * 首帧渲染后再初始化 SDK（只调度一次）。
     */
    public static void scheduleInitAfterFirstFrame(final Application application) {
        if (application == null) {
            return;
        }
        // compareAndSet flips the flag from false to true atomically, so exactly one of any number
        // of concurrent callers gets past it; the rest log and return.
        if (!FIRST_FRAME_INIT_SCHEDULED.compareAndSet(false, true)) {
            Log.d(TAG, "scheduleInitAfterFirstFrame - already scheduled, skip");
            return;
        }
        Log.d(TAG, "scheduleInitAfterFirstFrame - posting after first frame");
        // The post moves the work onto the main thread, where Choreographer.getInstance is bound
        // to that looper; the frame callback then calls init on the next frame, after the first
        // frame is drawn.
        new Handler(Looper.getMainLooper()).post(
                () -> Choreographer.getInstance().postFrameCallback(
                        frameTimeNanos -> {
                            Log.i(TAG, "[init-debug] first-frame init callback");
                            getInstance().init(application);
                        }));
    }

    /**
     * Returns early in other processes and when setup is already done; the synchronized block with
     * its second check makes the SDK setup run once even if two threads reach it together. Throws
     * IllegalStateException only for a null application.
     */
    public void init(Application application) {
        // Assigned before any check, so it is set even on calls that return early.
        SDKConfig.YB_APP_ID = "cloud_meet";
        Log.d(TAG, "init - enter");
        if (application == null) {
            Log.e(TAG, "init - application is null, throwing");
            throw new IllegalStateException("Application instance cannot be null");
        }

        // 仅在主进程初始化
        boolean isMainProcess = isMainProcess(application);
        Log.d(TAG, "init - isMainProcess=" + isMainProcess);
        if (!isMainProcess) {
            Log.w(TAG, "init - not main process, skip init");
            return;
        }

        if (isInitialized) {
            Log.d(TAG, "init - manager already initialized, return");
            return;
        }

        Log.d(TAG, "init - manager not initialized, entering synchronized");
        synchronized (this) {
            if (isInitialized) {
                Log.d(TAG, "init - manager initialized by other thread, return");
                return;
            }

            Log.d(TAG, "init - before gsCloudLive.init(application)");
            GSCloudLive cloudLive = getGSCloudLive();
            // 记录即将调用的 GSCloudLive 实例
            Log.d(TAG, "init - got GSCloudLive instance: " + (cloudLive != null));
            // 根据 App 测试配置决定是否启用测试环境
            boolean useTestEnvironment = NativeAppEnv.useTestEnvironment(application);
            // The SDK flag and the location server must be set before cloudLive.init below, so
            // that the SDK starts against the chosen environment.
            SDKConfig.isTest = useTestEnvironment;
            if (useTestEnvironment) {
                GSHttpManager.getInstance().setLOCATION_URL("testcc.263.net:443");
            }
            Log.d(TAG, "init - useTestEnvironment=" + useTestEnvironment + ", SDKConfig.isTest=" + SDKConfig.isTest);
            // false keeps existing user folders; only prepareCcSdkCachePathsOnMainThread scrubs
            // them.
            prepareCcSdkCachePaths(application, false);
            // Repeats the folder derivation through getCcSdkDbDir. Folders that already exist
            // return early, and nothing happens if db is not a directory.
            ensureCcSdkUserDbDirectoryAfterPrepare(application);
            cloudLive.init(application);
            Log.d(TAG, "init - gsCloudLive.init(application) done");
            Log.i(TAG, "[init-debug] right after gsCloudLive.init IMSdkHelper=" + isSdkRtmInitialized());

            // 测试会议服务器在 SDK 初始化之后设置
            configureTestMeetServerAfterSdkInit(application);

            // Set only after every step has run; an exception from cloudLive.init leaves it false,
            // so a later call tries the whole setup again.
            isInitialized = true;
            logInitState("init-exit");
        }
    }

    /**
     * 在主线程准备 CC SDK 缓存目录（非主线程调用时最多等待 3 秒）。
     */
    public static void prepareCcSdkCachePathsOnMainThread(Application application) {
        if (application == null) {
            return;
        }
        // The latch counts down in finally, so the waiting thread is released even if preparation
        // throws; preparation itself also catches Throwable.
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable task = () -> {
            try {
                prepareCcSdkCachePaths(application, true);
            } finally {
                latch.countDown();
            }
        };
        // On the main thread the work runs inline, because posting and then waiting there would
        // block the very thread the task needs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            prepareCcSdkCachePaths(application, true);
            return;
        }
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Waits at most 3 seconds. On timeout the task still runs later on the main thread,
            // and the result goes only to the log.
            boolean await = latch.await(3, TimeUnit.SECONDS);
            Log.i(TAG, "[init-debug] prepareCcSdkCachePathsOnMainThread done=" + await);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that await cleared, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            Log.w(TAG, "[init-debug] prepareCcSdkCachePathsOnMainThread interrupted", ignored);
        }
    }

    /**
     * 准备 {cacheDir}/db 目录及其下的用户子目录。
     *
     * @param removeAllUserDirs 为 true 时先清除 db/ 下除 config.db 外的全部内容。
     */
    public static void prepareCcSdkCachePaths(Application application, boolean removeAllUserDirs) {
        if (application == null) {
            return;
        }
        try {
            String thread = Thread.currentThread().getName();
            File cache = application.getExternalCacheDir();
            if (cache == null) {
                cache = application.getCacheDir();
            }
            Log.i(TAG, "[init-debug] prepareCcSdkCachePaths cacheDir="
                    + (cache != null ? cache.getAbsolutePath() : "null")
                    + " thread=" + thread
                    + " scrubUserDirs=" + removeAllUserDirs);
            if (cache == null) {
                return;
            }
            if (!cache.exists()) {
                Log.i(TAG, "[init-debug] prepareCcSdkCachePaths cache mkdirs=" + cache.mkdirs());
            }
            File db = new File(cache, "db");
            // A plain file named db would make mkdirs fail, so it is deleted first.
            if (db.exists() && !db.isDirectory()) {
                boolean deleted = db.delete();
                Log.w(TAG, "[init-debug] prepareCcSdkCachePaths removed non-directory db path, deleted=" + deleted);
            }
            // mkdirs returns false when the folder already exists, so readiness is judged from
            // isDirectory instead.
            db.mkdirs();
            boolean dbReady = db.isDirectory();
            if (dbReady) {
                // ownerOnly=true grants these permissions to the owning app user only.
                db.setReadable(true, true);
                db.setWritable(true, true);
                db.setExecutable(true, true);
            }
            // The scrub runs before ensureCcSdkUserDbDirectories, and config.db is kept, so
            // folders derived from config.db come back empty.
            if (removeAllUserDirs && dbReady) {
                scrubCcSdkUserDirsUnderDb(db);
            }
            if (dbReady) {
                ensureCcSdkUserDbDirectories(db);
            }
            // The probe checks that a subfolder can be created under db and is removed right away;
            // isCcSdkUserDbFolderName skips names with this suffix in case one is left behind.
            File nestedProbe = new File(db, DEFAULT_CC_CID_PREFIX + "_lm_nested_probe");
            boolean nestedOk = nestedProbe.mkdirs();
            if (nestedProbe.exists()) {
                nestedProbe.delete();
            }
            Log.i(TAG, "[init-debug] prepareCcSdkCachePaths dbDir=" + db.getAbsolutePath()
                    + " dbReady=" + dbReady
                    + " mkdirsReturned=" + db.mkdirs()
                    + " nestedProbeOk=" + nestedOk
                    + " thread=" + thread);
        } catch (Throwable e) {
            Log.e(TAG, "[init-debug] prepareCcSdkCachePaths failed", e);
        }
    }

    /**
     * 确保 db/ 下指定的用户目录存在。
     */
    static void ensureCcSdkUserDbDirectory(File dbDir, String userFolder) {
        // A null or missing db folder, or a null or empty folder name, makes this a no-op.
        if (dbDir == null || !dbDir.isDirectory() || userFolder == null || userFolder.isEmpty()) {
            return;
        }
        File userDir = new File(dbDir, userFolder);
        // An existing folder returns early, so repeated calls create nothing and log nothing.
        if (userDir.exists() && userDir.isDirectory()) {
            return;
        }
        boolean ok = userDir.mkdirs();
        Log.i(TAG, "[init-debug] ensureCcSdkUserDbDirectory folder=" + userFolder
                + " ok=" + ok + " isDir=" + userDir.isDirectory());
    }

    /**
     * Makes the same storage choice as prepareCcSdkCachePaths but never creates anything; returns
     * null unless db already exists as a folder.
     */
    private static File getCcSdkDbDir(Application application) {
        if (application == null) {
            return null;
        }
        File cache = application.getExternalCacheDir();
        if (cache == null) {
            cache = application.getCacheDir();
        }
        if (cache == null) {
            return null;
        }
        File db = new File(cache, "db");
        return db.isDirectory() ? db : null;
    }

    /** 为解析出的每个用户目录名补建目录 */
    private static void ensureCcSdkUserDbDirectories(File dbDir) {
        List<String> primaryFolders = collectCcSdkUserDbFolderNames(dbDir);
        Log.i(TAG, "[init-debug] ensureCcSdkUserDbDirectories resolvedCount="
                + primaryFolders.size() + " folders=" + primaryFolders);
        for (String folder : primaryFolders) {
            ensureCcSdkUserDbDirectory(dbDir, folder);
        }
    }

    /**
     * LinkedHashSet drops names found both on disk and in config.db while keeping discovery order:
     * folders on disk first, then derived ones.
     */
    private static List<String> collectCcSdkUserDbFolderNames(File db) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (db == null || !db.isDirectory()) {
            return new ArrayList<>();
        }
        File[] children = db.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child != null && child.isDirectory() && isCcSdkUserDbFolderName(child.getName())) {
                    names.add(child.getName());
                }
            }
        }
        // Runs even when listFiles returned null, so config.db can still supply names.
        collectCcSdkUserDbFolderNamesFromConfigDb(new File(db, "config.db"), names);
        return new ArrayList<>(names);
    }

    private static boolean isCcSdkUserDbFolderName(String name) {
        // config.db and probe folders are excluded before the pattern check.
        if (name == null || name.isEmpty() || "config.db".equals(name)) {
            return false;
        }
        if (name.contains("_lm_nested_probe")) {
            return false;
        }
        return CC_USER_DB_FOLDER.matcher(name).matches();
    }

    /** 尝试从 config.db 读取上次登录用户，推导目录名（cid + logname） */
    private static void collectCcSdkUserDbFolderNamesFromConfigDb(File configDb, Set<String> sink)
    {
        if (!configDb.isFile()) {
            Log.i(TAG, "[init-debug] collectFromConfigDb skip (no config.db)");
            return;
        }
        SQLiteDatabase db = null;
        // Starts from the fallback; a cid read from the database replaces it only if it starts
        // with U.
        String cid = DEFAULT_CC_CID_PREFIX;
        String logname = null;
        try {
            db = SQLiteDatabase.openDatabase(configDb.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            // Queries run in order, and failures from a missing table or column are swallowed, so
            // the first query that yields a non-blank value wins.
            String[] cidQueries = {
                    "SELECT cid FROM t_session LIMIT 1",
                    "SELECT cid FROM session LIMIT 1"
            };
            String cidFromDb = queryFirstNonEmptyString(db, cidQueries);
            if (cidFromDb != null && cidFromDb.startsWith("U")) {
                cid = cidFromDb;
            }
            // The user tables are read newest row first, by descending rowid.
            String[] loginQueries = {
                    "SELECT logname FROM t_user ORDER BY rowid DESC LIMIT 1",
                    "SELECT logname FROM user ORDER BY rowid DESC LIMIT 1",
                    "SELECT lastuser FROM t_session LIMIT 1",
                    "SELECT last_user FROM t_session LIMIT 1"
            };
            logname = queryFirstNonEmptyString(db, loginQueries);
            // Adds at most one folder from the best guess; the scan below can then add more from
            // any table.
            addResolvedCcSdkUserFolderName(cid, logname, sink);
            introspectConfigDbForUserFolders(db, cid, sink);
            Log.i(TAG, "[init-debug] collectFromConfigDb cid=" + cid
                    + " logname=" + (logname != null ? logname : "null")
                    + " totalFolders=" + sink.size());
        } catch (Throwable t) {
            Log.w(TAG, "[init-debug] collectFromConfigDb failed", t);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /** 从 config.db 现有表中读取登录名/用户列，推导 U8+hex 目录 */
    private static void introspectConfigDbForUserFolders(SQLiteDatabase db, String cid, Set<String> sink) {
        Cursor tables = null;
        try {
            // Lists every table so that user columns can be found without knowing the schema;
            // internal sqlite_ tables are skipped.
            tables = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table'", null);
            while (tables != null && tables.moveToNext()) {
                String table = tables.getString(0);
                if (table == null || table.startsWith("sqlite_")) {
                    continue;
                }
                Cursor cols = null;
                try {
                    cols = db.rawQuery(
                            "PRAGMA table_info(\"" + table.replace("\"", "") + "\")", null);
                    List<String> lognameColumns = new ArrayList<>();
                    while (cols != null && cols.moveToNext()) {
                        // Column 1 of each table_info row holds the column name.
                        String name = cols.getString(1);
                        if (name != null && isCcSdkLognameColumn(name)) {
                            lognameColumns.add(name);
                        }
                    }
                    // Columns are collected first and queried only after the table_info cursor has
                    // been read through.
                    for (String col : lognameColumns) {
                        queryColumnValuesIntoFolders(db, table, col, cid, sink);
                    }
                } finally {
                    if (cols != null) {
                        cols.close();
                    }
                }
            }
        } finally {
            if (tables != null) {
                tables.close();
            }
        }
    }

    private static boolean isCcSdkLognameColumn(String column) {
        // Matches names that contain logname or lastuser, or that are exactly uid, username or
        // user, in any case; for example, last_user does not match.
        String c = column.toLowerCase();
        return c.contains("logname") || "uid".equals(c)
                || "username".equals(c) || c.contains("lastuser") || "user".equals(c);
    }

    private static void queryColumnValuesIntoFolders(SQLiteDatabase db, String table, String column,
                                                     String cid, Set<String> sink) {
        Cursor cursor = null;
        try {
            String safeTable = table.replace("\"", "");
            String safeCol = column.replace("\"", "");
            // LIMIT 32 caps how many values each column contributes; errors such as unreadable
            // tables are ignored.
            cursor = db.rawQuery(
                    "SELECT \"" + safeCol + "\" FROM \"" + safeTable + "\" LIMIT 32", null);
            while (cursor != null && cursor.moveToNext()) {
                addResolvedCcSdkUserFolderName(cid, cursor.getString(0), sink);
            }
        } catch (Throwable ignored) {
            // ignore unreadable tables
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The trimmed value is either already a full folder name, added as it is, or 16 to 64 hex
     * digits, which gets the cid as a prefix; with the default cid, a 32-digit value gives a
     * 41-character name. Anything else is dropped.
     */
    private static void addResolvedCcSdkUserFolderName(String cid, String value, Set<String> sink) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (isCcSdkUserDbFolderName(trimmed)) {
            sink.add(trimmed);
            return;
        }
        if (CC_LOGNAME_HEX.matcher(trimmed).matches()) {
            sink.add(cid + trimmed);
        }
    }

    /**
     * Returns the trimmed first column of the first row of the first query that gives a non-blank
     * value; returns null if none does.
     */
    private static String queryFirstNonEmptyString(SQLiteDatabase db, String[] queries) {
        if (db == null || queries == null) {
            return null;
        }
        for (String sql : queries) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (value != null && !value.trim().isEmpty()) {
                        return value.trim();
                    }
                }
            } catch (Throwable ignored) {
                // 表或列不存在时尝试下一条查询
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /** db 目录已存在时补建其下已解析的用户目录 */
    private static void ensureCcSdkUserDbDirectoryAfterPrepare(Application application) {
        File db = getCcSdkDbDir(application);
        if (db != null) {
            ensureCcSdkUserDbDirectories(db);
        }
    }

    /**
     * Package-level entry that reuses the same derivation before a join; it only adds folders
     * under a db folder that already exists.
     */
    static void ensureCcSdkUserDbDirectoryBeforeJoin(Application application) {
        ensureCcSdkUserDbDirectoryAfterPrepare(application);
    }

    /**
     * Removes everything under db except config.db, including plain files.
     */
    private static void scrubCcSdkUserDirsUnderDb(File dbDir) {
        File[] children = dbDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child == null || "config.db".equals(child.getName())) {
                continue;
            }
            boolean ok = deleteRecursive(child);
            Log.i(TAG, "[init-debug] scrubCcSdkUserDirs removed=" + ok
                    + " path=" + child.getAbsolutePath());
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. Only the
     * top-level result is returned, and a missing file counts as success.
     */
    private static boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * 判断是否是主进程（带兼容处理）
     */
    private boolean isMainProcess(Application application) {
        // The main process is the one whose name equals the package name; a null name counts as
        // not main, so init skips.
        String processName = getProcessNameCompat(application);
        return processName != null && processName.equals(application.getPackageName());
    }

    /**
     * 兼容获取进程名
     */
    private String getProcessNameCompat(Application application) {
        // From API 28 the platform returns the name directly; earlier versions search the running
        // processes for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try {
            ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            int pid = android.os.Process.myPid();
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) return null;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process != null && process.pid == pid) {
                    return process.processName;
                }
            }
        } catch (Throwable t) {
            // 忽略异常
        }
        return null;
    }

    public boolean isManagerInitialized() {
        return isInitialized;
    }

    public boolean isRtmInitialized() {
        return isSdkRtmInitialized();
    }

    /**
     * CC 直播 RTM 是否已初始化。
     */
    public boolean isSdkRtmInitialized() {
        try {
            // Any error from the RTM helper is logged and treated as not ready.
            return IMSdkHelper.INSTANCE.isInitialized();
        } catch (Throwable e) {
            Log.e(TAG, "isSdkRtmInitialized - IMSdkHelper.isInitialized() threw", e);
            return false;
        }
    }

    /** 调试：输出当前初始化全貌（含调用点） */
    public void logInitState(String caller) {
        String process = null;
        try {
            // The process name is logged only on API 28 and later; on earlier versions it stays
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                process = Application.getProcessName();
            }
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "[init-debug] caller=" + caller
                + " thread=" + Thread.currentThread().getName()
                + " pid=" + android.os.Process.myPid()
                + " process=" + process
                + " managerInitialized=" + isManagerInitialized()
                + " IMSdkHelper.isInitialized=" + isSdkRtmInitialized()
                + " SDKConfig.isTest=" + SDKConfig.isTest);
    }

    /**
     * SDK 是否已初始化（管理器 + CC RTM 均就绪）
     */
    public boolean isInitialized() {
        // True only when both the manager flag and the RTM helper report ready; RTM can become
        // ready some time after init returns.
        return isManagerInitialized() && isRtmInitialized();
    }

    /**
     * 轮询等待 CC RTM 初始化完成。
     *
     * @param maxWaitMs 最长等待时间（毫秒）
     * @return 是否已初始化
     */
    public boolean waitForRtmInitialized(long maxWaitMs) {
        logInitState("waitForRtmInitialized-enter maxWaitMs=" + maxWaitMs);
        // A zero or negative limit checks once without sleeping.
        if (maxWaitMs <= 0) {
            boolean now = isSdkRtmInitialized();
            Log.i(TAG, "[init-debug] waitForRtmInitialized skip-wait ready=" + now);
            return now;
        }
        long deadline = SystemClock.elapsedRealtime() + maxWaitMs;
        int poll = 0;
        while (SystemClock.elapsedRealtime() < deadline) {
            poll++;
            // deadline minus maxWaitMs is the start time, so this is the time since the start;
            // with 10000 ms, poll 6 comes after five 200 ms sleeps, about 1000 ms.
            long elapsed = SystemClock.elapsedRealtime() - (deadline - maxWaitMs);
            boolean rtm = isSdkRtmInitialized();
            // Logs the first poll, every fifth poll and the successful one, to limit log volume.
            if (poll == 1 || poll % 5 == 0 || rtm) {
                Log.i(TAG, "[init-debug] waitForRtm poll#" + poll
                        + " elapsedMs=" + elapsed
                        + " manager=" + isManagerInitialized()
                        + " rtm=" + rtm);
            }
            if (rtm) {
                Log.i(TAG, "[init-debug] waitForRtmInitialized ready after " + elapsed + "ms poll#" + poll);
                return true;
            }
            SystemClock.sleep(200);
        }
        // One last check after the deadline, so readiness reached during the final sleep is still
        // reported.
        boolean finalState = isSdkRtmInitialized();
        Log.w(TAG, "[init-debug] waitForRtmInitialized TIMEOUT maxWaitMs=" + maxWaitMs
                + " polls=" + poll
                + " finalRtm=" + finalState
                + " manager=" + isManagerInitialized());
        logInitState("waitForRtmInitialized-timeout");
        return finalState;
    }

    /**
     * 确保管理器已初始化，未初始化时调用 init。
     */
    public boolean ensureManagerInitialized(Application application) {
        // init can throw IllegalStateException for a null application, and that exception passes
        // up through here.
        logInitState("ensureManagerInitialized-enter appNull=" + (application == null));
        if (!isManagerInitialized()) {
            Log.i(TAG, "[init-debug] ensureManagerInitialized calling init()");
            init(application);
        } else {
            Log.i(TAG, "[init-debug] ensureManagerInitialized skip init (already managerInitialized)");
        }
        boolean ok = isManagerInitialized();
        logInitState("ensureManagerInitialized-exit ok=" + ok);
        return ok;
    }

    /**
     * 确保管理器初始化并轮询等待 CC RTM 就绪。
     *
     * @param application Application（需在主进程）
     * @param maxWaitMs   RTM 最长等待时间（毫秒）
     */
    public boolean ensureInitialized(Application application, long maxWaitMs) {
        logInitState("ensureInitialized-enter maxWaitMs=" + maxWaitMs);
        // Returns false without waiting when init skipped because this is not the main process,
        // leaving the flag unset.
        if (!ensureManagerInitialized(application)) {
            Log.e(TAG, "[init-debug] ensureInitialized FAIL: manager not initialized");
            return false;
        }
        boolean rtmReady = waitForRtmInitialized(maxWaitMs);
        if (!rtmReady) {
            Log.e(TAG, "[init-debug] ensureInitialized FAIL: RTM timeout (IMSdkHelper still false after "
                    + maxWaitMs + "ms)");
        } else {
            Log.i(TAG, "[init-debug] ensureInitialized SUCCESS");
        }
        logInitState("ensureInitialized-exit ok=" + rtmReady);
        return rtmReady;
    }

    /**
     * 离开直播间
     */
    public void leave() {
        // Does not change the initialized flag.
        gsCloudLive.leave();
    }

    /**
     * 重置初始化状态
     */
    public void reset() {
        // Takes the same lock as init, so a reset cannot interleave with a setup in progress; the
        // next init runs the full setup again on the same GSCloudLive.
        synchronized (this) {
            gsCloudLive.leave();
            isInitialized = false;
            // 不清空 instance，保留实例但重置状态
        }
    }
}

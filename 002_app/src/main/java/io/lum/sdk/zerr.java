/*
 * Logs tagged, timestamped messages. Messages at NOTICE or more important are kept in a list of
 * the last 50 and written to a log file through a single-thread executor. Until set_ready has run
 * and init has supplied a header, lines are held in a memory buffer. Later they are flushed with
 * the header first. Once the file reaches 2 MiB it is moved or deleted, and a fresh writer is
 * opened on the next write. Levels that carry LDOEXIT throw after the line has been recorded.
 */
package io.lum.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import common.text.util.strings.LogBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class zerr {
/**
 * Static, so one flag is shared by every instance. destroy_file_writer clears it and set_ready
 * sets it. While it is false, printf sends lines to the memory buffer.
 */
private static boolean m_ready;
  private String m_dir = null;
/**
 * Guards m_logs, m_fw, rotation of the file and the work done in init.
 */
public final Object m_lock = new Object();
  private String m_path = null;
private File m_file = null;
  private boolean m_hdr_written = false;

  /*
  ** Message level. Low number means high importance.
  */
private static final int LEMERG = 0; /* Emergency */
public static final int LALERT = 1; /* Alert */
public static final int LCRIT = 2; /* Critical */
public static final int LERR = 3; /* Error */
public static final int LWARNING = 4; /* Warning */
public static final int LNOTICE = 5; /* Notice */
public static final int LINFO = 6; /* Info */
public static final int LDEBUG = 7; /* Debug */
/**
 * The low four bits of a level hold its severity. The 0xff00 bits hold flags such as LDOEXIT.
 */
private static final int LSEVERITY_MASK = 0xf; /* Mask for above */
/**
 * 0 | 0x0200 = 0x0200, which is severity EMERGENCY with the throw flag set. LEXIT is 2 | 0x0200 =
 * 0x0202.
 */
public static final int LPANIC = (LEMERG | zerr.LDOEXIT);
public static final int LEXIT = (LCRIT | zerr.LDOEXIT);
public static final int LCONSOLE = 0x0100;
public static final int LDOEXIT = 0x0200; /* Throw after logging */
public static final int LDOCANCEL = 0x0400;
public static final int LLONGMSG = 0x0800;
public static final int LDOPASS = 0x1000;
public static final int LDOFLUSH = 0x2000;
private static final int LFLAGS_MASK = 0xff00; /* Mask for above */
  /**
   * Indexed by the severity bits, so the order must match LEMERG through LDEBUG.
   */
  private static final String[] severity_str = {
    "EMERGENCY",
    "ALERT",
    "CRITICAL",
    "ERROR",
    "WARNING",
    "NOTICE",
    "INFO",
    "DEBUG",
  };

  public int _zerr(String tag, int lvl, String fmt)
  {
    String s_level;

    // Only severities 0 to 5 pass. LINFO (6) and LDEBUG (7) return -1 without logging. LEXIT
    // (0x0202) has severity 2 and passes.
    if (!zerr.check(lvl)) return -1;

    if (m_is_debug || m_is_test) zerr.log(tag, lvl, fmt);

    s_level = zerr.level2severity_str(lvl);

    String ds = util.date_now2sql();
    String sx = ds + " " + tag + " " + s_level + ": " + fmt;

    printf(LogBuilder.concat(sx, "\n"));

    synchronized(m_lock) {
      // Keeps at most MAX_RECENT_LOGS lines by dropping the oldest one first.
      if (m_logs.size() >= MAX_RECENT_LOGS)
        m_logs.remove(0);
      m_logs.add(sx.trim());
    }

    // Runs after the line has been queued and stored, so the message is recorded before the throw.
    if (0 != (get_flags(lvl) & LDOEXIT)) {
      throw new RuntimeException("zexit " + tag + " " + fmt);
    }

    return -1;
  }

  public int _zerr(String tag, int lvl, String fmt, Object... args)
  {
    // With null args, fmt is used as given. Locale.ENGLISH keeps the number formatting the same on
    // every device.
    String s = (null != args) ? String.format(Locale.ENGLISH, fmt, args) : (fmt);
    return _zerr(tag, lvl, s);
  }

  public comp create_comp(String tag)
  { return new comp(tag); }

  public File get_file()
  { return m_file; }

  private String get_log_filename(String dir, String app_name)
  { return LogBuilder.builderOf(dir, "/").append(String.format(m_filename_fmt, app_name)).toString(); }

  public String get_log_filename(String app_name)
  { return get_log_filename(m_dir, app_name); }

  public String get_path()
  { return m_path; }

  public String get_recent_logs()
  { synchronized(m_lock) { return TextUtils.join("\n", m_logs); } }

  public void init(Context context, String app_name, String ext_dir, String hdr, Runnable cb)
  {
    synchronized(m_lock) {
      // m_app_name must be set before create_log_file, because the file name is built from it.
      m_app_name = app_name;
      m_hdr = hdr;

      String cache_dir = mkdir(context);
      String dir = cache_dir + "/log";
      create_log_file(dir);

      // The callback runs before the buffer is flushed. Buffered lines are written here only if
      // set_ready was already called.
      if (null != cb) { cb.run(); }

      if (m_ready)
        flush_membuf();

      final String ext_cache_dir = cache_dir + "/ext/log";
      // The internal ext directory is the default target for rotated files. When ext_dir is given,
      // its log subfolder replaces it.
      m_path = ext_cache_dir;

      if (null == ext_dir) { return; }

      ext_dir = ext_dir + "/log";
      util.mkdir_p(m_path = ext_dir);

      // Moves perr log files from the internal ext directory to ext_dir/log, then deletes the
      // internal ext tree.
      util.scandir(ext_cache_dir, (d, n, p, in) -> movePerrLog(d, n, p, in), null);
      util.rmdir_recursive(cache_dir + "/ext");
    }
  }

  public void set_filename_fmt(String fmt)
  { m_filename_fmt = fmt; }

  public void set_is_debug(boolean is_debug)
  { m_is_debug = is_debug; }

  public void set_is_release(boolean is_release)
  { m_is_release = is_release; }

  public void set_is_test(boolean is_test)
  { m_is_test = is_test; }

  public void set_ready()
  { m_ready = true; }

  public void uninit()
  { destroy_file_writer(); }

  private static boolean check(int lvl)
  { return zerr.get_severity(lvl) <= zerr.LNOTICE; }

  private void create_log_file(String dir)
  {
    m_dir = dir;
    m_file = new File(get_log_filename());
  }

  private void destroy_file_writer()
  {
    // Cleared before the lock is taken, so lines logged while the file closes go to the memory
    // buffer. Errors from closing are ignored.
    m_ready = false;
    synchronized(m_lock) {
      if (null == m_fw) { return; }
      try {
        m_fw.flush();
        m_fw.close();
      } catch (IOException e) {}

      m_fw = null;
    }
  }

  private static int get_flags(int lvl)
  { return lvl & LFLAGS_MASK; }

  private block_cipher.file_writer get_file_writer()
  {
    // Opens the writer lazily on m_file. If opening fails, this returns null, appendToLog skips
    // the write, and the open is tried again on the next call.
    if (null == m_fw) {
    try {
      m_fw = new block_cipher.file_writer(m_file);
    } catch (IOException e) {
    log(m_app_name, LERR, String.format("log failed: %s", e2s(e)));
    }
    }

    return m_fw;
  }

  private String get_log_filename()
  { return get_log_filename(m_app_name); }

  private static int get_severity(int lvl)
  { return lvl & LSEVERITY_MASK; }

  private static String level2severity_str(int level)
  { return severity_str[zerr.get_severity(level)]; }

  private static int str2level(String str)
  {
    for (int i = 0; i < severity_str.length; ++i) {
      if (severity_str[i].equals(str)) {
        return i;
      }
    }

    // Matching is exact and case-sensitive: "ERROR" gives 3, and "error" gives -1.
    return -1;
  }

  /* Only critical messages are sent to the system log. */
  private static void log(String tag, int lvl, String msg)
  {
    // Matches the whole level value, so only plain LCRIT reaches Log.wtf. LEXIT (0x0202) matches
    // its own empty case instead.
    switch (lvl) {
    case LEMERG:
      break;

    case LEXIT:
      break;

    case LERR:
      break;

    case LCRIT:
      Log.wtf(tag, msg);
      break;

    case LPANIC:
      break;

    case LALERT:
      break;

    case LWARNING:
      break;

    case LNOTICE:
      break;

    case LINFO:
      break;

    case LDEBUG:
      break;
    }
  }

  private static String mkdir(Context context)
  {
    String cache_dir = util.get_cachedir(context);
    util.mkdir_p(cache_dir + "/log");
    util.mkdir_p(cache_dir + "/ext/log");
    return cache_dir;
  }

  private boolean m_is_test = false;
  private boolean m_is_debug = false;
  private boolean m_is_release = false;
  private ExecutorService m_ex = Executors.newSingleThreadExecutor();
  /**
   * 2 MiB, that is 2097152 bytes.
   */
  private static final int MAX_LOG_SZ_TO_ROTATE = 1024 * 1024 * 2;
  private final ArrayList<String> m_membuf_arr = new ArrayList<String>();
  private volatile ArrayList<String> m_logs = new ArrayList<String>();
  private static final int MAX_RECENT_LOGS = 50;
  private String m_filename_fmt = "%s.log";
  private String m_app_name;
  private String m_hdr;
  private block_cipher.file_writer m_fw;

  private int movePerrLog(String dir, String name, String path, Object input)
  {
    // matches() tests the whole name, so "app_perr_x.log" is moved and "app.log" is skipped. The
    // method always returns 0.
    if (!name.matches(".*perr_.+\\.log$")) { return 0; }

    String dest = m_path + "/" + name;
    util.file_move(path, dest);
    return 0;
  }

  /**
   * Runs on the executor thread. Write errors are swallowed, and the size check runs anyway.
   */
  private void appendToLog(String str)
  {
    synchronized(m_lock) {
      try {
        block_cipher.file_writer fw = get_file_writer();
        if (null != fw) {
          fw.write(str);
          fw.flush();
        }
      }
      catch (IOException e) { }
        /* do nothing */

      if (m_file.length() >= MAX_LOG_SZ_TO_ROTATE) {
        destroy_file_writer();

        if (null == m_path || !util.file_exists(m_path)) {
          util.file_unlink(m_file);
        }
        else {
          // Saved as <m_path>/<app>.log.1 when the external directory exists. Otherwise the full
          // file is deleted.
          util.file_move(m_file, get_log_filename(m_path, m_app_name) + ".1");
        }

        // destroy_file_writer cleared m_ready. Without this call, every later line would stay in
        // the memory buffer.
        set_ready();
      }
    }
  }

  private void flush_membuf()
  {
    // Synchronizes on the buffer itself, not on m_lock. The header is queued once, ahead of any
    // buffered lines.
    synchronized(m_membuf_arr) {
      if (!m_hdr_written) {
        m_hdr_written = true;
        write(m_hdr);
      }

      if (m_membuf_arr.size() < 1) { return; }

      for (String str : m_membuf_arr) { write(str); }
      m_membuf_arr.clear();
    }
  }

  private void printf(String msg)
  {
    if (!m_ready || null == m_hdr) { write_membuf(msg); return; }

    // Flushing first keeps buffered lines in order ahead of the new one.
    flush_membuf();
    write(msg);
  }

  private void write(final String msg)
  {
    // The single-thread executor appends lines in the order they were submitted, and the caller's
    // thread never touches the file.
    m_ex.submit(() -> {
      appendToLog(msg);
    });
  }

  private void write_membuf(String msg)
  {
    synchronized(m_membuf_arr) {
      m_membuf_arr.add(msg);
    }
  }

  public class comp {
    public String m_tag;

    /**
     * A null tag becomes "", so the log line still has its field.
     */
    public comp(String tag)
    { m_tag = tag == null ? "" : tag; }

    /**
     * In test mode debug calls are logged at NOTICE and pass check. Otherwise they use DEBUG and
     * are dropped.
     */
    private int get_debug_level()
    { return m_is_test ? LNOTICE : LDEBUG; }

    public void debug(String fmt)
    { _zerr(m_tag, get_debug_level(), fmt); }

    public void debug(String fmt, Object... args)
    { _zerr(m_tag, get_debug_level(), fmt, args); }

    public void err(String fmt)
    { _zerr(m_tag, LERR, fmt); }

    public void err(String fmt, Object... args)
    { _zerr(m_tag, LERR, fmt, args); }

    /**
     * Logs the full stack trace text produced by e2s.
     */
    public void err(Throwable e)
    { _zerr(m_tag, LERR, e2s(e)); }

    public void notice(String fmt)
    { _zerr(m_tag, LNOTICE, fmt); }

    public void notice(String fmt, Object... args)
    { _zerr(m_tag, LNOTICE, fmt, args); }

    public String tag()
    { return m_tag; }

    public void warn(String fmt)
    { _zerr(m_tag, LWARNING, fmt); }

    public void warn(String fmt, Object... args)
    { _zerr(m_tag, LWARNING, fmt, args); }
  } /* class comp */

  public static String e2s(Throwable e)
  {
    // A null throwable gives "". Otherwise the result is the text printStackTrace would print.
    if (null == e) { return ""; }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    return sw.toString();
  }
}

package com.lorsavio.lib.tool.loggable;

import com.lorsavio.utils.LocateLogger;

/**
 * The locate log of this app, handed to LocateManager at start-up: the day files under
 * "_LocateLog_" that LocateLogMgr uploads, switched by the "enable_locatelog" setting.
 */
public class LocateLoggable extends LocateLogger {
}

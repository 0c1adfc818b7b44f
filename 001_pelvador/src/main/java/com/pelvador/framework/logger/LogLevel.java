package com.pelvador.framework.logger;

/**
 * Log levels.
 */
public enum LogLevel {
    /**
     * Ordered quietest to loudest, but L tests levels with == and != only, not ordinal.
     */
    NONE, NORMAL, FULL
}

/*
 * Turns a throwable into a short crash key. It picks one frame from the deepest cause's stack,
 * strips addresses and the line number from it, appends the exception name and returns the CRC32
 * of that text as a decimal string.
 */
package com.cmcm.style.video;

import android.text.TextUtils;

import java.util.zip.CRC32;

public class CrashHash {

  /**
   * Replaces the first {...} span, then an '@' with up to eight following characters, by " -ADDR-
   * ", at every place that text occurs. Then, if a '(' is present, it cuts at the last ':', e.g.
   * "a.B.run(B.java:42)" becomes "a.B.run(B.java".
   */
  private static String trimStackLine(String stacktrace) {
    int braceStart = stacktrace.indexOf("{");
    int braceEnd = stacktrace.indexOf("}");
    if (braceStart != -1 && braceEnd != -1) {
      int cutEnd = (braceEnd + 1 > stacktrace.length()) ? stacktrace.length() : (braceEnd + 1);
      stacktrace =
          stacktrace.replace(stacktrace.substring(braceStart, cutEnd),
              " -ADDR- ").trim();
    }

    int atIndex = stacktrace.indexOf("@");
    if (atIndex != -1) {
      int cutEnd = (atIndex + 9 > stacktrace.length()) ? stacktrace.length() : (atIndex + 9);
      stacktrace =
          stacktrace.replace(stacktrace.substring(atIndex, cutEnd),
              " -ADDR- ").trim();
    }

    int lineStartIndex = stacktrace.indexOf("(");
    if (lineStartIndex != -1) {
      int lineEndIndex = stacktrace.lastIndexOf(":");
      if (lineEndIndex != -1) {
        stacktrace = stacktrace.substring(0, lineEndIndex).trim();
      }
    }
    return stacktrace;
  }

  /**
   * Follows getCause to the end and returns the deepest throwable's trace; a null input gives
   * null.
   */
  private static StackTraceElement[] getRootStackTrace(Throwable e) {
    StackTraceElement[] lastTrace = null;
    while (e != null) {
      StackTraceElement[] trace = e.getStackTrace();
      lastTrace = trace;
      e = e.getCause();
    }

    return lastTrace;
  }

  public static String computeCrashHash(Throwable crashThrowable) {
    StackTraceElement[] crashStacks = getRootStackTrace(crashThrowable);
    if (null == crashThrowable && null == crashStacks) {
      return "1001";
    }

    // An empty root trace falls back to the top-level throwable's own trace.
    if (null == crashStacks || 0 == crashStacks.length) {
      crashStacks = crashThrowable.getStackTrace();
    }

    if (null == crashStacks || 0 == crashStacks.length) {
      return "1002";
    }


    String exceptionName = null;
    // exceptionName is toString() up to the first ':', which drops the message.
    if (!TextUtils.isEmpty(crashThrowable.toString())) {
      int index = crashThrowable.toString().indexOf(":");
      exceptionName = index != -1 ? crashThrowable.toString().substring(0, index) : crashThrowable.toString();
    }

    String firstStack = "";
    String bestMatch = "";
    boolean isFirstChosen = false;
    // Empty frames and Parcel frames are skipped. The first frame in one of the listed packages
    // wins; otherwise the first remaining frame is used.
    foreachStack: for (StackTraceElement stack : crashStacks) {
      if (TextUtils.isEmpty(stack.toString())
          || stack.toString().contains("android.os.Parcel")) {
        continue foreachStack;
      }

      String trimmedStack = stack.toString();

      // my namespace should be chosen
      if (trimmedStack.contains("com.cleanmaster.")
          || trimmedStack.contains("com.keniu.")
          || trimmedStack.contains("com.drarivik.")
          || trimmedStack.contains("ks.cm.")) {
        bestMatch = stack.toString();
        break foreachStack;
      }

      // otherwise fall back to the first usable frame
      if (false == isFirstChosen) {
        firstStack = stack.toString();
        isFirstChosen = true;
      }
    }

    if (!TextUtils.isEmpty(bestMatch)) {
      bestMatch = trimStackLine(bestMatch);
    } else {
      bestMatch = trimStackLine(firstStack);
    }

    // The hashed text is "<trimmed frame>|<exception name>".
    if (!TextUtils.isEmpty(exceptionName)) {
      bestMatch += "|" + exceptionName;
    }

    // crc
    CRC32 crc32 = new CRC32();
    crc32.update(bestMatch.getBytes());

    return Long.toString(crc32.getValue());
  }
}

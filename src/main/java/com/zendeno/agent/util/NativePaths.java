/*
 * Encodes file paths as NUL-terminated bytes for native code and decodes them back. It also offers
 * integer division rounded to the nearest value, and finds a temporary directory once and caches
 * it. Encoding uses UTF-16LE only on Windows with compat set, otherwise the platform default
 * charset; decoding chooses UTF-16LE on every Windows call.
 */
package com.zendeno.agent.util;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class NativePaths {
    public static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("win");

    private static File tempDir;
    private static boolean tempDirResolved;

    public static byte[] getPathBytes(File file, boolean compat) {
        try {
            if(file == null) {
                return null;
            } else if(IS_WINDOWS && compat) {
                // The '\0' is appended before encoding, so in UTF-16LE the terminator becomes two
                // zero bytes.
                return (file.getAbsolutePath() + '\0').getBytes("UTF-16LE");
            } else {
                return (file.getAbsolutePath() + '\0').getBytes();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decodePath(byte[] pathBytes) {
        if(pathBytes == null) {
            return null;
        }

        return decodePathRange(pathBytes, 0, pathBytes.length);
    }

    public static String decodePathRange(byte[] pathBytes, int offset, int length) {
        if(pathBytes == null) {
            return null;
        }

        if(IS_WINDOWS) {
            try {
                return new String(pathBytes, offset, length, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
        return new String(pathBytes, offset, length);
    }

    /**
     * Rounds half up for non-negative operands, and a positive dividend smaller than the divisor
     * still gives 1. For 7 / 4 the quotient is 1 with remainder 3, and 3 >= 4 / 2 raises it to 2;
     * 1 / 100 gives 1. A zero divisor throws ArithmeticException.
     */
    public static int divideRounded(int dividend, int divisor) {
        int quotient = dividend / divisor;
        if(quotient == 0 && dividend > 0) {
            return 1;
        } else {
            if(divisor > 1) {
                int remainder = dividend % divisor;
                if(remainder >= divisor / 2) {
                    ++quotient;
                }
            }
            return quotient;
        }
    }

    public static long divideRoundedLong(long dividend, long divisor) {
        long quotient = dividend / divisor;
        if(quotient == 0L && dividend > 0L) {
            return 1L;
        } else {
            if(divisor > 1L) {
                long remainder = dividend % divisor;
                if(remainder >= divisor / 2L) {
                    ++quotient;
                }
            }

            return quotient;
        }
    }

    /**
     * Tries the agent's system property, then its environment variable, then java.io.tmpdir, and
     * takes the first that names an existing directory; returns null if none does.
     */
    private static File resolveTempDir()
    {
        String path = System.getProperty("zendeno.tmpdir");
        if(path != null && new File(path).isDirectory()) {
            return new File(path);
        }

        path = System.getenv("ZENDENO_TMPDIR");
        if(path != null && new File(path).isDirectory()) {
            return new File(path);
        }

        path = System.getProperty("java.io.tmpdir");
        if(path != null && new File(path).isDirectory()) {
            return new File(path);
        }

        return null;
    }

    /**
     * tempDirResolved is set even when nothing was found or resolution threw, so a null result is
     * cached and never retried. A directory that cannot be made canonical is kept as found.
     */
    public static synchronized File getTempDir()
    {
        if(!tempDirResolved) {
            try {
                File dir = resolveTempDir();
                if(dir != null) {
                    try {
                        dir = dir.getCanonicalFile();
                    } catch(Throwable e) {
                        // keep the non-canonical directory
                    }
                }

                tempDir = dir;
            } catch(Throwable t) {
                t.printStackTrace();
            }

            tempDirResolved = true;
        }

        return tempDir;
    }
}

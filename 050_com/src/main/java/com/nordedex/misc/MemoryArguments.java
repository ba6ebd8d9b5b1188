/*
 * Parses, formats and adjusts -Xmx and -Xms VM arguments given in megabytes or gigabytes, and
 * works out a max heap the machine can actually start with. buildMemoryArgs is the main path: it
 * keeps an existing -Xmx on a 64-bit OS. Otherwise it turns a zero setting into a share of
 * physical memory, then narrows it with findSafeMaxMemory, which launches test VMs through
 * MaxMemorySettings.validateMemorySettings during a threshold search. Replacing the argument is
 * left to MaxMemorySettings.replaceMaxMemoryArg, which uses the iterator lookup defined here.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.LineIterable;
import com.nordedex.utilities.RuntimeIOException;
import com.nordedex.utilities.RuntimeUtilities;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

/**
 * Utility methods for max memory VM arguments.
 */
public class MemoryArguments {

    /**
     * Lowest max accepted by lowerMaxMemoryArgs, and the default floor of the safe-max search when
     * there is no -Xms.
     */
    public static final int MIN_SAFE_MAX_MB = 300;
    public static final int DEFAULT_MAX_MB = MaxMemorySettings.DEFAULT_MEMORY_MB;
    public static final int DEFAULT_MIN_MB = MaxMemorySettings.DEFAULT_MEMORY_MB;
    private static final int BYTES_PER_MB = 1024*1024;
    /**
     * Step size for lowering and searching, and the headroom added above -Xms for the search
     * floor.
     */
    private static final int MEMORY_MARGIN_MB = 10;

    /**
     * @param originalArgs The VM args to add or adjust a max memory argument in
     * @param is64BitOS True if running on a 64-bit OS, in which case an existing max memory argument is kept as is
     * @return The original args with a memory argument to set the maximum memory of the VM.
     */
    public static List<String> buildMemoryArgs(List<String> originalArgs, boolean is64BitOS) {
        List<String> args = new ArrayList<String>(originalArgs);
        String maxMemoryArg = findMaxMemoryArgument(args);
        if(maxMemoryArg != null) {
            int maxMB = parseMemoryArgMb(maxMemoryArg);
            if(!is64BitOS) {
                Long maximumMemoryBytes = null;
                try {
                    maximumMemoryBytes = RuntimeUtilities.getSystemMemoryBytes();
                } catch (Utils.CantGetSystemMemoryException ignored) {
                }
                // "-Xmx0M" asks for a value derived from physical memory; if that can't be read, 0
                // goes on to findSafeMaxMemory unchanged.
                if(maxMB == 0 && maximumMemoryBytes != null) {//compute safe memory
                    long maximumMemoryInM = maximumMemoryBytes / BYTES_PER_MB;
                    // Clamped before the cast so a huge megabyte count can't wrap to a negative
                    // int.
                    int maxMemory = maximumMemoryInM > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maximumMemoryInM;
                    maxMB = computeSafeMax(maxMemory);
                }

                // On 32-bit VMs this may launch several test VMs.
                maxMB = findSafeMaxMemory(maxMB, args);
            }
            args = MaxMemorySettings.replaceMaxMemoryArg(maxMB, args);
        } else {
            // Without an -Xmx, the value from the default vmoptions file is used, or 1000 MB.
            args.add(formatMaxMemoryArg(getDefaultMaxMemory()));
        }
        return args;
    }

    /**
     * Below 1000 MB it halves the memory: 800 gives 400. Above that it keeps back a quarter,
     * capped at 2000: 4000 gives 3000, and 16000 gives 14000.
     */
    private static int computeSafeMax(int physicalMemoryAvailableMB) {
        int safeMax;
        if(physicalMemoryAvailableMB < DEFAULT_MAX_MB) {
            safeMax = physicalMemoryAvailableMB /2;
        } else {
            safeMax = physicalMemoryAvailableMB - Math.min(2000, physicalMemoryAvailableMB /4); //leave a quarter of the memory free, at most 2000 MB.
        }
        return safeMax;
    }

    static String getDefaultVmOptionsFileName() {
        return "Geneious.default."+(SystemUtilities.is64BitVM() ? "64bit" : "32bit")+".vmoptions";
    }

    /**
     * Reads the bitness-specific default file in the working directory and uses its first -Xmx
     * line. Only RuntimeIOException is swallowed, so a malformed -Xmx line still throws from
     * parsing.
     */
    static int getDefaultMaxMemory() {
        String fileName = getDefaultVmOptionsFileName();
        File vmOptionsFile = new File(".", fileName);

        int defaultValue = SystemUtilities.is64BitVM() ? DEFAULT_MAX_MB : DEFAULT_MAX_MB;
        Integer maxMemory = null;
        if(vmOptionsFile.exists()) {
            try {
                maxMemory = findMaxMemory(Lists.newArrayList(new LineIterable(vmOptionsFile)));
            }
            catch (RuntimeIOException ignored) {
            }
        }
        return maxMemory == null ? defaultValue : maxMemory;
    }

    @Nullable
    static ListIterator<String> findMaxMemoryArgIterator(List<String> args) {
        return com.nordedex.geneious.common.privateapi.CollectionUtilities.findListIterator(args, new Function<String, Boolean>() {
            @Override
            public Boolean apply(@Nullable String input) {
                return isMaxMemoryArg(input);
            }
        });
    }

    @Nullable
    public static String findMaxMemoryArgument(List<String> args) {
        ListIterator<String> iterator = findMaxMemoryArgIterator(args);
        return iterator == null ? null : iterator.previous();
    }

    public static boolean isMaxMemoryArg(String arg) {
        return arg.startsWith("-Xmx");
    }

    public static boolean isMinMemoryArg(String arg) {
        return arg.startsWith("-Xms");
    }

    public static String formatMaxMemoryArg(int memoryMB) {
        return "-Xmx" + memoryMB + "M";
    }

    /**
     * Drops the four-character prefix and the final unit character. "-Xms512m" gives 512 and
     * "-Xmx4G" gives 4096; any other unit is taken as megabytes.
     */
    public static int parseMemoryArgMb(String arg) {
        if(!isMaxMemoryArg(arg) && !isMinMemoryArg(arg)) {
            throw new IllegalArgumentException("Not a min or max memory string: " + arg);
        }
        String value = arg.substring(4,arg.length()-1);
        int amount = Integer.parseInt(value);
        boolean isGB = arg.endsWith("G") || arg.endsWith("g");
        return amount * (isGB ? 1024 : 1);
    }

    @Nullable
    public static Integer findMaxMemory(Iterable<String> vmOptions) {
        for (String vmOption : vmOptions) {
            if(MemoryArguments.isMaxMemoryArg(vmOption)) {
                return MemoryArguments.parseMemoryArgMb(vmOption);
            }
        }
        return null;
    }

    @Nullable
    public static Integer findMinMemory(Iterable<String> vmOptions) {
        for (String vmOption : vmOptions) {
            if(MemoryArguments.isMinMemoryArg(vmOption)) {
                return MemoryArguments.parseMemoryArgMb(vmOption);
            }
        }
        return null;
    }

    /**
     * Returns maxMB untouched on a 64-bit OS with a 64-bit VM. Otherwise it searches between a
     * floor and maxMB, in 10 MB steps, for the largest heap a test VM starts with. Each probe
     * launches a process.
     */
    public static int findSafeMaxMemory(int maxMB, final List<String> otherArgs) {
        if (SystemUtilities.is64BitOS() && SystemUtilities.is64BitVM()) {
            return maxMB;
        }
        final RuntimeUtilities.DoubleCondition fitsInMemory = new RuntimeUtilities.DoubleCondition(){
            @Override
            public boolean test(double testValue) {
                try {
                    ((MaxMemorySettings) null).validateMemorySettings((int) testValue, otherArgs);
                    return true;
                }
                catch (MaxMemorySettings.TestVmDidNotSucceedException e) {
                    return false;
                }
                catch (MaxMemorySettings.MemoryTestFailedBaseException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        int absoluteMinimum;
        final Integer originalMinMem = findMinMemory(otherArgs);
        if(originalMinMem != null) {
            // With -Xms256M the floor is 266; the margin keeps the candidate max above the min,
            // which checkXmsNotLargerThanXmx would otherwise reject.
            absoluteMinimum = originalMinMem + MEMORY_MARGIN_MB;
        } else {
            absoluteMinimum = MIN_SAFE_MAX_MB;
        }
        // A request below the floor, such as 200, makes the search range 200 to 200.
        absoluteMinimum = Math.min(absoluteMinimum,maxMB);
        int safeMax;
        try {
            safeMax = (int) RuntimeUtilities.findThreshold(
                absoluteMinimum,
                maxMB,
                -1,
                MEMORY_MARGIN_MB,
                false,
                new RuntimeUtilities.DoubleCondition() {
                    @Override
                    public boolean test(double testValue) {
                        return !fitsInMemory.test(testValue);
                    }
                });
        } catch (RuntimeException e) {
            if(e.getCause() instanceof MaxMemorySettings.MemoryTestFailedBaseException) {
                System.out.println("Encountered error testing max memory, which meant we couldn't determine a safe max. "+e.getCause());
                safeMax = maxMB;
            } else {
                // Only wrapped memory-test errors fall back; any other runtime failure propagates.
                throw e;
            }
        }
        catch (Utils.ResultLiesOutOfBoundsException e) {
            // When no threshold lies inside the range, the requested value is kept.
            safeMax = maxMB;
        }
        return safeMax;
    }

    @Nullable
    public static List<String> lowerMaxMemoryArgs(List<String> memoryArgs) {
        List<String> lowerMemoryArgs;
        String maxMemoryArg = MemoryArguments.findMaxMemoryArgument(memoryArgs);
        if(maxMemoryArg != null) {
            int currentMaxMemory = MemoryArguments.parseMemoryArgMb(maxMemoryArg);
            int newMaxMemory = currentMaxMemory - MEMORY_MARGIN_MB;
            if(newMaxMemory >= MIN_SAFE_MAX_MB) {
                lowerMemoryArgs = MaxMemorySettings.replaceMaxMemoryArg(newMaxMemory, memoryArgs);
            }
            else {
                lowerMemoryArgs = null;
            }
        }
        else {
            lowerMemoryArgs = null;
        }
        return lowerMemoryArgs;
    }


    public static int getRuntimeMaxMemoryMb() {
        // Integer division truncates, so 1023.9 MB reports as 1023.
        return (int) (Runtime.getRuntime().maxMemory() / BYTES_PER_MB);
    }

    public static int getSystemMemoryMb() {
        try {
            return (int) (RuntimeUtilities.getSystemMemoryBytes() / BYTES_PER_MB);
        } catch (Utils.CantGetSystemMemoryException e) {
            // -1 signals that system memory could not be determined.
            return -1;
        }
    }


}

/*
 * Reads the JVM options file the application launches with, and strips double quotes from option
 * values. readVmOptions uses the user's custom options file when custom options are supported and
 * that file exists. Otherwise it falls back to the file that getVmOptionsLocation picks in the
 * working directory: the in-use file or the 32/64-bit default. The quote helpers change the given
 * collection in place and return that same collection, applying stripQuotes to each element.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.RuntimeEnvironment;
import com.nordedex.geneious.publicapi.runtime.config.RuntimeConfigurationAccessor;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import unnamed.ErrorLog;

/**
 * Used for dealing with the JVM parameters used by Geneious
 */
public class VmOptionsUtilities {
    /**
     * Each value is replaced in place through its entry, keys are left alone, and the same map is
     * returned so the call can be chained.
     */
    public static <KT, MT extends Map<KT, String>> MT stripQuotesFromMap(MT map) {
        for(Map.Entry<KT, String> entry : map.entrySet()) {
            entry.setValue(stripQuotes(entry.getValue()));
        }
        return map;
    }

    public static <LT extends List<String>> LT stripQuotesFromList(LT list) {
        for(int i = 0; i < list.size(); i++) {
            list.set(i, stripQuotes(list.get(i)));
        }
        return list;
    }

    /**
     * A value with no tab or space, or one wrapped in quotes at both ends, comes back unchanged;
     * otherwise every double quote is removed. For example, x "y z" becomes x y z, "x y" stays as
     * it is, and x"y stays as it is. A null value throws NullPointerException at the first
     * contains call.
     */
    public static String stripQuotes(String value) {
        if(!(value.contains("\t") || value.contains(" ")) || value.startsWith("\"") && value.endsWith("\"")) {
            return value;
        }
        return value.replace("\"", "");
    }

    @Nullable
    public static VmOptionsConfig readVmOptions() {
        File file = null;
        try {
            // Because of short-circuiting, file is only assigned here when custom options are
            // supported, so the catch below can report a null file. The custom file is flagged as
            // in use.
            if (GeneiousUtilities.supportsCustomVmOptions() && (file = RuntimeConfigurationAccessor.getUserVmArgumentsFile()).exists()) {
                List<String> options = FileUtilities.readLines(file);
                return new VmOptionsConfig(new VmOptionsLocation(file, true), options);
            } else {
                VmOptionsLocation location = getVmOptionsLocation();
                file = location.file;
                if(file.exists()) {
                    List<String> options = FileUtilities.readLines(file);
                    return new VmOptionsConfig(location, options);
                } else {
                    // Falls through to return null, which callers of this @Nullable method must
                    // handle.
                    ErrorLog.error("The custom vmoptions file did not exist, and nor did the in use vmoptions nor the default vmoptions (something is very wrong)");
                }
            }
        } catch (IOException e) {
            // file holds whichever file was being read when the exception happened.
            ErrorLog.error("IOException when trying to read file '" + file + "': " + e.getCause());
        }
        return null;
    }

    /**
     * The name is resolved against ".", the current working directory. The in-use file is chosen
     * whenever the runtime environment says so; otherwise the default file matching the VM's
     * bitness is chosen.
     */
    private static VmOptionsLocation getVmOptionsLocation() {
        String fileName;
        boolean inUse;
        if (RuntimeEnvironment.usesInUseVmOptions()) {
            fileName = "Geneious.in.use.vmoptions";
            inUse = true;
        } else {
            fileName = SystemUtilities.is64BitVM() ? "Geneious.default.64bit.vmoptions" : "Geneious.default.32bit.vmoptions";
            inUse = false;
        }
        return new VmOptionsLocation(new File(".", fileName), inUse);
    }
}

/*
 * Supplies the setup options for a user-managed local BLAST installation on top of the shared
 * file-database setup options. It gives a fixed name and description. It builds HTML
 * download-and-unpack instructions from the first file of the wrapped database and a location
 * taken from i.a(). Any presence notification ends in one objectChanged call on the object that
 * d.a() returns.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.a;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.d;

public class LocalBlastSetupOptions extends FileDatabaseSetupOptions {
    private a fileDatabase;

    protected LocalBlastSetupOptions(a fileDatabase) {
        super(fileDatabase, LocalBlastSetupOptions.class, true);
        // The reference is kept here too because getDoItYourselfInstructions reads the database's
        // file list through it.
        this.fileDatabase = fileDatabase;
    }

    public String getName() {
        return "Custom BLAST";
    }

    public String getDescription() {
        return "A local copy of BLAST containing your databases";
    }

    public String getDoItYourselfInstructions() {
        // Only the first entry of the list is used, so an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        String exampleFile = ((b) fileDatabase.b().get(0)).c();
        String centralLocation = i.a().c() + "/" + i.a().d();
        // The wording depends on the example name: one ending in ".exe" yields "Run the program to
        // unpack the files", and any other yields "Unpack the files".
        return "To use Custom BLAST, first download the NCBI BLAST file for your operating system from <a href=\"ftp://" + centralLocation + "\">" +
                "ftp://" + centralLocation + "</a>. The correct file should look something like <b>" + exampleFile + "</b>.<br><br>  " +
                (exampleFile.endsWith(".exe") ? "Run the program to unpack " : "Unpack ") +
                "the files to a directory of your choice. When you have done this, make sure that you have set the <b>New Database Location</b> to " +
                "your chosen directory.  Then click OK to begin using Custom BLAST.";
    }

    public void doWhenGeneiousGainsFocus() {

    }

    public void presenceNotification(b databaseFile, boolean notFound) {
        d.a().objectChanged();
    }
}

/*
 * Lists named icons offered to plugins, each tied to one or more image file names. getIcons builds
 * the Icons object the first time it is called on a constant and returns that same cached object
 * afterwards. A single name is passed to IconUtilities.getIconsFromPrefix, and several names are
 * passed as explicit files to IconUtilities.getIcons. Constant names and stored strings often
 * differ, and only the string decides which image is loaded.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

/**
 * <code>StandardIcons</code> enum which lists the standard icons available to plugin writers
 */

public enum StandardIcons {
    /**
     * Each of these constants holds one string, so getIcons treats it as a prefix.
     */
    externalLink("externalLink"),
    taskComplete("taskComplete"),
    drag("drag"),
    dots("more"),
    tick("tickGray"),
    circleCheckmarkBlue("circle-checked"),
    circleCheckmarkGray("circle-check"),
    dot("dot"),
    server("cluster"),
    circular("circular"),
    linear("linear"),
    error("error"),
    moreToolbar("moretoolbar"),

    editAnnotation("editAnnotation"),
    addAnnotation("addAnnotation"),

    nucleotideSearch("nucleotideSearch"),
    proteinSearch("proteinSearch"),
    documentAdd("documentAdd"),
    enzymeSetAdd("enzymeSetAdd"),
    folderSearch("folderBLAST"),
    folderNoEntry("folderNoEntry"),
    folderPadlock("folderPadlock"),
    folderShare("folderShare"),
    nucleotideAdd("nucleotideAdd"), 


    // Document icons
    chromatogram("chromatogram"),
    documentImage("documentImage"),
    documentWarning("documentWarning"),
    enzymeSet("enzymeSet"),
    microsats("microsats"),
    nucleotideHit("nucleotideHit"),
    nucleotideOrProtein("nucleotideOrProtein"),
    proteinHit("proteinHit"),


    //Document alias icons
    threeD_StructureAlias("3D_StructureAlias"),
    alignmentAlias("alignmentAlias"),
    chromatogramAlias("chromatogramAlias"),
    contigAlias("contigAlias"),
    documentAlias("documentAlias"),
    documentImageAlias("documentImageAlias"),
    documentWarningAlias("documentWarningAlias"),
    enzymeSetAlias("enzymeSetAlias"),
    microsatsAlias("microsatsAlias"),
    nucleotideAlias("nucleotideAlias"),
    nucleotideHitAlias("nucleotideHitAlias"),
    nucleotideListAlias("nucleotideListAlias"),
    nucleotideOrProteinAlias("nucleotideOrProteinAlias"),
    plasmidAlias("plasmidAlias"),
    primerAlias("primer_Alias"),
    proteinAlias("proteinAlias"),
    proteinHitAlias("proteinHitAlias"),
    proteinListAlias("proteinListAlias"),
    publicationAlias("publicationAlias"),
    treeAlias("treeAlias"),


    /**
     * Renaming a constant here changes the public API but not the image, while editing the string
     * changes which image is loaded.
     */
    downPointerPressed("expanded_pressed"),
    upPointerPressed("unexpanded_pressed"),
    rightPointerPressed("nextAnnotation_pressed"),
    leftPointerPressed("prevAnnotation_pressed"),
    downRightPointer("down_right"),
    dropdown("dropdown"),
    noEntry("noEntry"),
    noEntryOverlay("noEntry_overlay"),
    popOut("popOut"),
    popIn("popIn"),
    duplicate("Duplicate"),
    folderAdd("folder_add"),
    cloning("cloning"),
    primers("primers"),
    primer("primer_"),
    mappingAlignment("mappingAlignment"),
    annotation("annotation"),
    trim("trim"),
    plasmid("plasmid"),
    translate("translate"),
    homologyAlignment("homologyAlignment"),
    reverse("reverse"),
    assembly("assembly"),
    contig("contig"),
    nucleotideList("nucleotideList"),
    proteinList("proteinList"),

    downPointer("expanded"),
    upPointer("unexpanded"),
    leftPointer("prevAnnotation"),
    rightPointer("nextAnnotation"),
    
    /**
     * Several entries mean the explicit-file path, and these names are passed unchanged to
     * getIcons.
     */
    geneious("geneious_16.png", "geneious_32.png", "geneious_48.png", "geneious_128.png"),
    
    plus("plusOrange"),
    minus("minusOrange"),
    /**
     * Each size variant is named separately because getIcons receives the whole array rather than
     * a prefix.
     */
    plusRollover("plusOrange16_roll.png", "plusOrange24_roll.png", "plusOrange32_roll.png", "plusOrange48_roll.png", "plusOrange64_roll.png"),
    minusRollover("minusOrange16_roll.png", "minusOrange24_roll.png", "minusOrange32_roll.png", "minusOrange48_roll.png", "minusOrange64_roll.png"),
    delete("delete"),
    addNote("note"),
    edit("edit"),
    alignment("alignment"),
    tree("tree"),
    help("help"),
    rightArrow("forward"),
    leftArrow("back"),
    upArrow("up"),

    downArrow("down"),
    
    /**
     * Deprecated constants still resolve through getIcons exactly like the others.
     */
    @Deprecated(since = "API 4.202200 (Geneious 2022.0.0)")
    sortAscending("sortAscending.png", "sortAscending2x.png"),
    @Deprecated(since = "API 4.202200 (Geneious 2022.0.0)")
    sortDescending("sortDescending.png", "sortDescending2x.png"),
    plugin("pluginOrange"),
    
    sort("sort"),
    star("star"),
    tools("tools"),
    search("search"),
    
    document("document"),
    publication("publication"),
    agent("agent"),
    folder("folder"),
    shareOverlay("share_overlay"),
    smartOverlay("smart"),
    smallCloseRollover("closeOrange_roll"),
    smallClose("closeOrange"),
    /**
     * Two explicit files, so they are loaded through getIcons and not by prefix.
     */
    platformClose("close16.png", "close32.png"),
    platformCloseRollover("close_roll16.png", "close_roll32.png"),
    database("database"),
    
    /**
     * Five explicit files each.
     */
    harddrive("harddrive16.png", "harddrive24.png", "harddrive32.png", "harddrive48.png", "harddrive64.png"),
    trash("trash16.png", "trash24.png", "trash32.png", "trash48.png", "trash64.png"),
    play("play.png", "play24.png", "play32.png", "play48.png", "play64.png"),

    cog("cog"),
    copy("copy"),
    cut("cut"),
    paste("paste"),
    undo("undo"),
    redo("redo"),
    save("save"),
    structure("3D_Structure"),
    nucleotide("nucleotide"),
    protein("protein"),
    popupOverlay("popup"),
    alias("alias"),
    aliasOverlay("alias_overlay"),
    addOverlay("add_overlay"),
    warning("warning"),
    info("info"),
    filter("filter");


    /**
     * The varargs from the constructor. Its length picks the lookup path in getIcons.
     */
    private final String[] imageFiles;
    /**
     * Null until the first getIcons call, then it holds the shared result for this constant.
     */
    private Icons icons;

    StandardIcons(String... imageFiles) {
        this.imageFiles = imageFiles;
    }

    /**
     * Synchronizing on the constant stops two first callers from both loading, because the second
     * caller finds icons already set.
     */
    public synchronized Icons getIcons() {
        if (icons == null) {
            // For example, dots ("more") calls getIconsFromPrefix("more"), while geneious, with
            // four names, calls getIcons on all four.
            icons = imageFiles.length == 1 ? IconUtilities.getIconsFromPrefix(imageFiles[0]) : IconUtilities.getIcons(imageFiles);
        }
        return icons;
    }
}

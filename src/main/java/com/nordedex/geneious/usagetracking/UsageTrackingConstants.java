/*
 * Holds the shared strings for usage-tracking log lines. Most of them are prefixes ending in "="
 * that tag each kind of event, or keys that name attributes inside the XML payloads. It also holds
 * a list of sequence attribute names, an enum of dialog-close button ids, and a fixed string
 * returned by getPublicKey. It supplies the package's Log4j logger. When the class is loaded, it
 * clears the Log4j setup and attaches a NullAppender, so nothing is written until some other code
 * adds appenders.
 */
package com.nordedex.geneious.usagetracking;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Every member is static, and the class is abstract, so it cannot be instantiated directly. The
 * String fields below are compile-time constants, so Java copies them into the classes that read
 * them. Reading one of them therefore does not load this class or run its static block; calling
 * getLogger or reading sequenceAttributeNames does.
 */
public abstract class UsageTrackingConstants {
    private static final String publicKey = "uQENBFA28T0QBADiS4Cc2OiEtns6kvSuo1Fu5wxdkPgtin+FKS/waZL+c/FwhjtybBdmhLFdpzTkA0Bn0RhnGGKHC0Fy5ufJVtS1GZBV2BjWrLLkg0NUG2Kn7irAr3jc2BuAW87hfY+6L4jTQeRteT3mJa020GDj4nMegvZ1ljB2NiEQuth5LSfB9wADBQQApZNTS2ya/O78xa/OKWjtMgemjQOeIMLNyKczeAPWeGAXRYDm/tdXICZZGw+jzNnWxOydC2N27xSQw/tLzLiUuU8h61DkH09u8H4uXO5W276BIBkYeibBA/eeUd826w3MlB8qiJlvtl83SsH9V8xRd8f/hHf4qTcUyRPA1hP+1cc=";

    /**
     * Holds the first four groups of the 8-4-4-4-12 UUID layout, 24 characters including the
     * trailing hyphen. Adding 12 hex digits gives a full 36-character UUID string.
     */
    public static final String uuidPrefix = "00000000-c0de-cafe-f00d-";

    /**
     * A SimpleDateFormat pattern with millisecond precision. Z prints the zone as a signed
     * four-digit offset such as +1200, without a colon.
     */
    public static final String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Each "...Prefix" constant ends in "=", so the value written after it can be split off at the
     * first "=". Keep that "=" when adding or renaming prefixes.
     */
    public static final String startupDurationPrefix = "geneiousStartupDuration=";

    public static final String viewerTabRestoreSelectedPrefix = "viewerTabRestoreSelected=";
    public static final String viewerTabChangePrefix = "viewerTabChange=";

    public static final String menuItemButtonClickedPrefix = "menuItemButtonClicked=";
    public static final String toolbarButtonClickedPrefix = "toolbarButtonClicked=";

    public static final String optionValueChangedPrefix = "optionValueChanged=";
    /**
     * The "...Key" constants have no "=" and are plain attribute or element names. Changing their
     * text changes the names that readers of the output must match.
     */
    public static final String optionNameKey = "optionName";
    public static final String newValueKey = "newValue";

    public static final String buttonOptionActionPerformedValuePrefix = "buttonOptionActionPerformedValue=";

    public static final String dialogShownXmlPrefix = "dialogShownXml=";
    public static final String dialogClosedXmlPrefix = "dialogClosedXml=";
    public static final String dialogHashCodeKey = "dialogHashCode";
    public static final String dialogTitleKey = "dialogTitle";
    public static final String dialogClosedButtonIdKey = "dialogClosedButtonId";
    public static final String dialogClosedButtonLabelKey = "dialogClosedButtonLabel";

    public static final String dialogOptionsXmlPrefix = "dialogOptionsXml=";

    /**
     * The constants are lowercase, so name() gives exactly ok, cancel, closeWindowButton and
     * other. Renaming a constant changes that emitted text.
     */
    public enum dialogClosedButtonIdAttributeValue {
        ok, cancel, closeWindowButton, other
    }

    public static final String delayDialogShownLabelPrefix = "delayDialogShownLabel=";
    public static final String delayDialogHiddenLabelPrefix = "delayDialogHiddenLabel=";

    public static final String progressFrameShownXmlPrefix = "progressFrameShownXml=";
    public static final String progressFrameHiddenCanceledXmlPrefix = "progressFrameHiddenCanceledXml=";
    public static final String progressFrameHiddenCompletedXmlPrefix = "progressFrameHiddenCompletedXml=";
    public static final String progressFrameTitleKey = "progressFrameTitle";
    public static final String progressFrameHashCodeKey = "progressFrameHashCode";

    public static final String operationStartedPrefix = "operationStarted=";
    public static final String operationResumedPrefix = "operationResumed=";
    public static final String operationFinishedNormallyPrefix = "operationFinishedNormally=";
    public static final String operationFinishedCanceledPrefix = "operationFinishedCanceled=";
    public static final String operationFinishedWithDocumentOperationExceptionPrefix = "operationFinishedWithDocumentOperationException=";
    public static final String operationFinishedWithRuntimeExceptionOrErrorPrefix = "operationFinishedWithRuntimeExceptionOrError=";

    public static final String callbackHashCodeKey = "callbackHashCode";
    public static final String operationUniqueIdKey = "operationUniqueId";

    public static final String annotationGeneratorRunUniqueIdPrefix = "annotationGeneratorRunUniqueId=";

    public static final String fileImportXmlPrefix = "fileImportXml=";
    public static final String fileImporterUniqueIdKey = "fileImporterUniqueId";
    public static final String primaryFileExtensionKey = "primaryFileExtension";
    public static final String fileExtensionKey = "fileExtension";

    public static final String fileExportXmlPrefix = "fileExportXml=";
    public static final String fileExporterUniqueIdKey = "fileExporterUniqueId";

    public static final String popupMenuOnComponentPrefix = "popupMenuOnComponent=";

    public static final String menuBarActivatedPrefix = "menuBarActivated=";
    public static final String subMenuActivatedPrefix = "subMenuActivated=";

    public static final String serviceSelectedClassPrefix = "serviceSelectedClass=";
    public static final String serviceBasicSearchClassPrefix = "serviceBasicSearchClass=";
    public static final String serviceAdvancedSearchClassPrefix = "serviceAdvancedSearchClass=";

    public static final String documentsSelectedXmlPrefix = "documentsSelectedXml=";
    public static final String countKey = "count";
    public static final String documentClassKey = "documentClass";
    public static final String classKey = "class";
    public static final String documentKey = "document";

    /**
     * Holds seven names that mix snake_case and camelCase, so any lookup must match them exactly
     * as written. The trailing comma after the last entry is legal Java and adds no element.
     */
    public static final String[] sequenceAttributeNames = {
            "topology",
            "sequence_length",
            "number_of_sequences",
            "minimumSequenceLength",
            "maximumSequenceLength",
            "referenceSequenceIndex",
            "overrideDocumentType",
    };

    public static final String cancelUsageTrackingUploadServiceTimerDurationPrefix = "cancelUsageTrackingUploadServiceTimerDuration=";
    /**
     * Unlike the prefixes, this is a whole message with no "=" and no value after it.
     */
    public static final String shuttingDownUsageTrackingServiceMessage = "shuttingDownUsageTrackingService";

    public static final String programDataXmlPrefix = "programDataXml=";
    public static final String geneiousVersionKey = "geneiousVersion";
    public static final String programBuildDateKey = "programBuildDate";
    public static final String runningFromADistributionKey = "runningFromADistribution";
    public static final String isProVersionKey = "isProVersion";
    public static final String javaVersionKey = "javaVersion";
    public static final String osNameKey = "osName";
    public static final String osVersionNumKey = "osVersionNum";
    public static final String osArchKey = "osArch";
    public static final String maxMemoryKey = "maxMemory";

    public static final String statusKey = "status";
    public static final String subtypeKey = "subtype";
    public static final String typeKey = "type";
    public static final String periodKey = "period";

    public static final String licenseTypeChangedIsProVersionPrefix = "licenseTypeChangedIsProVersion=";
    public static final String licenseTypeChangedXmlPrefix = "licenseTypeChangedXml=";

    public static final String usageTrackingEnabledKey = "usageTrackingEnabled";

    public static final String debuggingTakeUpSpaceLogLinePrefix = "debuggingTakeUpSpaceLogLine=";

    /**
     * Log4j returns the same Logger instance for the same name, so repeated calls share one logger
     * and its appenders. The name is the package name, so loggers for classes in this package fall
     * under it in the hierarchy.
     */
    public static Logger getLogger() {
        return Logger.getLogger("com.nordedex.geneious.usagetracking");
    }

    static {
        // Reset the Log4j configuration, removing all default appenders.
        getLogger().getLoggerRepository().resetConfiguration();

        // Add a null appender so we don't get the
        // warning "No appenders could be found for logger (com.nordedex.geneious.usagetracking)."
        getLogger().addAppender(new NullAppender());
    }

    /**
     * Returns a string literal directly rather than reading a field, so the returned value depends
     * only on this literal.
     */
    public static String getPublicKey() {
        return "uQENBFA28T0QBADiS4Cc2OiEtns6kvSuo1Fu5wxdkPgtin+FKS/waZL+c/FwhjtybBdmhLFdpzTkA0Bn0RhnGGKHC0Fy5ufJVtS1GZBV2BjWrLLkg0NUG2Kn7irAr3jc2BuAW87hfY+6L4jTQeRteT3mJa020GDj4nMegvZ1ljB2NiEQuth5LSfB9wADBQQApZNTS2ya/O78xa/OKWjtMgemjQOeIMLNyKczeAPWeGAXRYDm/tdXICZZGw+jzNnWxOydC2N27xSQw/tLzLiUuU8h61DkH09u8H4uXO5W276BIBkYeibBA/eeUd826w3MlB8qiJlvtl83SsH9V8xRd8f/hHf4qTcUyRPA1hP+1cc=";
    }
}

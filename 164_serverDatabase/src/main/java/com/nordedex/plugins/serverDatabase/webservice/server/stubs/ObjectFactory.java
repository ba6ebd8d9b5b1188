package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface  
 * generated in the com.nordedex.plugins.serverDatabase.webservice.server.stubs package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ApplyUserGroupRoleSettingsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "applyUserGroupRoleSettingsResponse");
    private final static QName _CreateUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createUser");
    /**
     * Must equal the name declared on createRemoveGroups(RemoveGroups); the reply uses
     * _RemoveGroupsResponse_QNAME.
     */
    private final static QName _RemoveGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeGroups");
    /**
     * Response partner of _GetFolderIdsOfDocumentUrns_QNAME; the local part is the request name
     * plus "Response".
     */
    private final static QName _GetFolderIdsOfDocumentUrnsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderIdsOfDocumentUrnsResponse");
    /**
     * Response partner of _GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME; keep both local
     * parts in step with their annotations.
     */
    private final static QName _GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUrnsForDocumentsFromFoldersMatchingQueryResponse");
    private final static QName _AddGroup_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addGroup");
    /**
     * Response partner of _GetPotentialAdditionalXmlKeys_QNAME; the case of every letter is
     * significant.
     */
    private final static QName _GetPotentialAdditionalXmlKeysResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPotentialAdditionalXmlKeysResponse");
    /**
     * Response partner of _GetServerVersion_QNAME; it must equal the annotation on
     * createGetServerVersionResponse.
     */
    private final static QName _GetServerVersionResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getServerVersionResponse");
    /**
     * Request element name; its reply field is declared further down with the same local part plus
     * "Response".
     */
    private final static QName _GetMinimumSupportedVersionOfGeneious_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMinimumSupportedVersionOfGeneious");
    /**
     * Must equal the name on createMoveDocumentToThisDatabaseFolder; its partner is the field with
     * the "Response" suffix.
     */
    private final static QName _MoveDocumentToThisDatabaseFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveDocumentToThisDatabaseFolder");
    /**
     * Response partner of _DeleteChildFolderFromDatabase_QNAME; it is used only by the element
     * factory method for that response.
     */
    private final static QName _DeleteChildFolderFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteChildFolderFromDatabaseResponse");
    private final static QName _CreateDocumentsForUrnsFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createDocumentsForUrnsFromDatabase");
    /**
     * Must equal the name declared on createRemoveUsers(RemoveUsers); the reply is
     * _RemoveUsersResponse_QNAME.
     */
    private final static QName _RemoveUsers_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeUsers");
    /**
     * Response partner of _SaveAdditionalXml_QNAME, not of the batch variant
     * _SaveBatchAdditionalXml_QNAME.
     */
    private final static QName _SaveAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveAdditionalXmlResponse");
    /**
     * Batch request, distinct from _GetAdditionalXml_QNAME; the two local parts must not be
     * swapped.
     */
    private final static QName _GetBatchAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getBatchAdditionalXml");
    /**
     * Response partner of _GetHiddenFolderDetailsForUser_QNAME; it must match its annotation
     * exactly.
     */
    private final static QName _GetHiddenFolderDetailsForUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderDetailsForUserResponse");
    /**
     * Request name; its reply field _GetPotentialAdditionalXmlKeysResponse_QNAME adds the
     * "Response" suffix.
     */
    private final static QName _GetPotentialAdditionalXmlKeys_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPotentialAdditionalXmlKeys");
    private final static QName _DeleteAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteAdditionalXmlResponse");
    /**
     * Response partner of _GetGroupsUserIsAdminFor_QNAME; the local part is case-sensitive.
     */
    private final static QName _GetGroupsUserIsAdminForResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGroupsUserIsAdminForResponse");
    /**
     * Batch save request, separate from _SaveAdditionalXml_QNAME; each has its own response field.
     */
    private final static QName _SaveBatchAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveBatchAdditionalXml");
    /**
     * Response partner of _GetNewDocId_QNAME; it must equal the annotation on
     * createGetNewDocIdResponse.
     */
    private final static QName _GetNewDocIdResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewDocIdResponse");
    /**
     * Request name; the reply is _GetNamesOfSpecialElementsResponse_QNAME.
     */
    private final static QName _GetNamesOfSpecialElements_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNamesOfSpecialElements");
    /**
     * Response partner of the batch request _GetBatchAdditionalXml_QNAME.
     */
    private final static QName _GetBatchAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getBatchAdditionalXmlResponse");
    /**
     * Response partner of _GetPluginElementStream_QNAME; it is used only by its element factory
     * method.
     */
    private final static QName _GetPluginElementStreamResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPluginElementStreamResponse");
    /**
     * Must equal the name on createSetFolderViewDocument(value); the reply is
     * _SetFolderViewDocumentResponse_QNAME.
     */
    private final static QName _SetFolderViewDocument_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderViewDocument");
    /**
     * Response partner of _CreateDocumentsForUrnsFromDatabase_QNAME.
     */
    private final static QName _CreateDocumentsForUrnsFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createDocumentsForUrnsFromDatabaseResponse");
    /**
     * Must equal the name declared on createEditUser(EditUser); the reply is
     * _EditUserResponse_QNAME.
     */
    private final static QName _EditUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "editUser");
    /**
     * Response partner of _GetHiddenFolderInformationFromDatabase_QNAME; keep it in step with its
     * annotation.
     */
    private final static QName _GetHiddenFolderInformationFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderInformationFromDatabaseResponse");
    /**
     * Request name; the reply is _UpdateSpecialElementInDatabaseResponse_QNAME.
     */
    private final static QName _UpdateSpecialElementInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "updateSpecialElementInDatabase");
    /**
     * Response partner of _GetDocumentTimestampsForFolder_QNAME.
     */
    private final static QName _GetDocumentTimestampsForFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentTimestampsForFolderResponse");
    /**
     * Must equal the name on createSetFolderGroup(SetFolderGroup); the reply is
     * _SetFolderGroupResponse_QNAME.
     */
    private final static QName _SetFolderGroup_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderGroup");
    /**
     * Response partner of _RenameFolderInDatabase_QNAME.
     */
    private final static QName _RenameFolderInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "renameFolderInDatabaseResponse");
    /**
     * Response partner of _CreateChildFolderInDatabase_QNAME.
     */
    private final static QName _CreateChildFolderInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createChildFolderInDatabaseResponse");
    private final static QName _GetFolderDocumentCountResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderDocumentCountResponse");
    /**
     * Must equal the name declared on createLogin(Login); the reply is _LoginResponse_QNAME.
     */
    private final static QName _Login_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "login");
    /**
     * Response partner of _MoveToDatabaseFolder_QNAME, not of
     * _MoveDocumentToThisDatabaseFolder_QNAME.
     */
    private final static QName _MoveToDatabaseFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveToDatabaseFolderResponse");
    /**
     * Response partner of _GetCurrentFolderDetails_QNAME.
     */
    private final static QName _GetCurrentFolderDetailsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getCurrentFolderDetailsResponse");
    /**
     * Request name; the reply is _RemoveDocumentFromDatabaseResponse_QNAME.
     */
    private final static QName _RemoveDocumentFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeDocumentFromDatabase");
    /**
     * Request name; the reply is _GetHiddenFolderDetailsForUserResponse_QNAME.
     */
    private final static QName _GetHiddenFolderDetailsForUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderDetailsForUser");
    /**
     * Response partner of the single-item request _GetAdditionalXml_QNAME.
     */
    private final static QName _GetAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlResponse");
    /**
     * Request name; the reply is _GetAllSpecialElementTimestampsResponse_QNAME, distinct from the
     * per-folder variant.
     */
    private final static QName _GetAllSpecialElementTimestamps_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAllSpecialElementTimestamps");
    /**
     * Request name; the reply is _AddHiddenSpecialToDatabaseResponse_QNAME.
     */
    private final static QName _AddHiddenSpecialToDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addHiddenSpecialToDatabase");
    /**
     * Request name; the reply is _RemoveSpecialElementFromDatabaseResponse_QNAME.
     */
    private final static QName _RemoveSpecialElementFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeSpecialElementFromDatabase");
    /**
     * Response partner of _GetMetadataPropertyValue_QNAME.
     */
    private final static QName _GetMetadataPropertyValueResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMetadataPropertyValueResponse");
    /**
     * Request name; the reply is _GetFolderIdsOfDocumentUrnsResponse_QNAME.
     */
    private final static QName _GetFolderIdsOfDocumentUrns_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderIdsOfDocumentUrns");
    /**
     * Response partner of _GetNewHiddenElementName_QNAME.
     */
    private final static QName _GetNewHiddenElementNameResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewHiddenElementNameResponse");
    /**
     * Response partner of _AddHiddenSpecialToDatabase_QNAME.
     */
    private final static QName _AddHiddenSpecialToDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addHiddenSpecialToDatabaseResponse");
    /**
     * Request name; the reply is _GetSpecialElementFromDatabaseResponse_QNAME.
     */
    private final static QName _GetSpecialElementFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementFromDatabase");
    /**
     * Request name; the reply is _MarkFileIdsAsNeededResponse_QNAME.
     */
    private final static QName _MarkFileIdsAsNeeded_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "markFileIdsAsNeeded");
    /**
     * Response partner of _GetReadCount_QNAME.
     */
    private final static QName _GetReadCountResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getReadCountResponse");
    /**
     * Response partner of _RemoveUsers_QNAME.
     */
    private final static QName _RemoveUsersResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeUsersResponse");
    /**
     * Request name; the reply is _GetGroupsUserIsAdminForResponse_QNAME.
     */
    private final static QName _GetGroupsUserIsAdminFor_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGroupsUserIsAdminFor");
    /**
     * Request name; the reply is _GetFolderViewDocumentUrnResponse_QNAME.
     */
    private final static QName _GetFolderViewDocumentUrn_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderViewDocumentUrn");
    /**
     * Response partner of _SaveDocumentReadStatus_QNAME.
     */
    private final static QName _SaveDocumentReadStatusResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentReadStatusResponse");
    /**
     * Per-folder request; the reply is _GetDocumentTimestampsForFolderResponse_QNAME.
     */
    private final static QName _GetDocumentTimestampsForFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentTimestampsForFolder");
    /**
     * Request name; the reply is _GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME.
     */
    private final static QName _GetUserDetailsAndAddToDatabaseIfNecessary_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserDetailsAndAddToDatabaseIfNecessary");
    /**
     * Request name; the reply is _GetHiddenFolderInformationFromDatabaseResponse_QNAME.
     */
    private final static QName _GetHiddenFolderInformationFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderInformationFromDatabase");
    /**
     * Response partner of _SaveDocumentInDatabase_QNAME.
     */
    private final static QName _SaveDocumentInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentInDatabaseResponse");
    /**
     * Request name; the reply is _SupportsCreatingRemovingUsersResponse_QNAME.
     */
    private final static QName _SupportsCreatingRemovingUsers_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "supportsCreatingRemovingUsers");
    /**
     * Response partner of _RetrieveFolderTreeInformation_QNAME.
     */
    private final static QName _RetrieveFolderTreeInformationResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "retrieveFolderTreeInformationResponse");
    /**
     * Response element name for the core version request declared further down; it must match its
     * annotation.
     */
    private final static QName _GetGeneiousCoreVersionResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGeneiousCoreVersionResponse");
    /**
     * Response partner of _GetHiddenFolderNamesFromDatabase_QNAME.
     */
    private final static QName _GetHiddenFolderNamesFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderNamesFromDatabaseResponse");
    /**
     * Request name; the reply is _AddNewDocumentToDatabaseResponse_QNAME.
     */
    private final static QName _AddNewDocumentToDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addNewDocumentToDatabase");
    /**
     * Request name; the reply is _GetServerVersionResponse_QNAME.
     */
    private final static QName _GetServerVersion_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getServerVersion");
    /**
     * Response partner of _GetUsername_QNAME.
     */
    private final static QName _GetUsernameResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUsernameResponse");
    /**
     * Request name; the reply is _GetFileDataInputStreamResponse_QNAME.
     */
    private final static QName _GetFileDataInputStream_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFileDataInputStream");
    /**
     * Response partner of _GetUserFromDatabaseById_QNAME.
     */
    private final static QName _GetUserFromDatabaseByIdResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserFromDatabaseByIdResponse");
    /**
     * Response partner of _RemoveDocumentFromDatabase_QNAME.
     */
    private final static QName _RemoveDocumentFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeDocumentFromDatabaseResponse");
    /**
     * Response partner of _RemoveSpecialElementFromDatabase_QNAME.
     */
    private final static QName _RemoveSpecialElementFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeSpecialElementFromDatabaseResponse");
    /**
     * Response element for the minimum-version request declared earlier; its local part is that
     * request name plus "Response".
     */
    private final static QName _GetMinimumSupportedVersionOfGeneiousResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMinimumSupportedVersionOfGeneiousResponse");
    /**
     * Request name; the reply is _GetUserFromDatabaseByIdResponse_QNAME.
     */
    private final static QName _GetUserFromDatabaseById_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserFromDatabaseById");
    /**
     * Response partner of _SetFolderViewDocument_QNAME.
     */
    private final static QName _SetFolderViewDocumentResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderViewDocumentResponse");
    /**
     * Response partner of _EditUser_QNAME.
     */
    private final static QName _EditUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "editUserResponse");
    /**
     * Response partner of _GetAdditionalXmlKeys_QNAME, not of the "Potential" variant.
     */
    private final static QName _GetAdditionalXmlKeysResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlKeysResponse");
    /**
     * Response partner of _GetSpecialElementFromDatabase_QNAME.
     */
    private final static QName _GetSpecialElementFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementFromDatabaseResponse");
    /**
     * Response partner of _GetFileDataInputStream_QNAME.
     */
    private final static QName _GetFileDataInputStreamResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFileDataInputStreamResponse");
    /**
     * Request name; the reply is _GetFolderDocumentCountResponse_QNAME.
     */
    private final static QName _GetFolderDocumentCount_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderDocumentCount");
    /**
     * Request name; the reply is _GetNewDocIdResponse_QNAME.
     */
    private final static QName _GetNewDocId_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewDocId");
    /**
     * Request name; the reply is _DeleteAdditionalXmlResponse_QNAME.
     */
    private final static QName _DeleteAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteAdditionalXml");
    /**
     * Request name; the reply is _DeleteChildFolderFromDatabaseResponse_QNAME.
     */
    private final static QName _DeleteChildFolderFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteChildFolderFromDatabase");
    /**
     * Response partner of _MoveDocumentToThisDatabaseFolder_QNAME.
     */
    private final static QName _MoveDocumentToThisDatabaseFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveDocumentToThisDatabaseFolderResponse");
    /**
     * Response partner of _SetFolderGroup_QNAME.
     */
    private final static QName _SetFolderGroupResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderGroupResponse");
    /**
     * Request element for the core version; its reply field is declared earlier with the
     * "Response" suffix.
     */
    private final static QName _GetGeneiousCoreVersion_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGeneiousCoreVersion");
    /**
     * Response partner of _GetDocumentElementsForUrns_QNAME.
     */
    private final static QName _GetDocumentElementsForUrnsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentElementsForUrnsResponse");
    private final static QName _RemoteOperationFaultBean_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "RemoteOperationFaultBean");
    /**
     * Response partner of _GetFolderViewDocumentUrn_QNAME.
     */
    private final static QName _GetFolderViewDocumentUrnResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderViewDocumentUrnResponse");
    /**
     * Request name; the reply is _GetHiddenFolderNamesFromDatabaseResponse_QNAME.
     */
    private final static QName _GetHiddenFolderNamesFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderNamesFromDatabase");
    /**
     * Single-item save request; the reply is _SaveAdditionalXmlResponse_QNAME.
     */
    private final static QName _SaveAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveAdditionalXml");
    /**
     * Per-folder request; the reply is _GetSpecialElementTimestampsForFolderResponse_QNAME.
     */
    private final static QName _GetSpecialElementTimestampsForFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementTimestampsForFolder");
    /**
     * Response partner of _GetAllSpecialElementTimestamps_QNAME.
     */
    private final static QName _GetAllSpecialElementTimestampsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAllSpecialElementTimestampsResponse");
    /**
     * Request name; the reply is _GetDocumentElementsForUrnsResponse_QNAME.
     */
    private final static QName _GetDocumentElementsForUrns_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentElementsForUrns");
    /**
     * Response partner of _GetSearchFieldsFromDatabase_QNAME.
     */
    private final static QName _GetSearchFieldsFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSearchFieldsFromDatabaseResponse");
    /**
     * Response partner of _Login_QNAME.
     */
    private final static QName _LoginResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "loginResponse");
    /**
     * Response partner of _GetUserRolesForGroups_QNAME.
     */
    private final static QName _GetUserRolesForGroupsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserRolesForGroupsResponse");
    /**
     * Response partner of _GetUserDetailsAndAddToDatabaseIfNecessary_QNAME.
     */
    private final static QName _GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserDetailsAndAddToDatabaseIfNecessaryResponse");
    /**
     * Response partner of the batch request _SaveBatchAdditionalXml_QNAME.
     */
    private final static QName _SaveBatchAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveBatchAdditionalXmlResponse");
    /**
     * Request name; the reply is _GetNewHiddenElementNameResponse_QNAME.
     */
    private final static QName _GetNewHiddenElementName_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewHiddenElementName");
    /**
     * Request name; the reply is _MoveToDatabaseFolderResponse_QNAME.
     */
    private final static QName _MoveToDatabaseFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveToDatabaseFolder");
    /**
     * Request name; the reply is _RenameFolderInDatabaseResponse_QNAME.
     */
    private final static QName _RenameFolderInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "renameFolderInDatabase");
    /**
     * Request name; the reply is _SetStoreFileDataLocallyResponse_QNAME.
     */
    private final static QName _SetStoreFileDataLocally_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setStoreFileDataLocally");
    /**
     * Request name; the reply is _GetUsernameResponse_QNAME.
     */
    private final static QName _GetUsername_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUsername");
    /**
     * Response partner of _GetSpecialElementTimestampsForFolder_QNAME.
     */
    private final static QName _GetSpecialElementTimestampsForFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementTimestampsForFolderResponse");
    /**
     * Response partner of _Logout_QNAME.
     */
    private final static QName _LogoutResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "logoutResponse");
    /**
     * Response partner of _MarkFileIdsAsNeeded_QNAME.
     */
    private final static QName _MarkFileIdsAsNeededResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "markFileIdsAsNeededResponse");
    /**
     * Request name; the reply is _CreateChildFolderInDatabaseResponse_QNAME.
     */
    private final static QName _CreateChildFolderInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createChildFolderInDatabase");
    /**
     * Response partner of _SupportsCreatingRemovingUsers_QNAME.
     */
    private final static QName _SupportsCreatingRemovingUsersResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "supportsCreatingRemovingUsersResponse");
    /**
     * Request name; the reply is _SaveDocumentInDatabaseResponse_QNAME.
     */
    private final static QName _SaveDocumentInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentInDatabase");
    /**
     * Request name; the reply is _GetCurrentFolderDetailsResponse_QNAME.
     */
    private final static QName _GetCurrentFolderDetails_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getCurrentFolderDetails");
    /**
     * Response partner of _RemoveGroups_QNAME.
     */
    private final static QName _RemoveGroupsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeGroupsResponse");
    /**
     * Request name; the reply is _SaveDocumentReadStatusResponse_QNAME.
     */
    private final static QName _SaveDocumentReadStatus_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentReadStatus");
    /**
     * Request name; the reply is _GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME.
     */
    private final static QName _GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUrnsForDocumentsFromFoldersMatchingQuery");
    /**
     * Response partner of _AddNewDocumentToDatabase_QNAME.
     */
    private final static QName _AddNewDocumentToDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addNewDocumentToDatabaseResponse");
    /**
     * Request name; the reply is _GetSearchFieldsFromDatabaseResponse_QNAME.
     */
    private final static QName _GetSearchFieldsFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSearchFieldsFromDatabase");
    /**
     * Response partner of _CreateUser_QNAME.
     */
    private final static QName _CreateUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createUserResponse");
    /**
     * Request name; the reply is _RetrieveFolderTreeInformationResponse_QNAME.
     */
    private final static QName _RetrieveFolderTreeInformation_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "retrieveFolderTreeInformation");
    /**
     * Request name; the reply is _GetMetadataPropertyValueResponse_QNAME.
     */
    private final static QName _GetMetadataPropertyValue_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMetadataPropertyValue");
    /**
     * Request name; the reply is _GetReadCountResponse_QNAME.
     */
    private final static QName _GetReadCount_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getReadCount");
    /**
     * Request name; the reply is _GetAdditionalXmlKeysResponse_QNAME.
     */
    private final static QName _GetAdditionalXmlKeys_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlKeys");
    /**
     * Request name; the reply is _GetPluginElementStreamResponse_QNAME.
     */
    private final static QName _GetPluginElementStream_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPluginElementStream");
    /**
     * Response partner of _UpdateSpecialElementInDatabase_QNAME.
     */
    private final static QName _UpdateSpecialElementInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "updateSpecialElementInDatabaseResponse");
    /**
     * Response partner of _AddGroup_QNAME.
     */
    private final static QName _AddGroupResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addGroupResponse");
    /**
     * Response partner of _SetStoreFileDataLocally_QNAME.
     */
    private final static QName _SetStoreFileDataLocallyResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setStoreFileDataLocallyResponse");
    /**
     * Single-item request; the reply is _GetAdditionalXmlResponse_QNAME.
     */
    private final static QName _GetAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXml");
    /**
     * Request name; the reply is _LogoutResponse_QNAME.
     */
    private final static QName _Logout_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "logout");
    /**
     * Response partner of _GetNamesOfSpecialElements_QNAME.
     */
    private final static QName _GetNamesOfSpecialElementsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNamesOfSpecialElementsResponse");
    /**
     * Request name; the reply is _ApplyUserGroupRoleSettingsResponse_QNAME, declared first in this
     * class.
     */
    private final static QName _ApplyUserGroupRoleSettings_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "applyUserGroupRoleSettings");
    /**
     * Request name; the reply is _GetUserRolesForGroupsResponse_QNAME.
     */
    private final static QName _GetUserRolesForGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserRolesForGroups");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.nordedex.plugins.serverDatabase.webservice.server.stubs
     * 
     */
    public ObjectFactory() {
    }

     /**
     * Create an instance of {@link FileDataHandler }
     * 
     */
    public FileDataHandler createFileDataHandler() {
        // Every no-argument method here returns a fresh, empty instance and keeps no reference to
        // it. A JAXBContext built from this package learns its classes from the return types of
        // these methods. Removing one can drop its class from the context unless another
        // registered class refers to it. FileDataHandler has no element declaration here, so it is
        // only written nested inside another element.
        return new FileDataHandler();
    }

    /**
     * Create an instance of {@link RemoteCountForFolder }
     * 
     */
    public RemoteCountForFolder createRemoteCountForFolder() {
        // RemoteCountForFolder has no element declaration here, so it only appears nested inside
        // another element.
        return new RemoteCountForFolder();
    }

    /**
     * Create an instance of {@link GetServerVersion }
     * 
     */
    public GetServerVersion createGetServerVersion() {
        return new GetServerVersion();
    }

    /**
     * Create an instance of {@link GetGeneiousCoreVersion }
     * 
     */
    public GetGeneiousCoreVersion createGetGeneiousCoreVersion() {
        return new GetGeneiousCoreVersion();
    }

    /**
     * Create an instance of {@link StringIndexValues }
     * 
     */
    public StringIndexValues createStringIndexValues() {
        // StringIndexValues has no element of its own; a context built from this package still
        // knows it through this method.
        return new StringIndexValues();
    }

    /**
     * Create an instance of {@link FileDataInDatabase }
     * 
     */
    public FileDataInDatabase createFileDataInDatabase() {
        // FileDataInDatabase is registered only through this method; no QName in this class names
        // it.
        return new FileDataInDatabase();
    }

    /**
     * Create an instance of {@link GetNamesOfSpecialElementsResponse }
     * 
     */
    public GetNamesOfSpecialElementsResponse createGetNamesOfSpecialElementsResponse() {
        return new GetNamesOfSpecialElementsResponse();
    }

    /**
     * Create an instance of {@link IntegerIndexValues }
     * 
     */
    public IntegerIndexValues createIntegerIndexValues() {
        // IntegerIndexValues has no element declaration, so it cannot be a document root without a
        // hand-built JAXBElement.
        return new IntegerIndexValues();
    }

    /**
     * Create an instance of {@link MoveDocumentToThisDatabaseFolder }
     * 
     */
    public MoveDocumentToThisDatabaseFolder createMoveDocumentToThisDatabaseFolder() {
        return new MoveDocumentToThisDatabaseFolder();
    }

    /**
     * Create an instance of {@link RemoveGroupsResponse }
     * 
     */
    public RemoveGroupsResponse createRemoveGroupsResponse() {
        return new RemoveGroupsResponse();
    }

    /**
     * Create an instance of {@link GetReadCountResponse }
     * 
     */
    public GetReadCountResponse createGetReadCountResponse() {
        return new GetReadCountResponse();
    }

    /**
     * Create an instance of {@link GetUserDetailsAndAddToDatabaseIfNecessaryResponse }
     * 
     */
    public GetUserDetailsAndAddToDatabaseIfNecessaryResponse createGetUserDetailsAndAddToDatabaseIfNecessaryResponse() {
        return new GetUserDetailsAndAddToDatabaseIfNecessaryResponse();
    }

    /**
     * Create an instance of {@link CreateChildFolderInDatabaseResponse }
     * 
     */
    public CreateChildFolderInDatabaseResponse createCreateChildFolderInDatabaseResponse() {
        return new CreateChildFolderInDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoveUsers }
     * 
     */
    public RemoveUsers createRemoveUsers() {
        return new RemoveUsers();
    }

    /**
     * Create an instance of {@link MoveToDatabaseFolder }
     * 
     */
    public MoveToDatabaseFolder createMoveToDatabaseFolder() {
        return new MoveToDatabaseFolder();
    }

    /**
     * Create an instance of {@link DeleteAdditionalXmlResponse }
     * 
     */
    public DeleteAdditionalXmlResponse createDeleteAdditionalXmlResponse() {
        return new DeleteAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link ApplyUserGroupRoleSettingsResponse }
     * 
     */
    public ApplyUserGroupRoleSettingsResponse createApplyUserGroupRoleSettingsResponse() {
        return new ApplyUserGroupRoleSettingsResponse();
    }

    /**
     * Create an instance of {@link AddHiddenSpecialToDatabase }
     * 
     */
    public AddHiddenSpecialToDatabase createAddHiddenSpecialToDatabase() {
        return new AddHiddenSpecialToDatabase();
    }

    /**
     * Create an instance of {@link GetSpecialElementTimestampsForFolder }
     * 
     */
    public GetSpecialElementTimestampsForFolder createGetSpecialElementTimestampsForFolder() {
        return new GetSpecialElementTimestampsForFolder();
    }

    /**
     * Create an instance of {@link RemoveDocumentFromDatabase }
     * 
     */
    public RemoveDocumentFromDatabase createRemoveDocumentFromDatabase() {
        return new RemoveDocumentFromDatabase();
    }

    /**
     * Create an instance of {@link GetMinimumSupportedVersionOfGeneious }
     * 
     */
    public GetMinimumSupportedVersionOfGeneious createGetMinimumSupportedVersionOfGeneious() {
        return new GetMinimumSupportedVersionOfGeneious();
    }

    /**
     * Create an instance of {@link GetReadCount }
     * 
     */
    public GetReadCount createGetReadCount() {
        return new GetReadCount();
    }

    /**
     * Create an instance of {@link GetDocumentElementsForUrnsResponse }
     * 
     */
    public GetDocumentElementsForUrnsResponse createGetDocumentElementsForUrnsResponse() {
        return new GetDocumentElementsForUrnsResponse();
    }

    /**
     * Create an instance of {@link GetMinimumSupportedVersionOfGeneiousResponse }
     * 
     */
    public GetMinimumSupportedVersionOfGeneiousResponse createGetMinimumSupportedVersionOfGeneiousResponse() {
        return new GetMinimumSupportedVersionOfGeneiousResponse();
    }

    /**
     * Create an instance of {@link RemoveGroups }
     * 
     */
    public RemoveGroups createRemoveGroups() {
        return new RemoveGroups();
    }

    /**
     * Create an instance of {@link RemoteFolderInformation }
     * 
     */
    public RemoteFolderInformation createRemoteFolderInformation() {
        // RemoteFolderInformation is registered only through this method; it has no QName here.
        return new RemoteFolderInformation();
    }

    /**
     * Create an instance of {@link GetSearchFieldsFromDatabase }
     * 
     */
    public GetSearchFieldsFromDatabase createGetSearchFieldsFromDatabase() {
        return new GetSearchFieldsFromDatabase();
    }

    /**
     * Create an instance of {@link GetPluginElementStream }
     * 
     */
    public GetPluginElementStream createGetPluginElementStream() {
        return new GetPluginElementStream();
    }

    /**
     * Create an instance of {@link RenameFolderInDatabaseResponse }
     * 
     */
    public RenameFolderInDatabaseResponse createRenameFolderInDatabaseResponse() {
        return new RenameFolderInDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoteDocumentElement }
     * 
     */
    public RemoteDocumentElement createRemoteDocumentElement() {
        // RemoteDocumentElement has no element declaration in this registry.
        return new RemoteDocumentElement();
    }

    /**
     * Create an instance of {@link RemoteFolderRow }
     * 
     */
    public RemoteFolderRow createRemoteFolderRow() {
        // RemoteFolderRow is known to the context through this method alone within this class.
        return new RemoteFolderRow();
    }

    /**
     * Create an instance of {@link GetSearchFieldsFromDatabaseResponse }
     * 
     */
    public GetSearchFieldsFromDatabaseResponse createGetSearchFieldsFromDatabaseResponse() {
        return new GetSearchFieldsFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetAdditionalXmlKeysResponse }
     * 
     */
    public GetAdditionalXmlKeysResponse createGetAdditionalXmlKeysResponse() {
        return new GetAdditionalXmlKeysResponse();
    }

    /**
     * Create an instance of {@link LogoutResponse }
     * 
     */
    public LogoutResponse createLogoutResponse() {
        return new LogoutResponse();
    }

    /**
     * Create an instance of {@link GetAdditionalXml }
     * 
     */
    public GetAdditionalXml createGetAdditionalXml() {
        return new GetAdditionalXml();
    }

    /**
     * Create an instance of {@link SaveDocumentReadStatusResponse }
     * 
     */
    public SaveDocumentReadStatusResponse createSaveDocumentReadStatusResponse() {
        return new SaveDocumentReadStatusResponse();
    }

    /**
     * Create an instance of {@link MoveDocumentToThisDatabaseFolderResponse }
     * 
     */
    public MoveDocumentToThisDatabaseFolderResponse createMoveDocumentToThisDatabaseFolderResponse() {
        return new MoveDocumentToThisDatabaseFolderResponse();
    }

    /**
     * Create an instance of {@link CreateUser }
     * 
     */
    public CreateUser createCreateUser() {
        // The overload createCreateUser(CreateUser) shares this name. A call with a null argument
        // picks that overload and yields a JAXBElement with a null value, not a new CreateUser.
        return new CreateUser();
    }

    /**
     * Create an instance of {@link DeleteAdditionalXml }
     * 
     */
    public DeleteAdditionalXml createDeleteAdditionalXml() {
        return new DeleteAdditionalXml();
    }

    /**
     * Create an instance of {@link GetNamesOfSpecialElements }
     * 
     */
    public GetNamesOfSpecialElements createGetNamesOfSpecialElements() {
        return new GetNamesOfSpecialElements();
    }

    /**
     * Create an instance of {@link RemoteGroupRoleEntry }
     * 
     */
    public RemoteGroupRoleEntry createRemoteGroupRoleEntry() {
        // RemoteGroupRoleEntry has no element of its own; it appears only nested.
        return new RemoteGroupRoleEntry();
    }

    /**
     * Create an instance of {@link GetAllSpecialElementTimestamps }
     * 
     */
    public GetAllSpecialElementTimestamps createGetAllSpecialElementTimestamps() {
        return new GetAllSpecialElementTimestamps();
    }

    /**
     * Create an instance of {@link RemoteDocumentTimestamp }
     * 
     */
    public RemoteDocumentTimestamp createRemoteDocumentTimestamp() {
        // RemoteDocumentTimestamp has no QName here and is never wrapped by a factory in this
        // class.
        return new RemoteDocumentTimestamp();
    }

    /**
     * Create an instance of {@link SetStoreFileDataLocallyResponse }
     * 
     */
    public SetStoreFileDataLocallyResponse createSetStoreFileDataLocallyResponse() {
        return new SetStoreFileDataLocallyResponse();
    }

    /**
     * Create an instance of {@link GetUserFromDatabaseByIdResponse }
     * 
     */
    public GetUserFromDatabaseByIdResponse createGetUserFromDatabaseByIdResponse() {
        return new GetUserFromDatabaseByIdResponse();
    }

    /**
     * Create an instance of {@link RemoveDocumentFromDatabaseResponse }
     * 
     */
    public RemoveDocumentFromDatabaseResponse createRemoveDocumentFromDatabaseResponse() {
        return new RemoveDocumentFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link MarkFileIdsAsNeededResponse }
     * 
     */
    public MarkFileIdsAsNeededResponse createMarkFileIdsAsNeededResponse() {
        return new MarkFileIdsAsNeededResponse();
    }

    /**
     * Create an instance of {@link Logout }
     * 
     */
    public Logout createLogout() {
        return new Logout();
    }

    /**
     * Create an instance of {@link RetrieveFolderTreeInformationResponse }
     * 
     */
    public RetrieveFolderTreeInformationResponse createRetrieveFolderTreeInformationResponse() {
        return new RetrieveFolderTreeInformationResponse();
    }

    /**
     * Create an instance of {@link GetFolderIdsOfDocumentUrnsResponse }
     * 
     */
    public GetFolderIdsOfDocumentUrnsResponse createGetFolderIdsOfDocumentUrnsResponse() {
        return new GetFolderIdsOfDocumentUrnsResponse();
    }

    /**
     * Create an instance of {@link GetDocumentTimestampsForFolderResponse }
     * 
     */
    public GetDocumentTimestampsForFolderResponse createGetDocumentTimestampsForFolderResponse() {
        return new GetDocumentTimestampsForFolderResponse();
    }

    /**
     * Create an instance of {@link GetSpecialElementFromDatabaseResponse }
     * 
     */
    public GetSpecialElementFromDatabaseResponse createGetSpecialElementFromDatabaseResponse() {
        return new GetSpecialElementFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoteStreamHandler }
     * 
     */
    public RemoteStreamHandler createRemoteStreamHandler() {
        // RemoteStreamHandler has no element declaration; compare RemoteStreamHandlerWithId, which
        // is registered the same way.
        return new RemoteStreamHandler();
    }

    /**
     * Create an instance of {@link GetUrnsForDocumentsFromFoldersMatchingQueryResponse }
     * 
     */
    public GetUrnsForDocumentsFromFoldersMatchingQueryResponse createGetUrnsForDocumentsFromFoldersMatchingQueryResponse() {
        return new GetUrnsForDocumentsFromFoldersMatchingQueryResponse();
    }

    /**
     * Create an instance of {@link SaveDocumentReadStatus }
     * 
     */
    public SaveDocumentReadStatus createSaveDocumentReadStatus() {
        return new SaveDocumentReadStatus();
    }

    /**
     * Create an instance of {@link GetUserRolesForGroupsResponse }
     * 
     */
    public GetUserRolesForGroupsResponse createGetUserRolesForGroupsResponse() {
        return new GetUserRolesForGroupsResponse();
    }

    /**
     * Create an instance of {@link AddGroup }
     * 
     */
    public AddGroup createAddGroup() {
        return new AddGroup();
    }

    /**
     * Create an instance of {@link RemoteUser }
     * 
     */
    public RemoteUser createRemoteUser() {
        // RemoteUser has no element of its own, unlike the user-related request wrappers.
        return new RemoteUser();
    }

    /**
     * Create an instance of {@link RenameFolderInDatabase }
     * 
     */
    public RenameFolderInDatabase createRenameFolderInDatabase() {
        return new RenameFolderInDatabase();
    }

    /**
     * Create an instance of {@link RemoteElementTimestamp }
     * 
     */
    public RemoteElementTimestamp createRemoteElementTimestamp() {
        // RemoteElementTimestamp has no QName here; it is registered only through this method.
        return new RemoteElementTimestamp();
    }

    /**
     * Create an instance of {@link DateIndexValues }
     * 
     */
    public DateIndexValues createDateIndexValues() {
        // DateIndexValues, like the other *IndexValues types, has no element declaration.
        return new DateIndexValues();
    }

    /**
     * Create an instance of {@link DeleteChildFolderFromDatabase }
     * 
     */
    public DeleteChildFolderFromDatabase createDeleteChildFolderFromDatabase() {
        return new DeleteChildFolderFromDatabase();
    }

    /**
     * Create an instance of {@link GetUserRolesForGroups }
     * 
     */
    public GetUserRolesForGroups createGetUserRolesForGroups() {
        return new GetUserRolesForGroups();
    }

    /**
     * Create an instance of {@link CreateUserResponse }
     * 
     */
    public CreateUserResponse createCreateUserResponse() {
        return new CreateUserResponse();
    }

    /**
     * Create an instance of {@link GetHiddenFolderDetailsForUser }
     * 
     */
    public GetHiddenFolderDetailsForUser createGetHiddenFolderDetailsForUser() {
        return new GetHiddenFolderDetailsForUser();
    }

    /**
     * Create an instance of {@link GetServerVersionResponse }
     * 
     */
    public GetServerVersionResponse createGetServerVersionResponse() {
        return new GetServerVersionResponse();
    }

    /**
     * Create an instance of {@link GetHiddenFolderInformationFromDatabase }
     * 
     */
    public GetHiddenFolderInformationFromDatabase createGetHiddenFolderInformationFromDatabase() {
        return new GetHiddenFolderInformationFromDatabase();
    }

    /**
     * Create an instance of {@link GetCurrentFolderDetailsResponse }
     * 
     */
    public GetCurrentFolderDetailsResponse createGetCurrentFolderDetailsResponse() {
        return new GetCurrentFolderDetailsResponse();
    }

    /**
     * Create an instance of {@link SetStoreFileDataLocally }
     * 
     */
    public SetStoreFileDataLocally createSetStoreFileDataLocally() {
        return new SetStoreFileDataLocally();
    }

    /**
     * Create an instance of {@link AddNewDocumentToDatabase }
     * 
     */
    public AddNewDocumentToDatabase createAddNewDocumentToDatabase() {
        return new AddNewDocumentToDatabase();
    }

    /**
     * Create an instance of {@link GetAdditionalXmlKeys }
     * 
     */
    public GetAdditionalXmlKeys createGetAdditionalXmlKeys() {
        return new GetAdditionalXmlKeys();
    }

    /**
     * Create an instance of {@link GetMetadataPropertyValue }
     * 
     */
    public GetMetadataPropertyValue createGetMetadataPropertyValue() {
        return new GetMetadataPropertyValue();
    }

    /**
     * Create an instance of {@link UrnsToFolderId }
     * 
     */
    public UrnsToFolderId createUrnsToFolderId() {
        // UrnsToFolderId has no element declaration in this registry.
        return new UrnsToFolderId();
    }

    /**
     * Create an instance of {@link GetHiddenFolderNamesFromDatabaseResponse }
     * 
     */
    public GetHiddenFolderNamesFromDatabaseResponse createGetHiddenFolderNamesFromDatabaseResponse() {
        return new GetHiddenFolderNamesFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetPotentialAdditionalXmlKeysResponse }
     * 
     */
    public GetPotentialAdditionalXmlKeysResponse createGetPotentialAdditionalXmlKeysResponse() {
        return new GetPotentialAdditionalXmlKeysResponse();
    }

    /**
     * Create an instance of {@link LongIndexValues }
     * 
     */
    public LongIndexValues createLongIndexValues() {
        // LongIndexValues has no element of its own.
        return new LongIndexValues();
    }

    /**
     * Create an instance of {@link GetFolderViewDocumentUrnResponse }
     * 
     */
    public GetFolderViewDocumentUrnResponse createGetFolderViewDocumentUrnResponse() {
        return new GetFolderViewDocumentUrnResponse();
    }

    /**
     * Create an instance of {@link GetAdditionalXmlResponse }
     * 
     */
    public GetAdditionalXmlResponse createGetAdditionalXmlResponse() {
        return new GetAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link GetBatchAdditionalXmlResponse }
     * 
     */
    public GetBatchAdditionalXmlResponse createGetBatchAdditionalXmlResponse() {
        return new GetBatchAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link GetCurrentFolderDetails }
     * 
     */
    public GetCurrentFolderDetails createGetCurrentFolderDetails() {
        return new GetCurrentFolderDetails();
    }

    /**
     * Create an instance of {@link DoubleIndexValues }
     * 
     */
    public DoubleIndexValues createDoubleIndexValues() {
        // DoubleIndexValues has no element of its own.
        return new DoubleIndexValues();
    }

    /**
     * Create an instance of {@link Login }
     * 
     */
    public Login createLogin() {
        // The overload createLogin(Login) wraps an instance under _Login_QNAME; this method only
        // builds the empty value.
        return new Login();
    }

    /**
     * Create an instance of {@link GetHiddenFolderDetailsForUserResponse }
     * 
     */
    public GetHiddenFolderDetailsForUserResponse createGetHiddenFolderDetailsForUserResponse() {
        return new GetHiddenFolderDetailsForUserResponse();
    }

    /**
     * Create an instance of {@link SupportsCreatingRemovingUsers }
     * 
     */
    public SupportsCreatingRemovingUsers createSupportsCreatingRemovingUsers() {
        return new SupportsCreatingRemovingUsers();
    }

    /**
     * Create an instance of {@link IndexValues }
     * 
     */
    public IndexValues createIndexValues() {
        // Like the other *IndexValues types, IndexValues has no element declaration in this
        // registry. It can only be written nested inside some element, never as a document root,
        // unless a caller builds a JAXBElement for it by hand.
        return new IndexValues();
    }

    /**
     * Create an instance of {@link GetNewDocId }
     * 
     */
    public GetNewDocId createGetNewDocId() {
        return new GetNewDocId();
    }

    /**
     * Create an instance of {@link SaveAdditionalXml }
     * 
     */
    public SaveAdditionalXml createSaveAdditionalXml() {
        return new SaveAdditionalXml();
    }

    /**
     * Create an instance of {@link BooleanIndexValues }
     * 
     */
    public BooleanIndexValues createBooleanIndexValues() {
        // BooleanIndexValues has no element of its own.
        return new BooleanIndexValues();
    }

    /**
     * Create an instance of {@link AddNewDocumentToDatabaseResponse }
     * 
     */
    public AddNewDocumentToDatabaseResponse createAddNewDocumentToDatabaseResponse() {
        return new AddNewDocumentToDatabaseResponse();
    }

    /**
     * Create an instance of {@link RemoveSpecialElementFromDatabase }
     * 
     */
    public RemoveSpecialElementFromDatabase createRemoveSpecialElementFromDatabase() {
        return new RemoveSpecialElementFromDatabase();
    }

    /**
     * Create an instance of {@link MarkFileIdsAsNeeded }
     * 
     */
    public MarkFileIdsAsNeeded createMarkFileIdsAsNeeded() {
        return new MarkFileIdsAsNeeded();
    }

    /**
     * Create an instance of {@link GetHiddenFolderInformationFromDatabaseResponse }
     * 
     */
    public GetHiddenFolderInformationFromDatabaseResponse createGetHiddenFolderInformationFromDatabaseResponse() {
        return new GetHiddenFolderInformationFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link SaveDocumentInDatabase }
     * 
     */
    public SaveDocumentInDatabase createSaveDocumentInDatabase() {
        return new SaveDocumentInDatabase();
    }

    /**
     * Create an instance of {@link GetUserFromDatabaseById }
     * 
     */
    public GetUserFromDatabaseById createGetUserFromDatabaseById() {
        return new GetUserFromDatabaseById();
    }

    /**
     * Create an instance of {@link SaveBatchAdditionalXml }
     * 
     */
    public SaveBatchAdditionalXml createSaveBatchAdditionalXml() {
        return new SaveBatchAdditionalXml();
    }

    /**
     * Create an instance of {@link GetUsernameResponse }
     * 
     */
    public GetUsernameResponse createGetUsernameResponse() {
        return new GetUsernameResponse();
    }

    /**
     * Create an instance of {@link RemoteDocumentRemovalResult }
     * 
     */
    public RemoteDocumentRemovalResult createRemoteDocumentRemovalResult() {
        // RemoteDocumentRemovalResult has no element declaration; it is registered only through
        // this method.
        return new RemoteDocumentRemovalResult();
    }

    /**
     * Create an instance of {@link GetNewHiddenElementNameResponse }
     * 
     */
    public GetNewHiddenElementNameResponse createGetNewHiddenElementNameResponse() {
        return new GetNewHiddenElementNameResponse();
    }

    /**
     * Create an instance of {@link CreateDocumentsForUrnsFromDatabase }
     * 
     */
    public CreateDocumentsForUrnsFromDatabase createCreateDocumentsForUrnsFromDatabase() {
        return new CreateDocumentsForUrnsFromDatabase();
    }

    /**
     * Create an instance of {@link GetMetadataPropertyValueResponse }
     * 
     */
    public GetMetadataPropertyValueResponse createGetMetadataPropertyValueResponse() {
        return new GetMetadataPropertyValueResponse();
    }

    /**
     * Create an instance of {@link RemoteAnnotatedPluginDocument }
     * 
     */
    public RemoteAnnotatedPluginDocument createRemoteAnnotatedPluginDocument() {
        // RemoteAnnotatedPluginDocument has no QName in this class.
        return new RemoteAnnotatedPluginDocument();
    }

    /**
     * Create an instance of {@link SaveDocumentInDatabaseResponse }
     * 
     */
    public SaveDocumentInDatabaseResponse createSaveDocumentInDatabaseResponse() {
        return new SaveDocumentInDatabaseResponse();
    }

    /**
     * Create an instance of {@link SaveAdditionalXmlResponse }
     * 
     */
    public SaveAdditionalXmlResponse createSaveAdditionalXmlResponse() {
        return new SaveAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link ListBackedIndexValues }
     * 
     */
    public ListBackedIndexValues createListBackedIndexValues() {
        // ListBackedIndexValues has no element declaration, like the rest of the *IndexValues
        // family.
        return new ListBackedIndexValues();
    }

    /**
     * Create an instance of {@link GetUserDetailsAndAddToDatabaseIfNecessary }
     * 
     */
    public GetUserDetailsAndAddToDatabaseIfNecessary createGetUserDetailsAndAddToDatabaseIfNecessary() {
        return new GetUserDetailsAndAddToDatabaseIfNecessary();
    }

    /**
     * Create an instance of {@link RemoveUsersResponse }
     * 
     */
    public RemoveUsersResponse createRemoveUsersResponse() {
        return new RemoveUsersResponse();
    }

    /**
     * Create an instance of {@link SetFolderGroupResponse }
     * 
     */
    public SetFolderGroupResponse createSetFolderGroupResponse() {
        return new SetFolderGroupResponse();
    }

    /**
     * Create an instance of {@link AddHiddenSpecialToDatabaseResponse }
     * 
     */
    public AddHiddenSpecialToDatabaseResponse createAddHiddenSpecialToDatabaseResponse() {
        return new AddHiddenSpecialToDatabaseResponse();
    }

    /**
     * Create an instance of {@link ApplyUserGroupRoleSettings }
     * 
     */
    public ApplyUserGroupRoleSettings createApplyUserGroupRoleSettings() {
        return new ApplyUserGroupRoleSettings();
    }

    /**
     * Create an instance of {@link GetFileDataInputStream }
     * 
     */
    public GetFileDataInputStream createGetFileDataInputStream() {
        return new GetFileDataInputStream();
    }

    /**
     * Create an instance of {@link GetAllSpecialElementTimestampsResponse }
     * 
     */
    public GetAllSpecialElementTimestampsResponse createGetAllSpecialElementTimestampsResponse() {
        return new GetAllSpecialElementTimestampsResponse();
    }

    /**
     * Create an instance of {@link SetFolderViewDocumentResponse }
     * 
     */
    public SetFolderViewDocumentResponse createSetFolderViewDocumentResponse() {
        return new SetFolderViewDocumentResponse();
    }

    /**
     * Create an instance of {@link GetHiddenFolderNamesFromDatabase }
     * 
     */
    public GetHiddenFolderNamesFromDatabase createGetHiddenFolderNamesFromDatabase() {
        return new GetHiddenFolderNamesFromDatabase();
    }

    /**
     * Create an instance of {@link AddGroupResponse }
     * 
     */
    public AddGroupResponse createAddGroupResponse() {
        return new AddGroupResponse();
    }

    /**
     * Create an instance of {@link GetFolderViewDocumentUrn }
     * 
     */
    public GetFolderViewDocumentUrn createGetFolderViewDocumentUrn() {
        return new GetFolderViewDocumentUrn();
    }

    /**
     * Create an instance of {@link CreateDocumentsForUrnsFromDatabaseResponse }
     * 
     */
    public CreateDocumentsForUrnsFromDatabaseResponse createCreateDocumentsForUrnsFromDatabaseResponse() {
        return new CreateDocumentsForUrnsFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link LoginResponse }
     * 
     */
    public LoginResponse createLoginResponse() {
        // Empty response wrapper; to marshal it as a root element, pass it to
        // createLoginResponse(LoginResponse).
        return new LoginResponse();
    }

    /**
     * Create an instance of {@link RetrieveFolderTreeInformation }
     * 
     */
    public RetrieveFolderTreeInformation createRetrieveFolderTreeInformation() {
        return new RetrieveFolderTreeInformation();
    }

    /**
     * Create an instance of {@link GetSpecialElementFromDatabase }
     * 
     */
    public GetSpecialElementFromDatabase createGetSpecialElementFromDatabase() {
        return new GetSpecialElementFromDatabase();
    }

    /**
     * Create an instance of {@link UpdateSpecialElementInDatabase }
     * 
     */
    public UpdateSpecialElementInDatabase createUpdateSpecialElementInDatabase() {
        return new UpdateSpecialElementInDatabase();
    }

    /**
     * Create an instance of {@link GetDocumentElementsForUrns }
     * 
     */
    public GetDocumentElementsForUrns createGetDocumentElementsForUrns() {
        return new GetDocumentElementsForUrns();
    }

    /**
     * Create an instance of {@link RemoteFolderTree }
     * 
     */
    public RemoteFolderTree createRemoteFolderTree() {
        // RemoteFolderTree has no element of its own in this registry.
        return new RemoteFolderTree();
    }

    /**
     * Create an instance of {@link GetFolderIdsOfDocumentUrns }
     * 
     */
    public GetFolderIdsOfDocumentUrns createGetFolderIdsOfDocumentUrns() {
        return new GetFolderIdsOfDocumentUrns();
    }

    /**
     * Create an instance of {@link GetNewDocIdResponse }
     * 
     */
    public GetNewDocIdResponse createGetNewDocIdResponse() {
        return new GetNewDocIdResponse();
    }

    /**
     * Create an instance of {@link GetNewHiddenElementName }
     * 
     */
    public GetNewHiddenElementName createGetNewHiddenElementName() {
        return new GetNewHiddenElementName();
    }

    /**
     * Create an instance of {@link RemoteGroup }
     * 
     */
    public RemoteGroup createRemoteGroup() {
        // RemoteGroup has no element declaration, unlike the AddGroup and RemoveGroups wrappers.
        return new RemoteGroup();
    }

    /**
     * Create an instance of {@link FloatIndexValues }
     * 
     */
    public FloatIndexValues createFloatIndexValues() {
        // FloatIndexValues has no element of its own.
        return new FloatIndexValues();
    }

    /**
     * Create an instance of {@link GetGroupsUserIsAdminFor }
     * 
     */
    public GetGroupsUserIsAdminFor createGetGroupsUserIsAdminFor() {
        return new GetGroupsUserIsAdminFor();
    }

    /**
     * Create an instance of {@link GetBatchAdditionalXml }
     * 
     */
    public GetBatchAdditionalXml createGetBatchAdditionalXml() {
        return new GetBatchAdditionalXml();
    }

    /**
     * Create an instance of {@link RemoteSearchField }
     * 
     */
    public RemoteSearchField createRemoteSearchField() {
        // RemoteSearchField has no QName here; it is registered only through this method.
        return new RemoteSearchField();
    }

    /**
     * Create an instance of {@link GetSpecialElementTimestampsForFolderResponse }
     * 
     */
    public GetSpecialElementTimestampsForFolderResponse createGetSpecialElementTimestampsForFolderResponse() {
        return new GetSpecialElementTimestampsForFolderResponse();
    }

    /**
     * Create an instance of {@link DeleteChildFolderFromDatabaseResponse }
     * 
     */
    public DeleteChildFolderFromDatabaseResponse createDeleteChildFolderFromDatabaseResponse() {
        return new DeleteChildFolderFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link CreateChildFolderInDatabase }
     * 
     */
    public CreateChildFolderInDatabase createCreateChildFolderInDatabase() {
        return new CreateChildFolderInDatabase();
    }

    /**
     * Create an instance of {@link GetPluginElementStreamResponse }
     * 
     */
    public GetPluginElementStreamResponse createGetPluginElementStreamResponse() {
        return new GetPluginElementStreamResponse();
    }

    /**
     * Create an instance of {@link RemoteIdTimestamp }
     * 
     */
    public RemoteIdTimestamp createRemoteIdTimestamp() {
        // RemoteIdTimestamp has no element declaration in this registry.
        return new RemoteIdTimestamp();
    }

    /**
     * Create an instance of {@link RemoveSpecialElementFromDatabaseResponse }
     * 
     */
    public RemoveSpecialElementFromDatabaseResponse createRemoveSpecialElementFromDatabaseResponse() {
        return new RemoveSpecialElementFromDatabaseResponse();
    }

    /**
     * Create an instance of {@link GetDocumentTimestampsForFolder }
     * 
     */
    public GetDocumentTimestampsForFolder createGetDocumentTimestampsForFolder() {
        return new GetDocumentTimestampsForFolder();
    }

    /**
     * Create an instance of {@link SerializableStackTraceElement }
     * 
     */
    public SerializableStackTraceElement createSerializableStackTraceElement() {
        // SerializableStackTraceElement has no element of its own; it is registered only through
        // this method.
        return new SerializableStackTraceElement();
    }

    /**
     * Create an instance of {@link EditUserResponse }
     * 
     */
    public EditUserResponse createEditUserResponse() {
        return new EditUserResponse();
    }

    /**
     * Create an instance of {@link RemoteRoleEntry }
     * 
     */
    public RemoteRoleEntry createRemoteRoleEntry() {
        // RemoteRoleEntry has no element declaration here.
        return new RemoteRoleEntry();
    }

    /**
     * Create an instance of {@link RemoteStreamHandlerWithId }
     * 
     */
    public RemoteStreamHandlerWithId createRemoteStreamHandlerWithId() {
        // RemoteStreamHandlerWithId has no element declaration here.
        return new RemoteStreamHandlerWithId();
    }

    /**
     * Create an instance of {@link SaveBatchAdditionalXmlResponse }
     * 
     */
    public SaveBatchAdditionalXmlResponse createSaveBatchAdditionalXmlResponse() {
        return new SaveBatchAdditionalXmlResponse();
    }

    /**
     * Create an instance of {@link SupportsCreatingRemovingUsersResponse }
     * 
     */
    public SupportsCreatingRemovingUsersResponse createSupportsCreatingRemovingUsersResponse() {
        return new SupportsCreatingRemovingUsersResponse();
    }

    /**
     * Create an instance of {@link GetFileDataInputStreamResponse }
     * 
     */
    public GetFileDataInputStreamResponse createGetFileDataInputStreamResponse() {
        return new GetFileDataInputStreamResponse();
    }

    /**
     * Create an instance of {@link GetUsername }
     * 
     */
    public GetUsername createGetUsername() {
        return new GetUsername();
    }

    /**
     * Create an instance of {@link SetFolderGroup }
     * 
     */
    public SetFolderGroup createSetFolderGroup() {
        return new SetFolderGroup();
    }

    /**
     * Create an instance of {@link GetGeneiousCoreVersionResponse }
     * 
     */
    public GetGeneiousCoreVersionResponse createGetGeneiousCoreVersionResponse() {
        return new GetGeneiousCoreVersionResponse();
    }

    /**
     * Create an instance of {@link GetUrnsForDocumentsFromFoldersMatchingQuery }
     * 
     */
    public GetUrnsForDocumentsFromFoldersMatchingQuery createGetUrnsForDocumentsFromFoldersMatchingQuery() {
        return new GetUrnsForDocumentsFromFoldersMatchingQuery();
    }

    /**
     * Create an instance of {@link SetFolderViewDocument }
     * 
     */
    public SetFolderViewDocument createSetFolderViewDocument() {
        return new SetFolderViewDocument();
    }

    /**
     * Create an instance of {@link RemoteOperationFaultBean }
     * 
     */
    public RemoteOperationFaultBean createRemoteOperationFaultBean() {
        // RemoteOperationFaultBean, unlike the plain data types above, also has an element factory
        // under _RemoteOperationFaultBean_QNAME.
        return new RemoteOperationFaultBean();
    }

    /**
     * Create an instance of {@link RemoteUserDetails }
     * 
     */
    public RemoteUserDetails createRemoteUserDetails() {
        // RemoteUserDetails has no element of its own in this registry.
        return new RemoteUserDetails();
    }

    /**
     * Create an instance of {@link GetFolderDocumentCountResponse }
     * 
     */
    public GetFolderDocumentCountResponse createGetFolderDocumentCountResponse() {
        return new GetFolderDocumentCountResponse();
    }

    /**
     * Create an instance of {@link GetPotentialAdditionalXmlKeys }
     * 
     */
    public GetPotentialAdditionalXmlKeys createGetPotentialAdditionalXmlKeys() {
        return new GetPotentialAdditionalXmlKeys();
    }

    /**
     * Create an instance of {@link EditUser }
     * 
     */
    public EditUser createEditUser() {
        return new EditUser();
    }

    /**
     * Create an instance of {@link UpdateSpecialElementInDatabaseResponse }
     * 
     */
    public UpdateSpecialElementInDatabaseResponse createUpdateSpecialElementInDatabaseResponse() {
        return new UpdateSpecialElementInDatabaseResponse();
    }

    /**
     * Create an instance of {@link MoveToDatabaseFolderResponse }
     * 
     */
    public MoveToDatabaseFolderResponse createMoveToDatabaseFolderResponse() {
        return new MoveToDatabaseFolderResponse();
    }

    /**
     * Create an instance of {@link GetGroupsUserIsAdminForResponse }
     * 
     */
    public GetGroupsUserIsAdminForResponse createGetGroupsUserIsAdminForResponse() {
        return new GetGroupsUserIsAdminForResponse();
    }

    /**
     * Create an instance of {@link GetFolderDocumentCount }
     * 
     */
    public GetFolderDocumentCount createGetFolderDocumentCount() {
        return new GetFolderDocumentCount();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplyUserGroupRoleSettingsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettingsResponse")
    public JAXBElement<ApplyUserGroupRoleSettingsResponse> createApplyUserGroupRoleSettingsResponse(ApplyUserGroupRoleSettingsResponse value) {
        // The third argument is the scope, and JAXBElement treats null as the global scope, which
        // a top-level element declaration needs. The name and declared type must not be null, or
        // the constructor throws IllegalArgumentException. The value may be null, and isNil() then
        // reports true. If the value's runtime class is a subclass of the declared type, the
        // marshaller records the actual type with xsi:type.
        return new JAXBElement<ApplyUserGroupRoleSettingsResponse>(_ApplyUserGroupRoleSettingsResponse_QNAME, ApplyUserGroupRoleSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUser")
    public JAXBElement<CreateUser> createCreateUser(CreateUser value) {
        // Wraps value as element "createUser"; a null value gives a JAXBElement whose isNil() is
        // true.
        return new JAXBElement<CreateUser>(_CreateUser_QNAME, CreateUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveGroups }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroups")
    public JAXBElement<RemoveGroups> createRemoveGroups(RemoveGroups value) {
        // Uses _RemoveGroups_QNAME with RemoveGroups.class; both must describe the same element.
        return new JAXBElement<RemoveGroups>(_RemoveGroups_QNAME, RemoveGroups.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderIdsOfDocumentUrnsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrnsResponse")
    public JAXBElement<GetFolderIdsOfDocumentUrnsResponse> createGetFolderIdsOfDocumentUrnsResponse(GetFolderIdsOfDocumentUrnsResponse value) {
        // Declared type and QName must both belong to the response, not to its request.
        return new JAXBElement<GetFolderIdsOfDocumentUrnsResponse>(_GetFolderIdsOfDocumentUrnsResponse_QNAME, GetFolderIdsOfDocumentUrnsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUrnsForDocumentsFromFoldersMatchingQueryResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQueryResponse")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse> createGetUrnsForDocumentsFromFoldersMatchingQueryResponse(GetUrnsForDocumentsFromFoldersMatchingQueryResponse value) {
        // Response wrapper for the query request; null scope means a global element.
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse>(_GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME, GetUrnsForDocumentsFromFoldersMatchingQueryResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddGroup }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroup")
    public JAXBElement<AddGroup> createAddGroup(AddGroup value) {
        // Wraps value as element "addGroup"; a null value is accepted.
        return new JAXBElement<AddGroup>(_AddGroup_QNAME, AddGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPotentialAdditionalXmlKeysResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPotentialAdditionalXmlKeysResponse")
    public JAXBElement<GetPotentialAdditionalXmlKeysResponse> createGetPotentialAdditionalXmlKeysResponse(GetPotentialAdditionalXmlKeysResponse value) {
        // Uses the response QName; a mix-up with the request field would mislabel the reply.
        return new JAXBElement<GetPotentialAdditionalXmlKeysResponse>(_GetPotentialAdditionalXmlKeysResponse_QNAME, GetPotentialAdditionalXmlKeysResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServerVersionResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersionResponse")
    public JAXBElement<GetServerVersionResponse> createGetServerVersionResponse(GetServerVersionResponse value) {
        // Uses _GetServerVersionResponse_QNAME with its own class as declared type.
        return new JAXBElement<GetServerVersionResponse>(_GetServerVersionResponse_QNAME, GetServerVersionResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMinimumSupportedVersionOfGeneious }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneious")
    public JAXBElement<GetMinimumSupportedVersionOfGeneious> createGetMinimumSupportedVersionOfGeneious(GetMinimumSupportedVersionOfGeneious value) {
        // Request wrapper for the minimum-version call; the QName field and class literal must
        // stay paired.
        return new JAXBElement<GetMinimumSupportedVersionOfGeneious>(_GetMinimumSupportedVersionOfGeneious_QNAME, GetMinimumSupportedVersionOfGeneious.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveDocumentToThisDatabaseFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolder")
    public JAXBElement<MoveDocumentToThisDatabaseFolder> createMoveDocumentToThisDatabaseFolder(MoveDocumentToThisDatabaseFolder value) {
        // Uses _MoveDocumentToThisDatabaseFolder_QNAME; null scope means a global element.
        return new JAXBElement<MoveDocumentToThisDatabaseFolder>(_MoveDocumentToThisDatabaseFolder_QNAME, MoveDocumentToThisDatabaseFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteChildFolderFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabaseResponse")
    public JAXBElement<DeleteChildFolderFromDatabaseResponse> createDeleteChildFolderFromDatabaseResponse(DeleteChildFolderFromDatabaseResponse value) {
        // Response wrapper; a null value yields a nil element rather than an exception.
        return new JAXBElement<DeleteChildFolderFromDatabaseResponse>(_DeleteChildFolderFromDatabaseResponse_QNAME, DeleteChildFolderFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateDocumentsForUrnsFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabase")
    public JAXBElement<CreateDocumentsForUrnsFromDatabase> createCreateDocumentsForUrnsFromDatabase(CreateDocumentsForUrnsFromDatabase value) {
        // Uses _CreateDocumentsForUrnsFromDatabase_QNAME with the matching class.
        return new JAXBElement<CreateDocumentsForUrnsFromDatabase>(_CreateDocumentsForUrnsFromDatabase_QNAME, CreateDocumentsForUrnsFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveUsers }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsers")
    public JAXBElement<RemoveUsers> createRemoveUsers(RemoveUsers value) {
        // Wraps value as element "removeUsers".
        return new JAXBElement<RemoveUsers>(_RemoveUsers_QNAME, RemoveUsers.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXmlResponse")
    public JAXBElement<SaveAdditionalXmlResponse> createSaveAdditionalXmlResponse(SaveAdditionalXmlResponse value) {
        // Response of the single-item save; not interchangeable with the batch response.
        return new JAXBElement<SaveAdditionalXmlResponse>(_SaveAdditionalXmlResponse_QNAME, SaveAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetBatchAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getBatchAdditionalXml")
    public JAXBElement<GetBatchAdditionalXml> createGetBatchAdditionalXml(GetBatchAdditionalXml value) {
        // Batch request wrapper; its QName differs from the single-item getAdditionalXml.
        return new JAXBElement<GetBatchAdditionalXml>(_GetBatchAdditionalXml_QNAME, GetBatchAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderDetailsForUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUserResponse")
    public JAXBElement<GetHiddenFolderDetailsForUserResponse> createGetHiddenFolderDetailsForUserResponse(GetHiddenFolderDetailsForUserResponse value) {
        // Response wrapper for the hidden folder details request.
        return new JAXBElement<GetHiddenFolderDetailsForUserResponse>(_GetHiddenFolderDetailsForUserResponse_QNAME, GetHiddenFolderDetailsForUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPotentialAdditionalXmlKeys }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPotentialAdditionalXmlKeys")
    public JAXBElement<GetPotentialAdditionalXmlKeys> createGetPotentialAdditionalXmlKeys(GetPotentialAdditionalXmlKeys value) {
        // Request wrapper; the matching response uses
        // _GetPotentialAdditionalXmlKeysResponse_QNAME.
        return new JAXBElement<GetPotentialAdditionalXmlKeys>(_GetPotentialAdditionalXmlKeys_QNAME, GetPotentialAdditionalXmlKeys.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXmlResponse")
    public JAXBElement<DeleteAdditionalXmlResponse> createDeleteAdditionalXmlResponse(DeleteAdditionalXmlResponse value) {
        // Response wrapper for deleteAdditionalXml.
        return new JAXBElement<DeleteAdditionalXmlResponse>(_DeleteAdditionalXmlResponse_QNAME, DeleteAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGroupsUserIsAdminForResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminForResponse")
    public JAXBElement<GetGroupsUserIsAdminForResponse> createGetGroupsUserIsAdminForResponse(GetGroupsUserIsAdminForResponse value) {
        // Response wrapper for getGroupsUserIsAdminFor.
        return new JAXBElement<GetGroupsUserIsAdminForResponse>(_GetGroupsUserIsAdminForResponse_QNAME, GetGroupsUserIsAdminForResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveBatchAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveBatchAdditionalXml")
    public JAXBElement<SaveBatchAdditionalXml> createSaveBatchAdditionalXml(SaveBatchAdditionalXml value) {
        // Batch save request wrapper.
        return new JAXBElement<SaveBatchAdditionalXml>(_SaveBatchAdditionalXml_QNAME, SaveBatchAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewDocIdResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocIdResponse")
    public JAXBElement<GetNewDocIdResponse> createGetNewDocIdResponse(GetNewDocIdResponse value) {
        // Response wrapper for getNewDocId.
        return new JAXBElement<GetNewDocIdResponse>(_GetNewDocIdResponse_QNAME, GetNewDocIdResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNamesOfSpecialElements }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElements")
    public JAXBElement<GetNamesOfSpecialElements> createGetNamesOfSpecialElements(GetNamesOfSpecialElements value) {
        // Request wrapper for getNamesOfSpecialElements.
        return new JAXBElement<GetNamesOfSpecialElements>(_GetNamesOfSpecialElements_QNAME, GetNamesOfSpecialElements.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetBatchAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getBatchAdditionalXmlResponse")
    public JAXBElement<GetBatchAdditionalXmlResponse> createGetBatchAdditionalXmlResponse(GetBatchAdditionalXmlResponse value) {
        // Batch response wrapper; pairs with the batch request, not the single one.
        return new JAXBElement<GetBatchAdditionalXmlResponse>(_GetBatchAdditionalXmlResponse_QNAME, GetBatchAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPluginElementStreamResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStreamResponse")
    public JAXBElement<GetPluginElementStreamResponse> createGetPluginElementStreamResponse(GetPluginElementStreamResponse value) {
        // Response wrapper for getPluginElementStream.
        return new JAXBElement<GetPluginElementStreamResponse>(_GetPluginElementStreamResponse_QNAME, GetPluginElementStreamResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderViewDocument }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocument")
    public JAXBElement<SetFolderViewDocument> createSetFolderViewDocument(SetFolderViewDocument value) {
        // Request wrapper for setFolderViewDocument.
        return new JAXBElement<SetFolderViewDocument>(_SetFolderViewDocument_QNAME, SetFolderViewDocument.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateDocumentsForUrnsFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabaseResponse")
    public JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse> createCreateDocumentsForUrnsFromDatabaseResponse(CreateDocumentsForUrnsFromDatabaseResponse value) {
        // Response wrapper for createDocumentsForUrnsFromDatabase.
        return new JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse>(_CreateDocumentsForUrnsFromDatabaseResponse_QNAME, CreateDocumentsForUrnsFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EditUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUser")
    public JAXBElement<EditUser> createEditUser(EditUser value) {
        // Wraps value as element "editUser".
        return new JAXBElement<EditUser>(_EditUser_QNAME, EditUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderInformationFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderInformationFromDatabaseResponse> createGetHiddenFolderInformationFromDatabaseResponse(GetHiddenFolderInformationFromDatabaseResponse value) {
        // Response wrapper for getHiddenFolderInformationFromDatabase.
        return new JAXBElement<GetHiddenFolderInformationFromDatabaseResponse>(_GetHiddenFolderInformationFromDatabaseResponse_QNAME, GetHiddenFolderInformationFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UpdateSpecialElementInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabase")
    public JAXBElement<UpdateSpecialElementInDatabase> createUpdateSpecialElementInDatabase(UpdateSpecialElementInDatabase value) {
        // Request wrapper for updateSpecialElementInDatabase.
        return new JAXBElement<UpdateSpecialElementInDatabase>(_UpdateSpecialElementInDatabase_QNAME, UpdateSpecialElementInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentTimestampsForFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolderResponse")
    public JAXBElement<GetDocumentTimestampsForFolderResponse> createGetDocumentTimestampsForFolderResponse(GetDocumentTimestampsForFolderResponse value) {
        // Response wrapper for the per-folder document timestamps request.
        return new JAXBElement<GetDocumentTimestampsForFolderResponse>(_GetDocumentTimestampsForFolderResponse_QNAME, GetDocumentTimestampsForFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderGroup }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroup")
    public JAXBElement<SetFolderGroup> createSetFolderGroup(SetFolderGroup value) {
        // Request wrapper for setFolderGroup.
        return new JAXBElement<SetFolderGroup>(_SetFolderGroup_QNAME, SetFolderGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RenameFolderInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabaseResponse")
    public JAXBElement<RenameFolderInDatabaseResponse> createRenameFolderInDatabaseResponse(RenameFolderInDatabaseResponse value) {
        // Response wrapper for renameFolderInDatabase.
        return new JAXBElement<RenameFolderInDatabaseResponse>(_RenameFolderInDatabaseResponse_QNAME, RenameFolderInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateChildFolderInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabaseResponse")
    public JAXBElement<CreateChildFolderInDatabaseResponse> createCreateChildFolderInDatabaseResponse(CreateChildFolderInDatabaseResponse value) {
        // Response wrapper for createChildFolderInDatabase.
        return new JAXBElement<CreateChildFolderInDatabaseResponse>(_CreateChildFolderInDatabaseResponse_QNAME, CreateChildFolderInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderDocumentCountResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCountResponse")
    public JAXBElement<GetFolderDocumentCountResponse> createGetFolderDocumentCountResponse(GetFolderDocumentCountResponse value) {
        // Response wrapper for getFolderDocumentCount.
        return new JAXBElement<GetFolderDocumentCountResponse>(_GetFolderDocumentCountResponse_QNAME, GetFolderDocumentCountResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Login }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "login")
    public JAXBElement<Login> createLogin(Login value) {
        // Wraps value as element "login"; a null value is allowed.
        return new JAXBElement<Login>(_Login_QNAME, Login.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveToDatabaseFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolderResponse")
    public JAXBElement<MoveToDatabaseFolderResponse> createMoveToDatabaseFolderResponse(MoveToDatabaseFolderResponse value) {
        // Response wrapper for moveToDatabaseFolder.
        return new JAXBElement<MoveToDatabaseFolderResponse>(_MoveToDatabaseFolderResponse_QNAME, MoveToDatabaseFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCurrentFolderDetailsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetailsResponse")
    public JAXBElement<GetCurrentFolderDetailsResponse> createGetCurrentFolderDetailsResponse(GetCurrentFolderDetailsResponse value) {
        // Response wrapper for getCurrentFolderDetails.
        return new JAXBElement<GetCurrentFolderDetailsResponse>(_GetCurrentFolderDetailsResponse_QNAME, GetCurrentFolderDetailsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDocumentFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabase")
    public JAXBElement<RemoveDocumentFromDatabase> createRemoveDocumentFromDatabase(RemoveDocumentFromDatabase value) {
        // Request wrapper for removeDocumentFromDatabase.
        return new JAXBElement<RemoveDocumentFromDatabase>(_RemoveDocumentFromDatabase_QNAME, RemoveDocumentFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderDetailsForUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUser")
    public JAXBElement<GetHiddenFolderDetailsForUser> createGetHiddenFolderDetailsForUser(GetHiddenFolderDetailsForUser value) {
        // Request wrapper for getHiddenFolderDetailsForUser.
        return new JAXBElement<GetHiddenFolderDetailsForUser>(_GetHiddenFolderDetailsForUser_QNAME, GetHiddenFolderDetailsForUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlResponse")
    public JAXBElement<GetAdditionalXmlResponse> createGetAdditionalXmlResponse(GetAdditionalXmlResponse value) {
        // Response wrapper for the single-item getAdditionalXml.
        return new JAXBElement<GetAdditionalXmlResponse>(_GetAdditionalXmlResponse_QNAME, GetAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllSpecialElementTimestamps }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestamps")
    public JAXBElement<GetAllSpecialElementTimestamps> createGetAllSpecialElementTimestamps(GetAllSpecialElementTimestamps value) {
        // Request wrapper for the all-elements timestamp call.
        return new JAXBElement<GetAllSpecialElementTimestamps>(_GetAllSpecialElementTimestamps_QNAME, GetAllSpecialElementTimestamps.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddHiddenSpecialToDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabase")
    public JAXBElement<AddHiddenSpecialToDatabase> createAddHiddenSpecialToDatabase(AddHiddenSpecialToDatabase value) {
        // Request wrapper for addHiddenSpecialToDatabase.
        return new JAXBElement<AddHiddenSpecialToDatabase>(_AddHiddenSpecialToDatabase_QNAME, AddHiddenSpecialToDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveSpecialElementFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabase")
    public JAXBElement<RemoveSpecialElementFromDatabase> createRemoveSpecialElementFromDatabase(RemoveSpecialElementFromDatabase value) {
        // Request wrapper for removeSpecialElementFromDatabase.
        return new JAXBElement<RemoveSpecialElementFromDatabase>(_RemoveSpecialElementFromDatabase_QNAME, RemoveSpecialElementFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMetadataPropertyValueResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMetadataPropertyValueResponse")
    public JAXBElement<GetMetadataPropertyValueResponse> createGetMetadataPropertyValueResponse(GetMetadataPropertyValueResponse value) {
        // Response wrapper for getMetadataPropertyValue.
        return new JAXBElement<GetMetadataPropertyValueResponse>(_GetMetadataPropertyValueResponse_QNAME, GetMetadataPropertyValueResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderIdsOfDocumentUrns }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrns")
    public JAXBElement<GetFolderIdsOfDocumentUrns> createGetFolderIdsOfDocumentUrns(GetFolderIdsOfDocumentUrns value) {
        // Request wrapper for getFolderIdsOfDocumentUrns.
        return new JAXBElement<GetFolderIdsOfDocumentUrns>(_GetFolderIdsOfDocumentUrns_QNAME, GetFolderIdsOfDocumentUrns.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewHiddenElementNameResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementNameResponse")
    public JAXBElement<GetNewHiddenElementNameResponse> createGetNewHiddenElementNameResponse(GetNewHiddenElementNameResponse value) {
        // Response wrapper for getNewHiddenElementName.
        return new JAXBElement<GetNewHiddenElementNameResponse>(_GetNewHiddenElementNameResponse_QNAME, GetNewHiddenElementNameResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddHiddenSpecialToDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabaseResponse")
    public JAXBElement<AddHiddenSpecialToDatabaseResponse> createAddHiddenSpecialToDatabaseResponse(AddHiddenSpecialToDatabaseResponse value) {
        // Response wrapper for addHiddenSpecialToDatabase.
        return new JAXBElement<AddHiddenSpecialToDatabaseResponse>(_AddHiddenSpecialToDatabaseResponse_QNAME, AddHiddenSpecialToDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabase")
    public JAXBElement<GetSpecialElementFromDatabase> createGetSpecialElementFromDatabase(GetSpecialElementFromDatabase value) {
        // Request wrapper for getSpecialElementFromDatabase.
        return new JAXBElement<GetSpecialElementFromDatabase>(_GetSpecialElementFromDatabase_QNAME, GetSpecialElementFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MarkFileIdsAsNeeded }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "markFileIdsAsNeeded")
    public JAXBElement<MarkFileIdsAsNeeded> createMarkFileIdsAsNeeded(MarkFileIdsAsNeeded value) {
        // Request wrapper for markFileIdsAsNeeded.
        return new JAXBElement<MarkFileIdsAsNeeded>(_MarkFileIdsAsNeeded_QNAME, MarkFileIdsAsNeeded.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReadCountResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCountResponse")
    public JAXBElement<GetReadCountResponse> createGetReadCountResponse(GetReadCountResponse value) {
        // Response wrapper for getReadCount.
        return new JAXBElement<GetReadCountResponse>(_GetReadCountResponse_QNAME, GetReadCountResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveUsersResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsersResponse")
    public JAXBElement<RemoveUsersResponse> createRemoveUsersResponse(RemoveUsersResponse value) {
        // Response wrapper for removeUsers.
        return new JAXBElement<RemoveUsersResponse>(_RemoveUsersResponse_QNAME, RemoveUsersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGroupsUserIsAdminFor }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminFor")
    public JAXBElement<GetGroupsUserIsAdminFor> createGetGroupsUserIsAdminFor(GetGroupsUserIsAdminFor value) {
        // Request wrapper for getGroupsUserIsAdminFor.
        return new JAXBElement<GetGroupsUserIsAdminFor>(_GetGroupsUserIsAdminFor_QNAME, GetGroupsUserIsAdminFor.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderViewDocumentUrn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrn")
    public JAXBElement<GetFolderViewDocumentUrn> createGetFolderViewDocumentUrn(GetFolderViewDocumentUrn value) {
        // Request wrapper for getFolderViewDocumentUrn.
        return new JAXBElement<GetFolderViewDocumentUrn>(_GetFolderViewDocumentUrn_QNAME, GetFolderViewDocumentUrn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentReadStatusResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatusResponse")
    public JAXBElement<SaveDocumentReadStatusResponse> createSaveDocumentReadStatusResponse(SaveDocumentReadStatusResponse value) {
        // Response wrapper for saveDocumentReadStatus.
        return new JAXBElement<SaveDocumentReadStatusResponse>(_SaveDocumentReadStatusResponse_QNAME, SaveDocumentReadStatusResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentTimestampsForFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolder")
    public JAXBElement<GetDocumentTimestampsForFolder> createGetDocumentTimestampsForFolder(GetDocumentTimestampsForFolder value) {
        // Request wrapper for the per-folder document timestamps call.
        return new JAXBElement<GetDocumentTimestampsForFolder>(_GetDocumentTimestampsForFolder_QNAME, GetDocumentTimestampsForFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserDetailsAndAddToDatabaseIfNecessary }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessary")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary> createGetUserDetailsAndAddToDatabaseIfNecessary(GetUserDetailsAndAddToDatabaseIfNecessary value) {
        // Request wrapper for getUserDetailsAndAddToDatabaseIfNecessary.
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary>(_GetUserDetailsAndAddToDatabaseIfNecessary_QNAME, GetUserDetailsAndAddToDatabaseIfNecessary.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderInformationFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabase")
    public JAXBElement<GetHiddenFolderInformationFromDatabase> createGetHiddenFolderInformationFromDatabase(GetHiddenFolderInformationFromDatabase value) {
        // Request wrapper for getHiddenFolderInformationFromDatabase.
        return new JAXBElement<GetHiddenFolderInformationFromDatabase>(_GetHiddenFolderInformationFromDatabase_QNAME, GetHiddenFolderInformationFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabaseResponse")
    public JAXBElement<SaveDocumentInDatabaseResponse> createSaveDocumentInDatabaseResponse(SaveDocumentInDatabaseResponse value) {
        // Response wrapper for saveDocumentInDatabase.
        return new JAXBElement<SaveDocumentInDatabaseResponse>(_SaveDocumentInDatabaseResponse_QNAME, SaveDocumentInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SupportsCreatingRemovingUsers }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsers")
    public JAXBElement<SupportsCreatingRemovingUsers> createSupportsCreatingRemovingUsers(SupportsCreatingRemovingUsers value) {
        // Request wrapper for supportsCreatingRemovingUsers.
        return new JAXBElement<SupportsCreatingRemovingUsers>(_SupportsCreatingRemovingUsers_QNAME, SupportsCreatingRemovingUsers.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveFolderTreeInformationResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformationResponse")
    public JAXBElement<RetrieveFolderTreeInformationResponse> createRetrieveFolderTreeInformationResponse(RetrieveFolderTreeInformationResponse value) {
        // Response wrapper for retrieveFolderTreeInformation.
        return new JAXBElement<RetrieveFolderTreeInformationResponse>(_RetrieveFolderTreeInformationResponse_QNAME, RetrieveFolderTreeInformationResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGeneiousCoreVersionResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersionResponse")
    public JAXBElement<GetGeneiousCoreVersionResponse> createGetGeneiousCoreVersionResponse(GetGeneiousCoreVersionResponse value) {
        // Response wrapper for the core version call; its QName field and class must stay paired.
        return new JAXBElement<GetGeneiousCoreVersionResponse>(_GetGeneiousCoreVersionResponse_QNAME, GetGeneiousCoreVersionResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderNamesFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderNamesFromDatabaseResponse> createGetHiddenFolderNamesFromDatabaseResponse(GetHiddenFolderNamesFromDatabaseResponse value) {
        // Response wrapper for getHiddenFolderNamesFromDatabase.
        return new JAXBElement<GetHiddenFolderNamesFromDatabaseResponse>(_GetHiddenFolderNamesFromDatabaseResponse_QNAME, GetHiddenFolderNamesFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddNewDocumentToDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabase")
    public JAXBElement<AddNewDocumentToDatabase> createAddNewDocumentToDatabase(AddNewDocumentToDatabase value) {
        // Request wrapper for addNewDocumentToDatabase.
        return new JAXBElement<AddNewDocumentToDatabase>(_AddNewDocumentToDatabase_QNAME, AddNewDocumentToDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServerVersion }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersion")
    public JAXBElement<GetServerVersion> createGetServerVersion(GetServerVersion value) {
        // Request wrapper for getServerVersion.
        return new JAXBElement<GetServerVersion>(_GetServerVersion_QNAME, GetServerVersion.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUsernameResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUsernameResponse")
    public JAXBElement<GetUsernameResponse> createGetUsernameResponse(GetUsernameResponse value) {
        // Response wrapper for getUsername.
        return new JAXBElement<GetUsernameResponse>(_GetUsernameResponse_QNAME, GetUsernameResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileDataInputStream }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStream")
    public JAXBElement<GetFileDataInputStream> createGetFileDataInputStream(GetFileDataInputStream value) {
        // Request wrapper for getFileDataInputStream.
        return new JAXBElement<GetFileDataInputStream>(_GetFileDataInputStream_QNAME, GetFileDataInputStream.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserFromDatabaseByIdResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseByIdResponse")
    public JAXBElement<GetUserFromDatabaseByIdResponse> createGetUserFromDatabaseByIdResponse(GetUserFromDatabaseByIdResponse value) {
        // Response wrapper for getUserFromDatabaseById.
        return new JAXBElement<GetUserFromDatabaseByIdResponse>(_GetUserFromDatabaseByIdResponse_QNAME, GetUserFromDatabaseByIdResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDocumentFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabaseResponse")
    public JAXBElement<RemoveDocumentFromDatabaseResponse> createRemoveDocumentFromDatabaseResponse(RemoveDocumentFromDatabaseResponse value) {
        // Response wrapper for removeDocumentFromDatabase.
        return new JAXBElement<RemoveDocumentFromDatabaseResponse>(_RemoveDocumentFromDatabaseResponse_QNAME, RemoveDocumentFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveSpecialElementFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabaseResponse")
    public JAXBElement<RemoveSpecialElementFromDatabaseResponse> createRemoveSpecialElementFromDatabaseResponse(RemoveSpecialElementFromDatabaseResponse value) {
        // Response wrapper for removeSpecialElementFromDatabase.
        return new JAXBElement<RemoveSpecialElementFromDatabaseResponse>(_RemoveSpecialElementFromDatabaseResponse_QNAME, RemoveSpecialElementFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMinimumSupportedVersionOfGeneiousResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneiousResponse")
    public JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse> createGetMinimumSupportedVersionOfGeneiousResponse(GetMinimumSupportedVersionOfGeneiousResponse value) {
        // Response wrapper for the minimum-version call.
        return new JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse>(_GetMinimumSupportedVersionOfGeneiousResponse_QNAME, GetMinimumSupportedVersionOfGeneiousResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserFromDatabaseById }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseById")
    public JAXBElement<GetUserFromDatabaseById> createGetUserFromDatabaseById(GetUserFromDatabaseById value) {
        // Request wrapper for getUserFromDatabaseById.
        return new JAXBElement<GetUserFromDatabaseById>(_GetUserFromDatabaseById_QNAME, GetUserFromDatabaseById.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderViewDocumentResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocumentResponse")
    public JAXBElement<SetFolderViewDocumentResponse> createSetFolderViewDocumentResponse(SetFolderViewDocumentResponse value) {
        // Response wrapper for setFolderViewDocument.
        return new JAXBElement<SetFolderViewDocumentResponse>(_SetFolderViewDocumentResponse_QNAME, SetFolderViewDocumentResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EditUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUserResponse")
    public JAXBElement<EditUserResponse> createEditUserResponse(EditUserResponse value) {
        // Response wrapper for editUser.
        return new JAXBElement<EditUserResponse>(_EditUserResponse_QNAME, EditUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlKeysResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeysResponse")
    public JAXBElement<GetAdditionalXmlKeysResponse> createGetAdditionalXmlKeysResponse(GetAdditionalXmlKeysResponse value) {
        // Response wrapper for getAdditionalXmlKeys.
        return new JAXBElement<GetAdditionalXmlKeysResponse>(_GetAdditionalXmlKeysResponse_QNAME, GetAdditionalXmlKeysResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabaseResponse")
    public JAXBElement<GetSpecialElementFromDatabaseResponse> createGetSpecialElementFromDatabaseResponse(GetSpecialElementFromDatabaseResponse value) {
        // Response wrapper for getSpecialElementFromDatabase.
        return new JAXBElement<GetSpecialElementFromDatabaseResponse>(_GetSpecialElementFromDatabaseResponse_QNAME, GetSpecialElementFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileDataInputStreamResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStreamResponse")
    public JAXBElement<GetFileDataInputStreamResponse> createGetFileDataInputStreamResponse(GetFileDataInputStreamResponse value) {
        // Response wrapper for getFileDataInputStream.
        return new JAXBElement<GetFileDataInputStreamResponse>(_GetFileDataInputStreamResponse_QNAME, GetFileDataInputStreamResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderDocumentCount }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCount")
    public JAXBElement<GetFolderDocumentCount> createGetFolderDocumentCount(GetFolderDocumentCount value) {
        // Request wrapper for getFolderDocumentCount.
        return new JAXBElement<GetFolderDocumentCount>(_GetFolderDocumentCount_QNAME, GetFolderDocumentCount.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewDocId }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocId")
    public JAXBElement<GetNewDocId> createGetNewDocId(GetNewDocId value) {
        // Request wrapper for getNewDocId.
        return new JAXBElement<GetNewDocId>(_GetNewDocId_QNAME, GetNewDocId.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXml")
    public JAXBElement<DeleteAdditionalXml> createDeleteAdditionalXml(DeleteAdditionalXml value) {
        // Request wrapper for deleteAdditionalXml.
        return new JAXBElement<DeleteAdditionalXml>(_DeleteAdditionalXml_QNAME, DeleteAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteChildFolderFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabase")
    public JAXBElement<DeleteChildFolderFromDatabase> createDeleteChildFolderFromDatabase(DeleteChildFolderFromDatabase value) {
        // Request wrapper for deleteChildFolderFromDatabase.
        return new JAXBElement<DeleteChildFolderFromDatabase>(_DeleteChildFolderFromDatabase_QNAME, DeleteChildFolderFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveDocumentToThisDatabaseFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolderResponse")
    public JAXBElement<MoveDocumentToThisDatabaseFolderResponse> createMoveDocumentToThisDatabaseFolderResponse(MoveDocumentToThisDatabaseFolderResponse value) {
        // Response wrapper for moveDocumentToThisDatabaseFolder.
        return new JAXBElement<MoveDocumentToThisDatabaseFolderResponse>(_MoveDocumentToThisDatabaseFolderResponse_QNAME, MoveDocumentToThisDatabaseFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderGroupResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroupResponse")
    public JAXBElement<SetFolderGroupResponse> createSetFolderGroupResponse(SetFolderGroupResponse value) {
        // Response wrapper for setFolderGroup.
        return new JAXBElement<SetFolderGroupResponse>(_SetFolderGroupResponse_QNAME, SetFolderGroupResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGeneiousCoreVersion }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersion")
    public JAXBElement<GetGeneiousCoreVersion> createGetGeneiousCoreVersion(GetGeneiousCoreVersion value) {
        // Request wrapper for the core version call.
        return new JAXBElement<GetGeneiousCoreVersion>(_GetGeneiousCoreVersion_QNAME, GetGeneiousCoreVersion.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentElementsForUrnsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrnsResponse")
    public JAXBElement<GetDocumentElementsForUrnsResponse> createGetDocumentElementsForUrnsResponse(GetDocumentElementsForUrnsResponse value) {
        // Response wrapper for getDocumentElementsForUrns.
        return new JAXBElement<GetDocumentElementsForUrnsResponse>(_GetDocumentElementsForUrnsResponse_QNAME, GetDocumentElementsForUrnsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoteOperationFaultBean }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "RemoteOperationFaultBean")
    public JAXBElement<RemoteOperationFaultBean> createRemoteOperationFaultBean(RemoteOperationFaultBean value) {
        // This is the only element whose name starts with a capital letter. The @XmlElementDecl
        // name above and _RemoteOperationFaultBean_QNAME must change together.
        return new JAXBElement<RemoteOperationFaultBean>(_RemoteOperationFaultBean_QNAME, RemoteOperationFaultBean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderViewDocumentUrnResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrnResponse")
    public JAXBElement<GetFolderViewDocumentUrnResponse> createGetFolderViewDocumentUrnResponse(GetFolderViewDocumentUrnResponse value) {
        // Response wrapper for getFolderViewDocumentUrn.
        return new JAXBElement<GetFolderViewDocumentUrnResponse>(_GetFolderViewDocumentUrnResponse_QNAME, GetFolderViewDocumentUrnResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderNamesFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabase")
    public JAXBElement<GetHiddenFolderNamesFromDatabase> createGetHiddenFolderNamesFromDatabase(GetHiddenFolderNamesFromDatabase value) {
        // Request wrapper for getHiddenFolderNamesFromDatabase.
        return new JAXBElement<GetHiddenFolderNamesFromDatabase>(_GetHiddenFolderNamesFromDatabase_QNAME, GetHiddenFolderNamesFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXml")
    public JAXBElement<SaveAdditionalXml> createSaveAdditionalXml(SaveAdditionalXml value) {
        // Request wrapper for the single-item saveAdditionalXml.
        return new JAXBElement<SaveAdditionalXml>(_SaveAdditionalXml_QNAME, SaveAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementTimestampsForFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolder")
    public JAXBElement<GetSpecialElementTimestampsForFolder> createGetSpecialElementTimestampsForFolder(GetSpecialElementTimestampsForFolder value) {
        // Request wrapper for the per-folder special element timestamps call.
        return new JAXBElement<GetSpecialElementTimestampsForFolder>(_GetSpecialElementTimestampsForFolder_QNAME, GetSpecialElementTimestampsForFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllSpecialElementTimestampsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestampsResponse")
    public JAXBElement<GetAllSpecialElementTimestampsResponse> createGetAllSpecialElementTimestampsResponse(GetAllSpecialElementTimestampsResponse value) {
        // Response wrapper for the all-elements timestamp call.
        return new JAXBElement<GetAllSpecialElementTimestampsResponse>(_GetAllSpecialElementTimestampsResponse_QNAME, GetAllSpecialElementTimestampsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentElementsForUrns }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrns")
    public JAXBElement<GetDocumentElementsForUrns> createGetDocumentElementsForUrns(GetDocumentElementsForUrns value) {
        // Request wrapper for getDocumentElementsForUrns.
        return new JAXBElement<GetDocumentElementsForUrns>(_GetDocumentElementsForUrns_QNAME, GetDocumentElementsForUrns.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSearchFieldsFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabaseResponse")
    public JAXBElement<GetSearchFieldsFromDatabaseResponse> createGetSearchFieldsFromDatabaseResponse(GetSearchFieldsFromDatabaseResponse value) {
        // Response wrapper for getSearchFieldsFromDatabase.
        return new JAXBElement<GetSearchFieldsFromDatabaseResponse>(_GetSearchFieldsFromDatabaseResponse_QNAME, GetSearchFieldsFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LoginResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "loginResponse")
    public JAXBElement<LoginResponse> createLoginResponse(LoginResponse value) {
        // Response wrapper for login.
        return new JAXBElement<LoginResponse>(_LoginResponse_QNAME, LoginResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserRolesForGroupsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroupsResponse")
    public JAXBElement<GetUserRolesForGroupsResponse> createGetUserRolesForGroupsResponse(GetUserRolesForGroupsResponse value) {
        // Response wrapper for getUserRolesForGroups.
        return new JAXBElement<GetUserRolesForGroupsResponse>(_GetUserRolesForGroupsResponse_QNAME, GetUserRolesForGroupsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserDetailsAndAddToDatabaseIfNecessaryResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessaryResponse")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse> createGetUserDetailsAndAddToDatabaseIfNecessaryResponse(GetUserDetailsAndAddToDatabaseIfNecessaryResponse value) {
        // Response wrapper for getUserDetailsAndAddToDatabaseIfNecessary.
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse>(_GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME, GetUserDetailsAndAddToDatabaseIfNecessaryResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveBatchAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveBatchAdditionalXmlResponse")
    public JAXBElement<SaveBatchAdditionalXmlResponse> createSaveBatchAdditionalXmlResponse(SaveBatchAdditionalXmlResponse value) {
        // Response wrapper for the batch save.
        return new JAXBElement<SaveBatchAdditionalXmlResponse>(_SaveBatchAdditionalXmlResponse_QNAME, SaveBatchAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewHiddenElementName }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementName")
    public JAXBElement<GetNewHiddenElementName> createGetNewHiddenElementName(GetNewHiddenElementName value) {
        // Request wrapper for getNewHiddenElementName.
        return new JAXBElement<GetNewHiddenElementName>(_GetNewHiddenElementName_QNAME, GetNewHiddenElementName.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveToDatabaseFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolder")
    public JAXBElement<MoveToDatabaseFolder> createMoveToDatabaseFolder(MoveToDatabaseFolder value) {
        // Request wrapper for moveToDatabaseFolder.
        return new JAXBElement<MoveToDatabaseFolder>(_MoveToDatabaseFolder_QNAME, MoveToDatabaseFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RenameFolderInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabase")
    public JAXBElement<RenameFolderInDatabase> createRenameFolderInDatabase(RenameFolderInDatabase value) {
        // Request wrapper for renameFolderInDatabase.
        return new JAXBElement<RenameFolderInDatabase>(_RenameFolderInDatabase_QNAME, RenameFolderInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetStoreFileDataLocally }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setStoreFileDataLocally")
    public JAXBElement<SetStoreFileDataLocally> createSetStoreFileDataLocally(SetStoreFileDataLocally value) {
        // Request wrapper for setStoreFileDataLocally.
        return new JAXBElement<SetStoreFileDataLocally>(_SetStoreFileDataLocally_QNAME, SetStoreFileDataLocally.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUsername }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUsername")
    public JAXBElement<GetUsername> createGetUsername(GetUsername value) {
        // Request wrapper for getUsername.
        return new JAXBElement<GetUsername>(_GetUsername_QNAME, GetUsername.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementTimestampsForFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolderResponse")
    public JAXBElement<GetSpecialElementTimestampsForFolderResponse> createGetSpecialElementTimestampsForFolderResponse(GetSpecialElementTimestampsForFolderResponse value) {
        // Response wrapper for the per-folder special element timestamps call.
        return new JAXBElement<GetSpecialElementTimestampsForFolderResponse>(_GetSpecialElementTimestampsForFolderResponse_QNAME, GetSpecialElementTimestampsForFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LogoutResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logoutResponse")
    public JAXBElement<LogoutResponse> createLogoutResponse(LogoutResponse value) {
        // Response wrapper for logout.
        return new JAXBElement<LogoutResponse>(_LogoutResponse_QNAME, LogoutResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MarkFileIdsAsNeededResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "markFileIdsAsNeededResponse")
    public JAXBElement<MarkFileIdsAsNeededResponse> createMarkFileIdsAsNeededResponse(MarkFileIdsAsNeededResponse value) {
        // Response wrapper for markFileIdsAsNeeded.
        return new JAXBElement<MarkFileIdsAsNeededResponse>(_MarkFileIdsAsNeededResponse_QNAME, MarkFileIdsAsNeededResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateChildFolderInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabase")
    public JAXBElement<CreateChildFolderInDatabase> createCreateChildFolderInDatabase(CreateChildFolderInDatabase value) {
        // Request wrapper for createChildFolderInDatabase.
        return new JAXBElement<CreateChildFolderInDatabase>(_CreateChildFolderInDatabase_QNAME, CreateChildFolderInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SupportsCreatingRemovingUsersResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsersResponse")
    public JAXBElement<SupportsCreatingRemovingUsersResponse> createSupportsCreatingRemovingUsersResponse(SupportsCreatingRemovingUsersResponse value) {
        // Response wrapper for supportsCreatingRemovingUsers.
        return new JAXBElement<SupportsCreatingRemovingUsersResponse>(_SupportsCreatingRemovingUsersResponse_QNAME, SupportsCreatingRemovingUsersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabase")
    public JAXBElement<SaveDocumentInDatabase> createSaveDocumentInDatabase(SaveDocumentInDatabase value) {
        // Request wrapper for saveDocumentInDatabase.
        return new JAXBElement<SaveDocumentInDatabase>(_SaveDocumentInDatabase_QNAME, SaveDocumentInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCurrentFolderDetails }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetails")
    public JAXBElement<GetCurrentFolderDetails> createGetCurrentFolderDetails(GetCurrentFolderDetails value) {
        // Request wrapper for getCurrentFolderDetails.
        return new JAXBElement<GetCurrentFolderDetails>(_GetCurrentFolderDetails_QNAME, GetCurrentFolderDetails.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveGroupsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroupsResponse")
    public JAXBElement<RemoveGroupsResponse> createRemoveGroupsResponse(RemoveGroupsResponse value) {
        // Response wrapper for removeGroups.
        return new JAXBElement<RemoveGroupsResponse>(_RemoveGroupsResponse_QNAME, RemoveGroupsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentReadStatus }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatus")
    public JAXBElement<SaveDocumentReadStatus> createSaveDocumentReadStatus(SaveDocumentReadStatus value) {
        // Request wrapper for saveDocumentReadStatus.
        return new JAXBElement<SaveDocumentReadStatus>(_SaveDocumentReadStatus_QNAME, SaveDocumentReadStatus.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUrnsForDocumentsFromFoldersMatchingQuery }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQuery")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery> createGetUrnsForDocumentsFromFoldersMatchingQuery(GetUrnsForDocumentsFromFoldersMatchingQuery value) {
        // Request wrapper for getUrnsForDocumentsFromFoldersMatchingQuery.
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery>(_GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME, GetUrnsForDocumentsFromFoldersMatchingQuery.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddNewDocumentToDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabaseResponse")
    public JAXBElement<AddNewDocumentToDatabaseResponse> createAddNewDocumentToDatabaseResponse(AddNewDocumentToDatabaseResponse value) {
        // Response wrapper for addNewDocumentToDatabase.
        return new JAXBElement<AddNewDocumentToDatabaseResponse>(_AddNewDocumentToDatabaseResponse_QNAME, AddNewDocumentToDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSearchFieldsFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabase")
    public JAXBElement<GetSearchFieldsFromDatabase> createGetSearchFieldsFromDatabase(GetSearchFieldsFromDatabase value) {
        // Request wrapper for getSearchFieldsFromDatabase.
        return new JAXBElement<GetSearchFieldsFromDatabase>(_GetSearchFieldsFromDatabase_QNAME, GetSearchFieldsFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUserResponse")
    public JAXBElement<CreateUserResponse> createCreateUserResponse(CreateUserResponse value) {
        // Response wrapper for createUser.
        return new JAXBElement<CreateUserResponse>(_CreateUserResponse_QNAME, CreateUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveFolderTreeInformation }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformation")
    public JAXBElement<RetrieveFolderTreeInformation> createRetrieveFolderTreeInformation(RetrieveFolderTreeInformation value) {
        // Request wrapper for retrieveFolderTreeInformation.
        return new JAXBElement<RetrieveFolderTreeInformation>(_RetrieveFolderTreeInformation_QNAME, RetrieveFolderTreeInformation.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMetadataPropertyValue }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMetadataPropertyValue")
    public JAXBElement<GetMetadataPropertyValue> createGetMetadataPropertyValue(GetMetadataPropertyValue value) {
        // Request wrapper for getMetadataPropertyValue.
        return new JAXBElement<GetMetadataPropertyValue>(_GetMetadataPropertyValue_QNAME, GetMetadataPropertyValue.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReadCount }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCount")
    public JAXBElement<GetReadCount> createGetReadCount(GetReadCount value) {
        // Request wrapper for getReadCount.
        return new JAXBElement<GetReadCount>(_GetReadCount_QNAME, GetReadCount.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlKeys }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeys")
    public JAXBElement<GetAdditionalXmlKeys> createGetAdditionalXmlKeys(GetAdditionalXmlKeys value) {
        // Request wrapper for getAdditionalXmlKeys.
        return new JAXBElement<GetAdditionalXmlKeys>(_GetAdditionalXmlKeys_QNAME, GetAdditionalXmlKeys.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPluginElementStream }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStream")
    public JAXBElement<GetPluginElementStream> createGetPluginElementStream(GetPluginElementStream value) {
        // Request wrapper for getPluginElementStream.
        return new JAXBElement<GetPluginElementStream>(_GetPluginElementStream_QNAME, GetPluginElementStream.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UpdateSpecialElementInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabaseResponse")
    public JAXBElement<UpdateSpecialElementInDatabaseResponse> createUpdateSpecialElementInDatabaseResponse(UpdateSpecialElementInDatabaseResponse value) {
        // Response wrapper for updateSpecialElementInDatabase.
        return new JAXBElement<UpdateSpecialElementInDatabaseResponse>(_UpdateSpecialElementInDatabaseResponse_QNAME, UpdateSpecialElementInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddGroupResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroupResponse")
    public JAXBElement<AddGroupResponse> createAddGroupResponse(AddGroupResponse value) {
        // Response wrapper for addGroup.
        return new JAXBElement<AddGroupResponse>(_AddGroupResponse_QNAME, AddGroupResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetStoreFileDataLocallyResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setStoreFileDataLocallyResponse")
    public JAXBElement<SetStoreFileDataLocallyResponse> createSetStoreFileDataLocallyResponse(SetStoreFileDataLocallyResponse value) {
        // Response wrapper for setStoreFileDataLocally.
        return new JAXBElement<SetStoreFileDataLocallyResponse>(_SetStoreFileDataLocallyResponse_QNAME, SetStoreFileDataLocallyResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXml")
    public JAXBElement<GetAdditionalXml> createGetAdditionalXml(GetAdditionalXml value) {
        // Request wrapper for the single-item getAdditionalXml.
        return new JAXBElement<GetAdditionalXml>(_GetAdditionalXml_QNAME, GetAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Logout }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logout")
    public JAXBElement<Logout> createLogout(Logout value) {
        // Wraps value as element "logout"; a null value gives a nil element.
        return new JAXBElement<Logout>(_Logout_QNAME, Logout.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNamesOfSpecialElementsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElementsResponse")
    public JAXBElement<GetNamesOfSpecialElementsResponse> createGetNamesOfSpecialElementsResponse(GetNamesOfSpecialElementsResponse value) {
        // Response wrapper for getNamesOfSpecialElements.
        return new JAXBElement<GetNamesOfSpecialElementsResponse>(_GetNamesOfSpecialElementsResponse_QNAME, GetNamesOfSpecialElementsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplyUserGroupRoleSettings }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettings")
    public JAXBElement<ApplyUserGroupRoleSettings> createApplyUserGroupRoleSettings(ApplyUserGroupRoleSettings value) {
        // Request wrapper for applyUserGroupRoleSettings.
        return new JAXBElement<ApplyUserGroupRoleSettings>(_ApplyUserGroupRoleSettings_QNAME, ApplyUserGroupRoleSettings.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserRolesForGroups }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroups")
    public JAXBElement<GetUserRolesForGroups> createGetUserRolesForGroups(GetUserRolesForGroups value) {
        // Request wrapper for getUserRolesForGroups; like every method here, it creates a new
        // JAXBElement on each call.
        return new JAXBElement<GetUserRolesForGroups>(_GetUserRolesForGroups_QNAME, GetUserRolesForGroups.class, null, value);
    }

}

/*
 * Declares to JAXB the element names and Java types used to read and write XML content in one
 * shared namespace, and builds new instances of those types. Every type has a no-argument create
 * method that returns a new empty instance. Types that also have a top-level element get a
 * one-argument overload, marked with @XmlElementDecl, that wraps a given value in a JAXBElement
 * tagged with one of the static QName constants. A JAXBContext built from this package or class
 * reads the @XmlRegistry class and these annotated methods, maps incoming root element names to
 * types, and names the root when a wrapped value is marshalled. The class keeps no instance state
 * and needs no call order, because the QName constants are fixed when the class loads and every
 * call reads them.
 */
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

    /**
     * Every constant uses the same namespace string, including the trailing slash. Namespace URIs
     * are compared as exact strings, so "…nordedex.com" without the slash is a different
     * namespace and would stop matching. QName is immutable, so each static instance is shared by
     * every call. The order of these constants and of the methods carries no meaning, because JAXB
     * finds them by annotation and type, not by position.
     */
    private final static QName _ApplyUserGroupRoleSettingsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "applyUserGroupRoleSettingsResponse");
    private final static QName _CreateUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createUser");
    /**
     * Names the removeGroups element. The removeGroupsResponse constant further down is a
     * different element, because local names match only as whole, case-sensitive strings.
     */
    private final static QName _RemoveGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeGroups");
    /**
     * Element name for wrapped GetFolderIdsOfDocumentUrnsResponse values. Unmarshalling a root
     * element with exactly this name through this registry yields a JAXBElement holding that type.
     */
    private final static QName _GetFolderIdsOfDocumentUrnsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderIdsOfDocumentUrnsResponse");
    /**
     * Used by the one-argument createGetUrnsForDocumentsFromFoldersMatchingQueryResponse overload.
     * The local name starts lowercase even though the class name starts uppercase, so JAXB reads
     * this string and does not derive the name from the class.
     */
    private final static QName _GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUrnsForDocumentsFromFoldersMatchingQueryResponse");
    /**
     * Local name addGroup, read by createAddGroup(AddGroup); the same text appears in that
     * method's annotation.
     */
    private final static QName _AddGroup_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addGroup");
    /**
     * Tags GetServerVersionResponse wrappers; it is paired in naming with getServerVersion further
     * down, which wraps a different class.
     */
    private final static QName _GetServerVersionResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getServerVersionResponse");
    /**
     * Tag for the one-argument overload whose value type shares this constant's local name with a
     * leading capital; a change here needs the same change in that overload's annotation.
     */
    private final static QName _GetMinimumSupportedVersionOfGeneious_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMinimumSupportedVersionOfGeneious");
    /**
     * Names the moveDocumentToThisDatabaseFolder element built by
     * createMoveDocumentToThisDatabaseFolder(MoveDocumentToThisDatabaseFolder).
     */
    private final static QName _MoveDocumentToThisDatabaseFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveDocumentToThisDatabaseFolder");
    /**
     * Local name deleteChildFolderFromDatabaseResponse; the wrapper built with it reports
     * DeleteChildFolderFromDatabaseResponse.class as its declared type.
     */
    private final static QName _DeleteChildFolderFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteChildFolderFromDatabaseResponse");
    /**
     * Read by createCreateDocumentsForUrnsFromDatabase(CreateDocumentsForUrnsFromDatabase) when it
     * builds its JAXBElement.
     */
    private final static QName _CreateDocumentsForUrnsFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createDocumentsForUrnsFromDatabase");
    /**
     * Element name removeUsers; removeUsersResponse further down is a separate element with its
     * own value class.
     */
    private final static QName _RemoveUsers_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeUsers");
    /**
     * Tags SaveAdditionalXmlResponse wrappers built by the matching one-argument overload.
     */
    private final static QName _SaveAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveAdditionalXmlResponse");
    private final static QName _GetHiddenFolderDetailsForUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderDetailsForUserResponse");
    /**
     * Names the deleteAdditionalXmlResponse element; its value class is
     * DeleteAdditionalXmlResponse.
     */
    private final static QName _DeleteAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteAdditionalXmlResponse");
    /**
     * Read by createGetGroupsUserIsAdminForResponse(GetGroupsUserIsAdminForResponse).
     */
    private final static QName _GetGroupsUserIsAdminForResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGroupsUserIsAdminForResponse");
    /**
     * Tags GetNewDocIdResponse wrappers; getNewDocId further down tags the GetNewDocId class
     * instead.
     */
    private final static QName _GetNewDocIdResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewDocIdResponse");
    /**
     * Local name getNamesOfSpecialElements, read by the matching one-argument overload.
     */
    private final static QName _GetNamesOfSpecialElements_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNamesOfSpecialElements");
    /**
     * Element name for wrapped GetPluginElementStreamResponse values.
     */
    private final static QName _GetPluginElementStreamResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPluginElementStreamResponse");
    /**
     * Names setFolderViewDocument; the wrapper built with it carries SetFolderViewDocument as its
     * declared type.
     */
    private final static QName _SetFolderViewDocument_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderViewDocument");
    /**
     * Read by createCreateDocumentsForUrnsFromDatabaseResponse when it wraps its value.
     */
    private final static QName _CreateDocumentsForUrnsFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createDocumentsForUrnsFromDatabaseResponse");
    /**
     * Local name editUser, used by createEditUser(EditUser); editUserResponse further down is a
     * separate element.
     */
    private final static QName _EditUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "editUser");
    /**
     * Tags GetHiddenFolderInformationFromDatabaseResponse wrappers.
     */
    private final static QName _GetHiddenFolderInformationFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderInformationFromDatabaseResponse");
    /**
     * Names the updateSpecialElementInDatabase element built by the matching overload.
     */
    private final static QName _UpdateSpecialElementInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "updateSpecialElementInDatabase");
    /**
     * Local name getDocumentTimestampsForFolderResponse, read by the matching one-argument
     * overload.
     */
    private final static QName _GetDocumentTimestampsForFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentTimestampsForFolderResponse");
    /**
     * Element name setFolderGroup; the wrapper's declared type is SetFolderGroup.
     */
    private final static QName _SetFolderGroup_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderGroup");
    /**
     * Tags RenameFolderInDatabaseResponse wrappers.
     */
    private final static QName _RenameFolderInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "renameFolderInDatabaseResponse");
    /**
     * Read by createCreateChildFolderInDatabaseResponse(CreateChildFolderInDatabaseResponse).
     */
    private final static QName _CreateChildFolderInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createChildFolderInDatabaseResponse");
    /**
     * Local name getFolderDocumentCountResponse, matched exactly by the overload's annotation.
     */
    private final static QName _GetFolderDocumentCountResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderDocumentCountResponse");
    /**
     * Names the login element that wraps a Login value; loginResponse further down wraps
     * LoginResponse.
     */
    private final static QName _Login_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "login");
    /**
     * Tags MoveToDatabaseFolderResponse wrappers built by the matching overload.
     */
    private final static QName _MoveToDatabaseFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveToDatabaseFolderResponse");
    /**
     * Local name getCurrentFolderDetailsResponse for wrapped GetCurrentFolderDetailsResponse
     * values.
     */
    private final static QName _GetCurrentFolderDetailsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getCurrentFolderDetailsResponse");
    /**
     * Read by createRemoveDocumentFromDatabase(RemoveDocumentFromDatabase).
     */
    private final static QName _RemoveDocumentFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeDocumentFromDatabase");
    /**
     * Names getHiddenFolderDetailsForUser; the Response-suffixed constant above is a separate
     * element.
     */
    private final static QName _GetHiddenFolderDetailsForUser_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderDetailsForUser");
    /**
     * Tags GetAdditionalXmlResponse wrappers.
     */
    private final static QName _GetAdditionalXmlResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlResponse");
    /**
     * Local name getAllSpecialElementTimestamps, read by the matching one-argument overload.
     */
    private final static QName _GetAllSpecialElementTimestamps_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAllSpecialElementTimestamps");
    /**
     * Element name addHiddenSpecialToDatabase for wrapped AddHiddenSpecialToDatabase values.
     */
    private final static QName _AddHiddenSpecialToDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addHiddenSpecialToDatabase");
    /**
     * Read by createRemoveSpecialElementFromDatabase(RemoveSpecialElementFromDatabase).
     */
    private final static QName _RemoveSpecialElementFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeSpecialElementFromDatabase");
    /**
     * Names getFolderIdsOfDocumentUrns; its Response-suffixed partner is declared near the top of
     * this list.
     */
    private final static QName _GetFolderIdsOfDocumentUrns_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderIdsOfDocumentUrns");
    /**
     * Tags GetNewHiddenElementNameResponse wrappers.
     */
    private final static QName _GetNewHiddenElementNameResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewHiddenElementNameResponse");
    /**
     * Local name addHiddenSpecialToDatabaseResponse, matched by the overload's annotation.
     */
    private final static QName _AddHiddenSpecialToDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addHiddenSpecialToDatabaseResponse");
    /**
     * Element name getSpecialElementFromDatabase for wrapped GetSpecialElementFromDatabase values.
     */
    private final static QName _GetSpecialElementFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementFromDatabase");
    /**
     * Read by createGetReadCountResponse(GetReadCountResponse).
     */
    private final static QName _GetReadCountResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getReadCountResponse");
    /**
     * Names removeUsersResponse; the wrapper's declared type is RemoveUsersResponse.
     */
    private final static QName _RemoveUsersResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeUsersResponse");
    /**
     * Tags GetGroupsUserIsAdminFor wrappers built by the matching overload.
     */
    private final static QName _GetGroupsUserIsAdminFor_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGroupsUserIsAdminFor");
    /**
     * Local name saveDocumentReadStatusResponse, kept equal to the annotation text.
     */
    private final static QName _SaveDocumentReadStatusResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentReadStatusResponse");
    /**
     * Element name getFolderViewDocumentUrn for wrapped GetFolderViewDocumentUrn values.
     */
    private final static QName _GetFolderViewDocumentUrn_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderViewDocumentUrn");
    /**
     * Read by createGetDocumentTimestampsForFolder(GetDocumentTimestampsForFolder).
     */
    private final static QName _GetDocumentTimestampsForFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentTimestampsForFolder");
    /**
     * Names getUserDetailsAndAddToDatabaseIfNecessary for the matching one-argument overload.
     */
    private final static QName _GetUserDetailsAndAddToDatabaseIfNecessary_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserDetailsAndAddToDatabaseIfNecessary");
    /**
     * Tags GetHiddenFolderInformationFromDatabase wrappers.
     */
    private final static QName _GetHiddenFolderInformationFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderInformationFromDatabase");
    /**
     * Local name saveDocumentInDatabaseResponse, read by the matching overload.
     */
    private final static QName _SaveDocumentInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentInDatabaseResponse");
    /**
     * Element name supportsCreatingRemovingUsers; the wrapper's declared type is
     * SupportsCreatingRemovingUsers.
     */
    private final static QName _SupportsCreatingRemovingUsers_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "supportsCreatingRemovingUsers");
    /**
     * Read by createRetrieveFolderTreeInformationResponse(RetrieveFolderTreeInformationResponse).
     */
    private final static QName _RetrieveFolderTreeInformationResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "retrieveFolderTreeInformationResponse");
    /**
     * Tag for the Response-suffixed overload whose value class shares this local name with a
     * leading capital.
     */
    private final static QName _GetGeneiousCoreVersionResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGeneiousCoreVersionResponse");
    /**
     * Names getHiddenFolderNamesFromDatabaseResponse for wrapped values of the same-named class.
     */
    private final static QName _GetHiddenFolderNamesFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderNamesFromDatabaseResponse");
    /**
     * Local name addNewDocumentToDatabase, read by
     * createAddNewDocumentToDatabase(AddNewDocumentToDatabase).
     */
    private final static QName _AddNewDocumentToDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addNewDocumentToDatabase");
    /**
     * Element name getServerVersion; getServerVersionResponse above wraps a different class.
     */
    private final static QName _GetServerVersion_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getServerVersion");
    /**
     * Tags GetFileDataInputStream wrappers built by the matching overload.
     */
    private final static QName _GetFileDataInputStream_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFileDataInputStream");
    /**
     * Read by createGetUserFromDatabaseByIdResponse(GetUserFromDatabaseByIdResponse).
     */
    private final static QName _GetUserFromDatabaseByIdResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserFromDatabaseByIdResponse");
    /**
     * Names removeDocumentFromDatabaseResponse, matched by the overload's annotation.
     */
    private final static QName _RemoveDocumentFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeDocumentFromDatabaseResponse");
    /**
     * Local name removeSpecialElementFromDatabaseResponse for wrapped values of that class.
     */
    private final static QName _RemoveSpecialElementFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeSpecialElementFromDatabaseResponse");
    /**
     * Tag for the Response-suffixed overload whose value class has this local name with a leading
     * capital.
     */
    private final static QName _GetMinimumSupportedVersionOfGeneiousResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getMinimumSupportedVersionOfGeneiousResponse");
    /**
     * Element name getUserFromDatabaseById, read by the matching one-argument overload.
     */
    private final static QName _GetUserFromDatabaseById_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserFromDatabaseById");
    /**
     * Tags SetFolderViewDocumentResponse wrappers.
     */
    private final static QName _SetFolderViewDocumentResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderViewDocumentResponse");
    /**
     * Names editUserResponse; the wrapper's declared type is EditUserResponse.
     */
    private final static QName _EditUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "editUserResponse");
    /**
     * Read by createGetAdditionalXmlKeysResponse(GetAdditionalXmlKeysResponse).
     */
    private final static QName _GetAdditionalXmlKeysResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlKeysResponse");
    /**
     * Local name getSpecialElementFromDatabaseResponse, kept equal to the annotation text.
     */
    private final static QName _GetSpecialElementFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementFromDatabaseResponse");
    /**
     * Element name getFileDataInputStreamResponse for wrapped values of that class.
     */
    private final static QName _GetFileDataInputStreamResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFileDataInputStreamResponse");
    /**
     * Tags GetFolderDocumentCount wrappers built by the matching overload.
     */
    private final static QName _GetFolderDocumentCount_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderDocumentCount");
    /**
     * Names deleteAdditionalXml; deleteAdditionalXmlResponse above is a separate element.
     */
    private final static QName _DeleteAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteAdditionalXml");
    /**
     * Read by createGetNewDocId(GetNewDocId).
     */
    private final static QName _GetNewDocId_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewDocId");
    /**
     * Local name deleteChildFolderFromDatabase for wrapped DeleteChildFolderFromDatabase values.
     */
    private final static QName _DeleteChildFolderFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "deleteChildFolderFromDatabase");
    /**
     * Element name moveDocumentToThisDatabaseFolderResponse, read by the matching overload.
     */
    private final static QName _MoveDocumentToThisDatabaseFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveDocumentToThisDatabaseFolderResponse");
    /**
     * Tags SetFolderGroupResponse wrappers.
     */
    private final static QName _SetFolderGroupResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "setFolderGroupResponse");
    /**
     * Tag for the one-argument overload whose value class carries this local name with a leading
     * capital.
     */
    private final static QName _GetGeneiousCoreVersion_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getGeneiousCoreVersion");
    /**
     * Names getDocumentElementsForUrnsResponse; the wrapper's declared type is the same-named
     * class.
     */
    private final static QName _GetDocumentElementsForUrnsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentElementsForUrnsResponse");
    /**
     * Read by createGetFolderViewDocumentUrnResponse(GetFolderViewDocumentUrnResponse).
     */
    private final static QName _GetFolderViewDocumentUrnResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getFolderViewDocumentUrnResponse");
    /**
     * Local name getHiddenFolderNamesFromDatabase, matched by the overload's annotation.
     */
    private final static QName _GetHiddenFolderNamesFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getHiddenFolderNamesFromDatabase");
    /**
     * Element name saveAdditionalXml for wrapped SaveAdditionalXml values.
     */
    private final static QName _SaveAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveAdditionalXml");
    /**
     * Tags GetSpecialElementTimestampsForFolder wrappers.
     */
    private final static QName _GetSpecialElementTimestampsForFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementTimestampsForFolder");
    /**
     * Read by
     * createGetAllSpecialElementTimestampsResponse(GetAllSpecialElementTimestampsResponse).
     */
    private final static QName _GetAllSpecialElementTimestampsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAllSpecialElementTimestampsResponse");
    /**
     * Names getDocumentElementsForUrns for the matching one-argument overload.
     */
    private final static QName _GetDocumentElementsForUrns_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getDocumentElementsForUrns");
    /**
     * Local name getSearchFieldsFromDatabaseResponse for wrapped values of that class.
     */
    private final static QName _GetSearchFieldsFromDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSearchFieldsFromDatabaseResponse");
    /**
     * Element name loginResponse, read by createLoginResponse(LoginResponse).
     */
    private final static QName _LoginResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "loginResponse");
    /**
     * Tags GetUserRolesForGroupsResponse wrappers.
     */
    private final static QName _GetUserRolesForGroupsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserRolesForGroupsResponse");
    /**
     * Names getUserDetailsAndAddToDatabaseIfNecessaryResponse, kept equal to the annotation text.
     */
    private final static QName _GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserDetailsAndAddToDatabaseIfNecessaryResponse");
    /**
     * Read by createGetNewHiddenElementName(GetNewHiddenElementName).
     */
    private final static QName _GetNewHiddenElementName_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNewHiddenElementName");
    /**
     * Local name moveToDatabaseFolder for wrapped MoveToDatabaseFolder values.
     */
    private final static QName _MoveToDatabaseFolder_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "moveToDatabaseFolder");
    /**
     * Element name renameFolderInDatabase; its Response-suffixed partner appears earlier in this
     * list.
     */
    private final static QName _RenameFolderInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "renameFolderInDatabase");
    /**
     * Tags GetSpecialElementTimestampsForFolderResponse wrappers.
     */
    private final static QName _GetSpecialElementTimestampsForFolderResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSpecialElementTimestampsForFolderResponse");
    /**
     * Names logoutResponse, read by createLogoutResponse(LogoutResponse).
     */
    private final static QName _LogoutResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "logoutResponse");
    /**
     * Local name createChildFolderInDatabase for the matching one-argument overload.
     */
    private final static QName _CreateChildFolderInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createChildFolderInDatabase");
    /**
     * Element name supportsCreatingRemovingUsersResponse for wrapped values of that class.
     */
    private final static QName _SupportsCreatingRemovingUsersResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "supportsCreatingRemovingUsersResponse");
    /**
     * Read by createSaveDocumentInDatabase(SaveDocumentInDatabase).
     */
    private final static QName _SaveDocumentInDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentInDatabase");
    /**
     * Tags GetCurrentFolderDetails wrappers.
     */
    private final static QName _GetCurrentFolderDetails_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getCurrentFolderDetails");
    /**
     * Names removeGroupsResponse; the wrapper's declared type is RemoveGroupsResponse.
     */
    private final static QName _RemoveGroupsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "removeGroupsResponse");
    /**
     * Local name saveDocumentReadStatus, read by the matching overload.
     */
    private final static QName _SaveDocumentReadStatus_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "saveDocumentReadStatus");
    /**
     * Unlike the other constants, this local name starts with a capital, RemoteDatabaseException,
     * and XML names are case-sensitive, so an element spelled remoteDatabaseException would not
     * match it.
     */
    private final static QName _RemoteDatabaseException_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "RemoteDatabaseException");
    /**
     * Element name getUrnsForDocumentsFromFoldersMatchingQuery for wrapped values of the
     * same-named class.
     */
    private final static QName _GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUrnsForDocumentsFromFoldersMatchingQuery");
    /**
     * Read by createAddNewDocumentToDatabaseResponse(AddNewDocumentToDatabaseResponse).
     */
    private final static QName _AddNewDocumentToDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addNewDocumentToDatabaseResponse");
    /**
     * Tags GetSearchFieldsFromDatabase wrappers.
     */
    private final static QName _GetSearchFieldsFromDatabase_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getSearchFieldsFromDatabase");
    /**
     * Names createUserResponse; createUser near the top tags the CreateUser class.
     */
    private final static QName _CreateUserResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "createUserResponse");
    /**
     * Local name retrieveFolderTreeInformation, read by the matching one-argument overload.
     */
    private final static QName _RetrieveFolderTreeInformation_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "retrieveFolderTreeInformation");
    /**
     * Element name getReadCount for wrapped GetReadCount values.
     */
    private final static QName _GetReadCount_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getReadCount");
    /**
     * Read by createGetAdditionalXmlKeys(GetAdditionalXmlKeys).
     */
    private final static QName _GetAdditionalXmlKeys_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXmlKeys");
    /**
     * Tags GetPluginElementStream wrappers.
     */
    private final static QName _GetPluginElementStream_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getPluginElementStream");
    /**
     * Names updateSpecialElementInDatabaseResponse, matched by the overload's annotation.
     */
    private final static QName _UpdateSpecialElementInDatabaseResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "updateSpecialElementInDatabaseResponse");
    /**
     * Local name addGroupResponse for wrapped AddGroupResponse values.
     */
    private final static QName _AddGroupResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "addGroupResponse");
    /**
     * Element name getAdditionalXml, read by createGetAdditionalXml(GetAdditionalXml).
     */
    private final static QName _GetAdditionalXml_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getAdditionalXml");
    /**
     * Tags Logout wrappers; logoutResponse above belongs to a different class.
     */
    private final static QName _Logout_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "logout");
    /**
     * Names applyUserGroupRoleSettings; its Response-suffixed partner is the first constant in
     * this list.
     */
    private final static QName _ApplyUserGroupRoleSettings_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "applyUserGroupRoleSettings");
    /**
     * Read by createGetNamesOfSpecialElementsResponse(GetNamesOfSpecialElementsResponse).
     */
    private final static QName _GetNamesOfSpecialElementsResponse_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getNamesOfSpecialElementsResponse");
    /**
     * Local name getUserRolesForGroups for the matching one-argument overload, the last constant
     * the class defines.
     */
    private final static QName _GetUserRolesForGroups_QNAME = new QName("http://service.webservice.serverDatabase.plugins.nordedex.com/", "getUserRolesForGroups");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.nordedex.plugins.serverDatabase.webservice.server.stubs
     * 
     */
    public ObjectFactory() {
    }
    
    
    /**
     * Returns a new LogoutResponse on each call and never a cached one; to make it a root
     * logoutResponse element, pass it to the createLogoutResponse(LogoutResponse) overload.
     */
    public LogoutResponse createLogoutResponse() {
        return new LogoutResponse();
    }

    /**
     * Fresh RemoveGroups instance; the one-argument overload of the same name wraps it under
     * removeGroups.
     */
    public RemoveGroups createRemoveGroups() {
        return new RemoveGroups();
    }

    /**
     * Fresh RetrieveFolderTreeInformation; wrap it with the overload to marshal it as a top-level
     * element.
     */
    public RetrieveFolderTreeInformation createRetrieveFolderTreeInformation() {
        return new RetrieveFolderTreeInformation();
    }

    /**
     * Builds an empty RemoveSpecialElementFromDatabaseResponse, which has a matching element
     * declaration further down.
     */
    public RemoveSpecialElementFromDatabaseResponse createRemoveSpecialElementFromDatabaseResponse() {
        return new RemoveSpecialElementFromDatabaseResponse();
    }

    public RemoteXmlStreamHandler createRemoteXmlStreamHandler() {
        return new RemoteXmlStreamHandler();
    }

    /**
     * RemoteFolderInformation has no element declaration in this class; only this no-argument
     * factory refers to it.
     */
    public RemoteFolderInformation createRemoteFolderInformation() {
        return new RemoteFolderInformation();
    }

    /**
     * New GetUserDetailsAndAddToDatabaseIfNecessaryResponse; the overload taking this type tags it
     * with its Response-suffixed local name.
     */
    public GetUserDetailsAndAddToDatabaseIfNecessaryResponse createGetUserDetailsAndAddToDatabaseIfNecessaryResponse() {
        return new GetUserDetailsAndAddToDatabaseIfNecessaryResponse();
    }

    /**
     * Empty GetUserFromDatabaseById; wrap it with the overload to get the getUserFromDatabaseById
     * element.
     */
    public GetUserFromDatabaseById createGetUserFromDatabaseById() {
        return new GetUserFromDatabaseById();
    }

    /**
     * New AddNewDocumentToDatabase, which the matching overload tags as addNewDocumentToDatabase.
     */
    public AddNewDocumentToDatabase createAddNewDocumentToDatabase() {
        return new AddNewDocumentToDatabase();
    }

    /**
     * Fresh GetUserRolesForGroups, paired with the overload that uses the last QName constant.
     */
    public GetUserRolesForGroups createGetUserRolesForGroups() {
        return new GetUserRolesForGroups();
    }

    /**
     * New SaveDocumentInDatabase; the overload wraps it under saveDocumentInDatabase.
     */
    public SaveDocumentInDatabase createSaveDocumentInDatabase() {
        return new SaveDocumentInDatabase();
    }

    /**
     * Empty SupportsCreatingRemovingUsers, which has an element declaration of the same local
     * name.
     */
    public SupportsCreatingRemovingUsers createSupportsCreatingRemovingUsers() {
        return new SupportsCreatingRemovingUsers();
    }

    /**
     * Fresh CreateChildFolderInDatabase for later wrapping by its overload.
     */
    public CreateChildFolderInDatabase createCreateChildFolderInDatabase() {
        return new CreateChildFolderInDatabase();
    }

    /**
     * New Login; createLogin(Login) wraps it as the login element.
     */
    public Login createLogin() {
        return new Login();
    }

    /**
     * Empty CreateUserResponse, declared as createUserResponse by its overload.
     */
    public CreateUserResponse createCreateUserResponse() {
        return new CreateUserResponse();
    }

    /**
     * Fresh SaveAdditionalXmlResponse for its one-argument overload.
     */
    public SaveAdditionalXmlResponse createSaveAdditionalXmlResponse() {
        return new SaveAdditionalXmlResponse();
    }

    /**
     * RemoteCountForFolder gets no QName or element declaration in this class, so JAXB can reach
     * it here only through this factory's return type.
     */
    public RemoteCountForFolder createRemoteCountForFolder() {
        return new RemoteCountForFolder();
    }

    /**
     * New EditUserResponse; its overload tags it as editUserResponse.
     */
    public EditUserResponse createEditUserResponse() {
        return new EditUserResponse();
    }

    /**
     * Empty GetAdditionalXmlKeysResponse with a matching element declaration below.
     */
    public GetAdditionalXmlKeysResponse createGetAdditionalXmlKeysResponse() {
        return new GetAdditionalXmlKeysResponse();
    }

    /**
     * Fresh UpdateSpecialElementInDatabase for wrapping under updateSpecialElementInDatabase.
     */
    public UpdateSpecialElementInDatabase createUpdateSpecialElementInDatabase() {
        return new UpdateSpecialElementInDatabase();
    }

    /**
     * New CreateDocumentsForUrnsFromDatabase, paired with its one-argument overload.
     */
    public CreateDocumentsForUrnsFromDatabase createCreateDocumentsForUrnsFromDatabase() {
        return new CreateDocumentsForUrnsFromDatabase();
    }

    /**
     * Empty RenameFolderInDatabaseResponse for its overload.
     */
    public RenameFolderInDatabaseResponse createRenameFolderInDatabaseResponse() {
        return new RenameFolderInDatabaseResponse();
    }

    /**
     * Fresh GetDocumentTimestampsForFolder; its overload wraps it under
     * getDocumentTimestampsForFolder.
     */
    public GetDocumentTimestampsForFolder createGetDocumentTimestampsForFolder() {
        return new GetDocumentTimestampsForFolder();
    }

    /**
     * New SetFolderViewDocument for wrapping under setFolderViewDocument.
     */
    public SetFolderViewDocument createSetFolderViewDocument() {
        return new SetFolderViewDocument();
    }

    /**
     * Empty GetNewHiddenElementNameResponse, declared by its overload.
     */
    public GetNewHiddenElementNameResponse createGetNewHiddenElementNameResponse() {
        return new GetNewHiddenElementNameResponse();
    }

    /**
     * Fresh GetSearchFieldsFromDatabaseResponse for its one-argument overload.
     */
    public GetSearchFieldsFromDatabaseResponse createGetSearchFieldsFromDatabaseResponse() {
        return new GetSearchFieldsFromDatabaseResponse();
    }

    /**
     * New GetFileDataInputStream; the overload tags it getFileDataInputStream.
     */
    public GetFileDataInputStream createGetFileDataInputStream() {
        return new GetFileDataInputStream();
    }

    /**
     * Empty GetDocumentTimestampsForFolderResponse for its overload.
     */
    public GetDocumentTimestampsForFolderResponse createGetDocumentTimestampsForFolderResponse() {
        return new GetDocumentTimestampsForFolderResponse();
    }

    /**
     * BooleanIndexValue has no element declaration here; listing this factory still binds the
     * class in a context built from this registry, even if no other bound class names it as a
     * declared type.
     */
    public BooleanIndexValue createBooleanIndexValue() {
        return new BooleanIndexValue();
    }

    /**
     * Fresh GetNamesOfSpecialElementsResponse, paired with the overload that uses the constant of
     * the same local name.
     */
    public GetNamesOfSpecialElementsResponse createGetNamesOfSpecialElementsResponse() {
        return new GetNamesOfSpecialElementsResponse();
    }

    /**
     * RemoteUser has no QName constant or one-argument overload in this class.
     */
    public RemoteUser createRemoteUser() {
        return new RemoteUser();
    }

    /**
     * RemoteFolderRow has only this no-argument factory here and no element declaration.
     */
    public RemoteFolderRow createRemoteFolderRow() {
        return new RemoteFolderRow();
    }

    /**
     * New RemoveDocumentFromDatabaseResponse for its one-argument overload.
     */
    public RemoveDocumentFromDatabaseResponse createRemoveDocumentFromDatabaseResponse() {
        return new RemoveDocumentFromDatabaseResponse();
    }

    /**
     * Empty RemoveUsersResponse, declared as removeUsersResponse below.
     */
    public RemoveUsersResponse createRemoveUsersResponse() {
        return new RemoveUsersResponse();
    }

    /**
     * RemoteDocumentTimestamp is bound through this factory alone; no root element name is
     * declared for it here.
     */
    public RemoteDocumentTimestamp createRemoteDocumentTimestamp() {
        return new RemoteDocumentTimestamp();
    }

    /**
     * Fresh SaveAdditionalXml for wrapping under saveAdditionalXml.
     */
    public SaveAdditionalXml createSaveAdditionalXml() {
        return new SaveAdditionalXml();
    }

    /**
     * New GetHiddenFolderDetailsForUser for its overload.
     */
    public GetHiddenFolderDetailsForUser createGetHiddenFolderDetailsForUser() {
        return new GetHiddenFolderDetailsForUser();
    }

    /**
     * Empty AddNewDocumentToDatabaseResponse with a matching element declaration.
     */
    public AddNewDocumentToDatabaseResponse createAddNewDocumentToDatabaseResponse() {
        return new AddNewDocumentToDatabaseResponse();
    }

    /**
     * Fresh GetAdditionalXmlResponse for its one-argument overload.
     */
    public GetAdditionalXmlResponse createGetAdditionalXmlResponse() {
        return new GetAdditionalXmlResponse();
    }

    /**
     * New ApplyUserGroupRoleSettingsResponse; its overload uses the first QName constant.
     */
    public ApplyUserGroupRoleSettingsResponse createApplyUserGroupRoleSettingsResponse() {
        return new ApplyUserGroupRoleSettingsResponse();
    }

    /**
     * Empty GetUserRolesForGroupsResponse for its overload.
     */
    public GetUserRolesForGroupsResponse createGetUserRolesForGroupsResponse() {
        return new GetUserRolesForGroupsResponse();
    }

    /**
     * Fresh GetUserFromDatabaseByIdResponse, declared by the overload of the same name.
     */
    public GetUserFromDatabaseByIdResponse createGetUserFromDatabaseByIdResponse() {
        return new GetUserFromDatabaseByIdResponse();
    }

    /**
     * New MoveToDatabaseFolder, wrapped under moveToDatabaseFolder by its overload.
     */
    public MoveToDatabaseFolder createMoveToDatabaseFolder() {
        return new MoveToDatabaseFolder();
    }

    /**
     * Empty GetDocumentElementsForUrnsResponse for its overload.
     */
    public GetDocumentElementsForUrnsResponse createGetDocumentElementsForUrnsResponse() {
        return new GetDocumentElementsForUrnsResponse();
    }

    /**
     * Fresh GetCurrentFolderDetailsResponse for its one-argument overload.
     */
    public GetCurrentFolderDetailsResponse createGetCurrentFolderDetailsResponse() {
        return new GetCurrentFolderDetailsResponse();
    }

    /**
     * New RemoteDatabaseException; its overload tags it with the one capitalised local name in
     * this class.
     */
    public RemoteDatabaseException createRemoteDatabaseException() {
        return new RemoteDatabaseException();
    }

    /**
     * LongIndexValue has no element declaration here; the factory alone makes the class known to
     * the registry.
     */
    public LongIndexValue createLongIndexValue() {
        return new LongIndexValue();
    }

    /**
     * Fresh GetAllSpecialElementTimestamps for its overload.
     */
    public GetAllSpecialElementTimestamps createGetAllSpecialElementTimestamps() {
        return new GetAllSpecialElementTimestamps();
    }

    /**
     * RemoteIdTimestamp gets no QName here, so no root element of its own comes from this
     * registry.
     */
    public RemoteIdTimestamp createRemoteIdTimestamp() {
        return new RemoteIdTimestamp();
    }

    /**
     * New DeleteAdditionalXmlResponse for its overload.
     */
    public DeleteAdditionalXmlResponse createDeleteAdditionalXmlResponse() {
        return new DeleteAdditionalXmlResponse();
    }

    /**
     * Empty DeleteChildFolderFromDatabase, declared as deleteChildFolderFromDatabase below.
     */
    public DeleteChildFolderFromDatabase createDeleteChildFolderFromDatabase() {
        return new DeleteChildFolderFromDatabase();
    }

    /**
     * Fresh AddHiddenSpecialToDatabaseResponse for its one-argument overload.
     */
    public AddHiddenSpecialToDatabaseResponse createAddHiddenSpecialToDatabaseResponse() {
        return new AddHiddenSpecialToDatabaseResponse();
    }

    /**
     * New CreateChildFolderInDatabaseResponse for its overload.
     */
    public CreateChildFolderInDatabaseResponse createCreateChildFolderInDatabaseResponse() {
        return new CreateChildFolderInDatabaseResponse();
    }

    /**
     * RemoteUserDetails is registered only through this factory and has no element name here.
     */
    public RemoteUserDetails createRemoteUserDetails() {
        return new RemoteUserDetails();
    }

    /**
     * Empty SetFolderGroupResponse for its overload.
     */
    public SetFolderGroupResponse createSetFolderGroupResponse() {
        return new SetFolderGroupResponse();
    }

    /**
     * Fresh GetFolderDocumentCountResponse, paired with its declared element.
     */
    public GetFolderDocumentCountResponse createGetFolderDocumentCountResponse() {
        return new GetFolderDocumentCountResponse();
    }

    /**
     * New GetHiddenFolderInformationFromDatabaseResponse for its overload.
     */
    public GetHiddenFolderInformationFromDatabaseResponse createGetHiddenFolderInformationFromDatabaseResponse() {
        return new GetHiddenFolderInformationFromDatabaseResponse();
    }

    /**
     * Empty DeleteAdditionalXml for wrapping under deleteAdditionalXml.
     */
    public DeleteAdditionalXml createDeleteAdditionalXml() {
        return new DeleteAdditionalXml();
    }

    /**
     * IntegerIndexValue has no element declaration in this class; the factory still brings the
     * class into a context built from it.
     */
    public IntegerIndexValue createIntegerIndexValue() {
        return new IntegerIndexValue();
    }

    /**
     * Fresh GetGroupsUserIsAdminFor for its one-argument overload.
     */
    public GetGroupsUserIsAdminFor createGetGroupsUserIsAdminFor() {
        return new GetGroupsUserIsAdminFor();
    }

    /**
     * RemoteDocumentRemovalResult gets only this factory here and no QName.
     */
    public RemoteDocumentRemovalResult createRemoteDocumentRemovalResult() {
        return new RemoteDocumentRemovalResult();
    }

    /**
     * New instance of the value class whose element name is the constant declared third after the
     * first one; its overload wraps it.
     */
    public GetMinimumSupportedVersionOfGeneious createGetMinimumSupportedVersionOfGeneious() {
        return new GetMinimumSupportedVersionOfGeneious();
    }

    /**
     * Empty MoveDocumentToThisDatabaseFolderResponse for its overload.
     */
    public MoveDocumentToThisDatabaseFolderResponse createMoveDocumentToThisDatabaseFolderResponse() {
        return new MoveDocumentToThisDatabaseFolderResponse();
    }

    /**
     * Fresh GetServerVersion, wrapped under getServerVersion by its overload.
     */
    public GetServerVersion createGetServerVersion() {
        return new GetServerVersion();
    }

    /**
     * New SaveDocumentReadStatusResponse for its overload.
     */
    public SaveDocumentReadStatusResponse createSaveDocumentReadStatusResponse() {
        return new SaveDocumentReadStatusResponse();
    }

    /**
     * Empty RetrieveFolderTreeInformationResponse for its one-argument overload.
     */
    public RetrieveFolderTreeInformationResponse createRetrieveFolderTreeInformationResponse() {
        return new RetrieveFolderTreeInformationResponse();
    }

    /**
     * Fresh instance of the Response-suffixed value class whose overload returns a JAXBElement of
     * the same type.
     */
    public GetGeneiousCoreVersionResponse createGetGeneiousCoreVersionResponse() {
        return new GetGeneiousCoreVersionResponse();
    }

    /**
     * New GetAllSpecialElementTimestampsResponse for its overload.
     */
    public GetAllSpecialElementTimestampsResponse createGetAllSpecialElementTimestampsResponse() {
        return new GetAllSpecialElementTimestampsResponse();
    }

    /**
     * Empty RemoveUsers, declared as removeUsers below.
     */
    public RemoveUsers createRemoveUsers() {
        return new RemoveUsers();
    }

    /**
     * Fresh CreateUser; the overload named createCreateUser wraps it, and its doubled prefix comes
     * from the create naming plus the class name.
     */
    public CreateUser createCreateUser() {
        return new CreateUser();
    }

    /**
     * StringIndexValue has no element declaration here, only this factory.
     */
    public StringIndexValue createStringIndexValue() {
        return new StringIndexValue();
    }

    /**
     * New GetDocumentElementsForUrns for its overload.
     */
    public GetDocumentElementsForUrns createGetDocumentElementsForUrns() {
        return new GetDocumentElementsForUrns();
    }

    /**
     * Empty RemoveDocumentFromDatabase for wrapping under removeDocumentFromDatabase.
     */
    public RemoveDocumentFromDatabase createRemoveDocumentFromDatabase() {
        return new RemoveDocumentFromDatabase();
    }

    /**
     * Fresh GetSearchFieldsFromDatabase for its one-argument overload.
     */
    public GetSearchFieldsFromDatabase createGetSearchFieldsFromDatabase() {
        return new GetSearchFieldsFromDatabase();
    }

    /**
     * New GetFolderIdsOfDocumentUrns for its overload.
     */
    public GetFolderIdsOfDocumentUrns createGetFolderIdsOfDocumentUrns() {
        return new GetFolderIdsOfDocumentUrns();
    }

    /**
     * Empty Logout; createLogout(Logout) wraps it under logout.
     */
    public Logout createLogout() {
        return new Logout();
    }

    /**
     * Fresh GetHiddenFolderNamesFromDatabase for its overload.
     */
    public GetHiddenFolderNamesFromDatabase createGetHiddenFolderNamesFromDatabase() {
        return new GetHiddenFolderNamesFromDatabase();
    }

    /**
     * New GetPluginElementStreamResponse, paired with its declared element.
     */
    public GetPluginElementStreamResponse createGetPluginElementStreamResponse() {
        return new GetPluginElementStreamResponse();
    }

    /**
     * Empty GetFolderIdsOfDocumentUrnsResponse for its overload.
     */
    public GetFolderIdsOfDocumentUrnsResponse createGetFolderIdsOfDocumentUrnsResponse() {
        return new GetFolderIdsOfDocumentUrnsResponse();
    }

    /**
     * Fresh DeleteChildFolderFromDatabaseResponse for its one-argument overload.
     */
    public DeleteChildFolderFromDatabaseResponse createDeleteChildFolderFromDatabaseResponse() {
        return new DeleteChildFolderFromDatabaseResponse();
    }

    /**
     * New SetFolderViewDocumentResponse for its overload.
     */
    public SetFolderViewDocumentResponse createSetFolderViewDocumentResponse() {
        return new SetFolderViewDocumentResponse();
    }

    /**
     * Empty GetUrnsForDocumentsFromFoldersMatchingQueryResponse with a matching declaration below.
     */
    public GetUrnsForDocumentsFromFoldersMatchingQueryResponse createGetUrnsForDocumentsFromFoldersMatchingQueryResponse() {
        return new GetUrnsForDocumentsFromFoldersMatchingQueryResponse();
    }

    /**
     * Fresh GetSpecialElementTimestampsForFolderResponse for its overload.
     */
    public GetSpecialElementTimestampsForFolderResponse createGetSpecialElementTimestampsForFolderResponse() {
        return new GetSpecialElementTimestampsForFolderResponse();
    }

    /**
     * New RemoveSpecialElementFromDatabase for wrapping under its local name.
     */
    public RemoveSpecialElementFromDatabase createRemoveSpecialElementFromDatabase() {
        return new RemoveSpecialElementFromDatabase();
    }

    /**
     * Empty GetAdditionalXmlKeys for its overload.
     */
    public GetAdditionalXmlKeys createGetAdditionalXmlKeys() {
        return new GetAdditionalXmlKeys();
    }

    /**
     * Fresh GetFolderViewDocumentUrn for its one-argument overload.
     */
    public GetFolderViewDocumentUrn createGetFolderViewDocumentUrn() {
        return new GetFolderViewDocumentUrn();
    }

    /**
     * New SaveDocumentInDatabaseResponse for its overload.
     */
    public SaveDocumentInDatabaseResponse createSaveDocumentInDatabaseResponse() {
        return new SaveDocumentInDatabaseResponse();
    }

    /**
     * Empty GetNewHiddenElementName, declared as getNewHiddenElementName below.
     */
    public GetNewHiddenElementName createGetNewHiddenElementName() {
        return new GetNewHiddenElementName();
    }

    /**
     * Fresh ApplyUserGroupRoleSettings for its overload.
     */
    public ApplyUserGroupRoleSettings createApplyUserGroupRoleSettings() {
        return new ApplyUserGroupRoleSettings();
    }

    /**
     * RemoteFolderTree has no QName constant here; this factory is its only entry in the registry.
     */
    public RemoteFolderTree createRemoteFolderTree() {
        return new RemoteFolderTree();
    }

    /**
     * New GetGroupsUserIsAdminForResponse for its overload.
     */
    public GetGroupsUserIsAdminForResponse createGetGroupsUserIsAdminForResponse() {
        return new GetGroupsUserIsAdminForResponse();
    }

    /**
     * Empty MoveDocumentToThisDatabaseFolder for its one-argument overload.
     */
    public MoveDocumentToThisDatabaseFolder createMoveDocumentToThisDatabaseFolder() {
        return new MoveDocumentToThisDatabaseFolder();
    }

    /**
     * Fresh MoveToDatabaseFolderResponse, paired with its declared element.
     */
    public MoveToDatabaseFolderResponse createMoveToDatabaseFolderResponse() {
        return new MoveToDatabaseFolderResponse();
    }

    /**
     * New UpdateSpecialElementInDatabaseResponse for its overload.
     */
    public UpdateSpecialElementInDatabaseResponse createUpdateSpecialElementInDatabaseResponse() {
        return new UpdateSpecialElementInDatabaseResponse();
    }

    /**
     * Empty GetHiddenFolderInformationFromDatabase for its overload.
     */
    public GetHiddenFolderInformationFromDatabase createGetHiddenFolderInformationFromDatabase() {
        return new GetHiddenFolderInformationFromDatabase();
    }

    /**
     * Fresh GetReadCount, wrapped under getReadCount by its overload.
     */
    public GetReadCount createGetReadCount() {
        return new GetReadCount();
    }

    /**
     * RemoteGroupRoleEntry gets no element declaration in this class.
     */
    public RemoteGroupRoleEntry createRemoteGroupRoleEntry() {
        return new RemoteGroupRoleEntry();
    }

    /**
     * RemoteSearchField is registered only through this no-argument factory.
     */
    public RemoteSearchField createRemoteSearchField() {
        return new RemoteSearchField();
    }

    /**
     * New EditUser for wrapping under editUser.
     */
    public EditUser createEditUser() {
        return new EditUser();
    }

    /**
     * Empty GetFolderDocumentCount for its overload.
     */
    public GetFolderDocumentCount createGetFolderDocumentCount() {
        return new GetFolderDocumentCount();
    }

    /**
     * Fresh GetPluginElementStream for its one-argument overload.
     */
    public GetPluginElementStream createGetPluginElementStream() {
        return new GetPluginElementStream();
    }

    /**
     * New GetSpecialElementFromDatabaseResponse for its overload.
     */
    public GetSpecialElementFromDatabaseResponse createGetSpecialElementFromDatabaseResponse() {
        return new GetSpecialElementFromDatabaseResponse();
    }

    /**
     * Empty LoginResponse; createLoginResponse(LoginResponse) wraps it under loginResponse.
     */
    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    /**
     * RemoteGroup has no QName constant or element declaration here.
     */
    public RemoteGroup createRemoteGroup() {
        return new RemoteGroup();
    }

    /**
     * Fresh GetSpecialElementTimestampsForFolder for its overload.
     */
    public GetSpecialElementTimestampsForFolder createGetSpecialElementTimestampsForFolder() {
        return new GetSpecialElementTimestampsForFolder();
    }

    /**
     * New RenameFolderInDatabase for wrapping under renameFolderInDatabase.
     */
    public RenameFolderInDatabase createRenameFolderInDatabase() {
        return new RenameFolderInDatabase();
    }

    /**
     * Empty instance of the value class whose element constant sits just after
     * setFolderGroupResponse; its overload wraps it.
     */
    public GetGeneiousCoreVersion createGetGeneiousCoreVersion() {
        return new GetGeneiousCoreVersion();
    }

    /**
     * DateIndexValue has only this factory here and no root element name.
     */
    public DateIndexValue createDateIndexValue() {
        return new DateIndexValue();
    }

    /**
     * Fresh GetAdditionalXml for its one-argument overload.
     */
    public GetAdditionalXml createGetAdditionalXml() {
        return new GetAdditionalXml();
    }

    /**
     * New GetNewDocIdResponse for its overload.
     */
    public GetNewDocIdResponse createGetNewDocIdResponse() {
        return new GetNewDocIdResponse();
    }

    /**
     * RemoteDocumentElement is bound through this factory alone, with no QName here.
     */
    public RemoteDocumentElement createRemoteDocumentElement() {
        return new RemoteDocumentElement();
    }

    /**
     * FloatIndexValue gets no element declaration in this class.
     */
    public FloatIndexValue createFloatIndexValue() {
        return new FloatIndexValue();
    }

    /**
     * Empty GetUrnsForDocumentsFromFoldersMatchingQuery for its overload.
     */
    public GetUrnsForDocumentsFromFoldersMatchingQuery createGetUrnsForDocumentsFromFoldersMatchingQuery() {
        return new GetUrnsForDocumentsFromFoldersMatchingQuery();
    }

    /**
     * Fresh GetHiddenFolderDetailsForUserResponse, paired with its declared element.
     */
    public GetHiddenFolderDetailsForUserResponse createGetHiddenFolderDetailsForUserResponse() {
        return new GetHiddenFolderDetailsForUserResponse();
    }

    /**
     * RemoteElementTimestamp has no QName constant here, only this factory.
     */
    public RemoteElementTimestamp createRemoteElementTimestamp() {
        return new RemoteElementTimestamp();
    }

    /**
     * UrnsToFolderId is registered only through this no-argument factory.
     */
    public UrnsToFolderId createUrnsToFolderId() {
        return new UrnsToFolderId();
    }

    /**
     * New GetFileDataInputStreamResponse for its overload.
     */
    public GetFileDataInputStreamResponse createGetFileDataInputStreamResponse() {
        return new GetFileDataInputStreamResponse();
    }

    /**
     * Empty GetUserDetailsAndAddToDatabaseIfNecessary for its one-argument overload.
     */
    public GetUserDetailsAndAddToDatabaseIfNecessary createGetUserDetailsAndAddToDatabaseIfNecessary() {
        return new GetUserDetailsAndAddToDatabaseIfNecessary();
    }

    /**
     * RemoteRoleEntry gets no element declaration in this class.
     */
    public RemoteRoleEntry createRemoteRoleEntry() {
        return new RemoteRoleEntry();
    }

    /**
     * Fresh AddHiddenSpecialToDatabase for wrapping under its local name.
     */
    public AddHiddenSpecialToDatabase createAddHiddenSpecialToDatabase() {
        return new AddHiddenSpecialToDatabase();
    }

    /**
     * New GetNamesOfSpecialElements for its overload.
     */
    public GetNamesOfSpecialElements createGetNamesOfSpecialElements() {
        return new GetNamesOfSpecialElements();
    }

    /**
     * Empty GetNewDocId, wrapped under getNewDocId by its overload.
     */
    public GetNewDocId createGetNewDocId() {
        return new GetNewDocId();
    }

    /**
     * Fresh AddGroup; createAddGroup(AddGroup) wraps it under addGroup.
     */
    public AddGroup createAddGroup() {
        return new AddGroup();
    }

    /**
     * RemoteAnnotatedPluginDocument has no QName constant here; this factory is its only entry.
     */
    public RemoteAnnotatedPluginDocument createRemoteAnnotatedPluginDocument() {
        return new RemoteAnnotatedPluginDocument();
    }

    /**
     * DoubleIndexValue has no element declaration in this class.
     */
    public DoubleIndexValue createDoubleIndexValue() {
        return new DoubleIndexValue();
    }

    /**
     * New SaveDocumentReadStatus for its overload.
     */
    public SaveDocumentReadStatus createSaveDocumentReadStatus() {
        return new SaveDocumentReadStatus();
    }

    /**
     * Empty SetFolderGroup for wrapping under setFolderGroup.
     */
    public SetFolderGroup createSetFolderGroup() {
        return new SetFolderGroup();
    }

    /**
     * Fresh CreateDocumentsForUrnsFromDatabaseResponse for its one-argument overload.
     */
    public CreateDocumentsForUrnsFromDatabaseResponse createCreateDocumentsForUrnsFromDatabaseResponse() {
        return new CreateDocumentsForUrnsFromDatabaseResponse();
    }

    /**
     * IndexValue gets only this factory here and no element name, like the other IndexValue-named
     * types in this class.
     */
    public IndexValue createIndexValue() {
        return new IndexValue();
    }

    /**
     * New instance of the Response-suffixed value class whose overload uses the constant declared
     * with the same local name.
     */
    public GetMinimumSupportedVersionOfGeneiousResponse createGetMinimumSupportedVersionOfGeneiousResponse() {
        return new GetMinimumSupportedVersionOfGeneiousResponse();
    }

    /**
     * Empty GetSpecialElementFromDatabase for its overload.
     */
    public GetSpecialElementFromDatabase createGetSpecialElementFromDatabase() {
        return new GetSpecialElementFromDatabase();
    }

    /**
     * Fresh GetCurrentFolderDetails for wrapping under getCurrentFolderDetails.
     */
    public GetCurrentFolderDetails createGetCurrentFolderDetails() {
        return new GetCurrentFolderDetails();
    }

    /**
     * New RemoveGroupsResponse for its overload.
     */
    public RemoveGroupsResponse createRemoveGroupsResponse() {
        return new RemoveGroupsResponse();
    }

    /**
     * Empty GetReadCountResponse, paired with its declared element.
     */
    public GetReadCountResponse createGetReadCountResponse() {
        return new GetReadCountResponse();
    }

    /**
     * Fresh SupportsCreatingRemovingUsersResponse for its one-argument overload.
     */
    public SupportsCreatingRemovingUsersResponse createSupportsCreatingRemovingUsersResponse() {
        return new SupportsCreatingRemovingUsersResponse();
    }

    /**
     * New AddGroupResponse for its overload.
     */
    public AddGroupResponse createAddGroupResponse() {
        return new AddGroupResponse();
    }

    /**
     * FileDataHandler has no QName constant or element declaration here, only this factory.
     */
    public FileDataHandler createFileDataHandler() {
        return new FileDataHandler();
    }

    /**
     * Empty GetFolderViewDocumentUrnResponse for its overload.
     */
    public GetFolderViewDocumentUrnResponse createGetFolderViewDocumentUrnResponse() {
        return new GetFolderViewDocumentUrnResponse();
    }

    /**
     * Fresh GetServerVersionResponse for wrapping under getServerVersionResponse.
     */
    public GetServerVersionResponse createGetServerVersionResponse() {
        return new GetServerVersionResponse();
    }

    /**
     * New GetHiddenFolderNamesFromDatabaseResponse, the last no-argument factory; the one-argument
     * overloads follow.
     */
    public GetHiddenFolderNamesFromDatabaseResponse createGetHiddenFolderNamesFromDatabaseResponse() {
        return new GetHiddenFolderNamesFromDatabaseResponse();
    }    
    
    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplyUserGroupRoleSettingsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettingsResponse")
    public JAXBElement<ApplyUserGroupRoleSettingsResponse> createApplyUserGroupRoleSettingsResponse(ApplyUserGroupRoleSettingsResponse value) {
        // Passing null as scope makes JAXBElement use its GlobalScope marker, so the result is a
        // top-level element; for a value v, getName().getLocalPart() returns
        // applyUserGroupRoleSettingsResponse and getValue() returns v.
        return new JAXBElement<ApplyUserGroupRoleSettingsResponse>(_ApplyUserGroupRoleSettingsResponse_QNAME, ApplyUserGroupRoleSettingsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUser")
    public JAXBElement<CreateUser> createCreateUser(CreateUser value) {
        // Name and declared type are both non-null constants, so the JAXBElement constructor's
        // null checks never fire here; a null value is accepted and then isNil() reports true,
        // marshalled as a nil createUser element.
        return new JAXBElement<CreateUser>(_CreateUser_QNAME, CreateUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveGroups }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroups")
    public JAXBElement<RemoveGroups> createRemoveGroups(RemoveGroups value) {
        // The declared type is RemoveGroups.class whatever the runtime class of the value, so
        // getDeclaredType() on the result always returns RemoveGroups.class.
        return new JAXBElement<RemoveGroups>(_RemoveGroups_QNAME, RemoveGroups.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderIdsOfDocumentUrnsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrnsResponse")
    public JAXBElement<GetFolderIdsOfDocumentUrnsResponse> createGetFolderIdsOfDocumentUrnsResponse(GetFolderIdsOfDocumentUrnsResponse value) {
        // The returned wrapper holds the given value itself; unmarshalling a
        // getFolderIdsOfDocumentUrnsResponse root through this registry produces the same shape, a
        // JAXBElement with this QName and declared type.
        return new JAXBElement<GetFolderIdsOfDocumentUrnsResponse>(_GetFolderIdsOfDocumentUrnsResponse_QNAME, GetFolderIdsOfDocumentUrnsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUrnsForDocumentsFromFoldersMatchingQueryResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQueryResponse")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse> createGetUrnsForDocumentsFromFoldersMatchingQueryResponse(GetUrnsForDocumentsFromFoldersMatchingQueryResponse value) {
        // Tags the value with the getUrnsForDocumentsFromFoldersMatchingQueryResponse QName; a
        // bare value of this class passed to a marshaller without this wrapper would have no root
        // element name from this registry.
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQueryResponse>(_GetUrnsForDocumentsFromFoldersMatchingQueryResponse_QNAME, GetUrnsForDocumentsFromFoldersMatchingQueryResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddGroup }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroup")
    public JAXBElement<AddGroup> createAddGroup(AddGroup value) {
        // For example, wrapping an AddGroup g gives an element whose name is the namespace plus
        // addGroup and whose getValue() is g.
        return new JAXBElement<AddGroup>(_AddGroup_QNAME, AddGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServerVersionResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersionResponse")
    public JAXBElement<GetServerVersionResponse> createGetServerVersionResponse(GetServerVersionResponse value) {
        // Global scope via the null argument; the declared type GetServerVersionResponse.class is
        // what JAXB uses to pick the binding for the content.
        return new JAXBElement<GetServerVersionResponse>(_GetServerVersionResponse_QNAME, GetServerVersionResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMinimumSupportedVersionOfGeneious }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneious")
    public JAXBElement<GetMinimumSupportedVersionOfGeneious> createGetMinimumSupportedVersionOfGeneious(GetMinimumSupportedVersionOfGeneious value) {
        // Same pattern as the other overloads: the constant declared for this local name, the
        // value's class literal, a null scope that becomes global, and the given value.
        return new JAXBElement<GetMinimumSupportedVersionOfGeneious>(_GetMinimumSupportedVersionOfGeneious_QNAME, GetMinimumSupportedVersionOfGeneious.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveDocumentToThisDatabaseFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolder")
    public JAXBElement<MoveDocumentToThisDatabaseFolder> createMoveDocumentToThisDatabaseFolder(MoveDocumentToThisDatabaseFolder value) {
        // A null value yields an empty moveDocumentToThisDatabaseFolder element flagged nil rather
        // than a missing element.
        return new JAXBElement<MoveDocumentToThisDatabaseFolder>(_MoveDocumentToThisDatabaseFolder_QNAME, MoveDocumentToThisDatabaseFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteChildFolderFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabaseResponse")
    public JAXBElement<DeleteChildFolderFromDatabaseResponse> createDeleteChildFolderFromDatabaseResponse(DeleteChildFolderFromDatabaseResponse value) {
        // getName() on the result returns the exact QName constant, so comparisons by equals
        // against it hold for every wrapper this method builds.
        return new JAXBElement<DeleteChildFolderFromDatabaseResponse>(_DeleteChildFolderFromDatabaseResponse_QNAME, DeleteChildFolderFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateDocumentsForUrnsFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabase")
    public JAXBElement<CreateDocumentsForUrnsFromDatabase> createCreateDocumentsForUrnsFromDatabase(CreateDocumentsForUrnsFromDatabase value) {
        // Wraps the value under createDocumentsForUrnsFromDatabase; the declared type fixes which
        // bound class JAXB writes for the content.
        return new JAXBElement<CreateDocumentsForUrnsFromDatabase>(_CreateDocumentsForUrnsFromDatabase_QNAME, CreateDocumentsForUrnsFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveUsers }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsers")
    public JAXBElement<RemoveUsers> createRemoveUsers(RemoveUsers value) {
        // The result is a new JAXBElement on each call, while the QName inside is the single
        // static instance.
        return new JAXBElement<RemoveUsers>(_RemoveUsers_QNAME, RemoveUsers.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXmlResponse")
    public JAXBElement<SaveAdditionalXmlResponse> createSaveAdditionalXmlResponse(SaveAdditionalXmlResponse value) {
        // Produces the saveAdditionalXmlResponse root element; null scope marks it as declared at
        // global level.
        return new JAXBElement<SaveAdditionalXmlResponse>(_SaveAdditionalXmlResponse_QNAME, SaveAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderDetailsForUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUserResponse")
    public JAXBElement<GetHiddenFolderDetailsForUserResponse> createGetHiddenFolderDetailsForUserResponse(GetHiddenFolderDetailsForUserResponse value) {
        // For a value h, the wrapper reports GetHiddenFolderDetailsForUserResponse.class as
        // declared type and h as value.
        return new JAXBElement<GetHiddenFolderDetailsForUserResponse>(_GetHiddenFolderDetailsForUserResponse_QNAME, GetHiddenFolderDetailsForUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXmlResponse")
    public JAXBElement<DeleteAdditionalXmlResponse> createDeleteAdditionalXmlResponse(DeleteAdditionalXmlResponse value) {
        // Wraps under deleteAdditionalXmlResponse; with a null value isNil() on the result is
        // true.
        return new JAXBElement<DeleteAdditionalXmlResponse>(_DeleteAdditionalXmlResponse_QNAME, DeleteAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGroupsUserIsAdminForResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminForResponse")
    public JAXBElement<GetGroupsUserIsAdminForResponse> createGetGroupsUserIsAdminForResponse(GetGroupsUserIsAdminForResponse value) {
        // The QName and class literal passed here must name the same element and type as the
        // @XmlElementDecl above, or JAXB's registry and the written output would disagree.
        return new JAXBElement<GetGroupsUserIsAdminForResponse>(_GetGroupsUserIsAdminForResponse_QNAME, GetGroupsUserIsAdminForResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewDocIdResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocIdResponse")
    public JAXBElement<GetNewDocIdResponse> createGetNewDocIdResponse(GetNewDocIdResponse value) {
        // Gives a global getNewDocIdResponse element carrying the given value.
        return new JAXBElement<GetNewDocIdResponse>(_GetNewDocIdResponse_QNAME, GetNewDocIdResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNamesOfSpecialElements }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElements")
    public JAXBElement<GetNamesOfSpecialElements> createGetNamesOfSpecialElements(GetNamesOfSpecialElements value) {
        // Tags the value as getNamesOfSpecialElements; the Response-suffixed overload further down
        // uses a different constant and class.
        return new JAXBElement<GetNamesOfSpecialElements>(_GetNamesOfSpecialElements_QNAME, GetNamesOfSpecialElements.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPluginElementStreamResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStreamResponse")
    public JAXBElement<GetPluginElementStreamResponse> createGetPluginElementStreamResponse(GetPluginElementStreamResponse value) {
        // Builds the getPluginElementStreamResponse wrapper with global scope.
        return new JAXBElement<GetPluginElementStreamResponse>(_GetPluginElementStreamResponse_QNAME, GetPluginElementStreamResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderViewDocument }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocument")
    public JAXBElement<SetFolderViewDocument> createSetFolderViewDocument(SetFolderViewDocument value) {
        // For a value s, marshalling the result writes an element named setFolderViewDocument in
        // the shared namespace with s as content.
        return new JAXBElement<SetFolderViewDocument>(_SetFolderViewDocument_QNAME, SetFolderViewDocument.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateDocumentsForUrnsFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createDocumentsForUrnsFromDatabaseResponse")
    public JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse> createCreateDocumentsForUrnsFromDatabaseResponse(CreateDocumentsForUrnsFromDatabaseResponse value) {
        // Wraps under createDocumentsForUrnsFromDatabaseResponse; getDeclaredType() returns that
        // class literal.
        return new JAXBElement<CreateDocumentsForUrnsFromDatabaseResponse>(_CreateDocumentsForUrnsFromDatabaseResponse_QNAME, CreateDocumentsForUrnsFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EditUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUser")
    public JAXBElement<EditUser> createEditUser(EditUser value) {
        // Produces the editUser root element; a null value becomes a nil element.
        return new JAXBElement<EditUser>(_EditUser_QNAME, EditUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderInformationFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderInformationFromDatabaseResponse> createGetHiddenFolderInformationFromDatabaseResponse(GetHiddenFolderInformationFromDatabaseResponse value) {
        // Tags the value with getHiddenFolderInformationFromDatabaseResponse and global scope.
        return new JAXBElement<GetHiddenFolderInformationFromDatabaseResponse>(_GetHiddenFolderInformationFromDatabaseResponse_QNAME, GetHiddenFolderInformationFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UpdateSpecialElementInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabase")
    public JAXBElement<UpdateSpecialElementInDatabase> createUpdateSpecialElementInDatabase(UpdateSpecialElementInDatabase value) {
        // Gives an updateSpecialElementInDatabase wrapper whose declared type is
        // UpdateSpecialElementInDatabase.class.
        return new JAXBElement<UpdateSpecialElementInDatabase>(_UpdateSpecialElementInDatabase_QNAME, UpdateSpecialElementInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentTimestampsForFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolderResponse")
    public JAXBElement<GetDocumentTimestampsForFolderResponse> createGetDocumentTimestampsForFolderResponse(GetDocumentTimestampsForFolderResponse value) {
        // Wraps under getDocumentTimestampsForFolderResponse; the wrapper holds the given value
        // itself.
        return new JAXBElement<GetDocumentTimestampsForFolderResponse>(_GetDocumentTimestampsForFolderResponse_QNAME, GetDocumentTimestampsForFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderGroup }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroup")
    public JAXBElement<SetFolderGroup> createSetFolderGroup(SetFolderGroup value) {
        // For a value f, getName().getLocalPart() on the result is setFolderGroup and getValue()
        // is f.
        return new JAXBElement<SetFolderGroup>(_SetFolderGroup_QNAME, SetFolderGroup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RenameFolderInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabaseResponse")
    public JAXBElement<RenameFolderInDatabaseResponse> createRenameFolderInDatabaseResponse(RenameFolderInDatabaseResponse value) {
        // Builds the renameFolderInDatabaseResponse wrapper with null scope, which JAXBElement
        // turns into its global marker.
        return new JAXBElement<RenameFolderInDatabaseResponse>(_RenameFolderInDatabaseResponse_QNAME, RenameFolderInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateChildFolderInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabaseResponse")
    public JAXBElement<CreateChildFolderInDatabaseResponse> createCreateChildFolderInDatabaseResponse(CreateChildFolderInDatabaseResponse value) {
        // Tags the value as createChildFolderInDatabaseResponse.
        return new JAXBElement<CreateChildFolderInDatabaseResponse>(_CreateChildFolderInDatabaseResponse_QNAME, CreateChildFolderInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderDocumentCountResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCountResponse")
    public JAXBElement<GetFolderDocumentCountResponse> createGetFolderDocumentCountResponse(GetFolderDocumentCountResponse value) {
        // Gives a global getFolderDocumentCountResponse element; a null value marshals as nil.
        return new JAXBElement<GetFolderDocumentCountResponse>(_GetFolderDocumentCountResponse_QNAME, GetFolderDocumentCountResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Login }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "login")
    public JAXBElement<Login> createLogin(Login value) {
        // For a Login l, the result names the element login in the shared namespace and returns l
        // from getValue().
        return new JAXBElement<Login>(_Login_QNAME, Login.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveToDatabaseFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolderResponse")
    public JAXBElement<MoveToDatabaseFolderResponse> createMoveToDatabaseFolderResponse(MoveToDatabaseFolderResponse value) {
        // Wraps under moveToDatabaseFolderResponse with declared type
        // MoveToDatabaseFolderResponse.class.
        return new JAXBElement<MoveToDatabaseFolderResponse>(_MoveToDatabaseFolderResponse_QNAME, MoveToDatabaseFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCurrentFolderDetailsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetailsResponse")
    public JAXBElement<GetCurrentFolderDetailsResponse> createGetCurrentFolderDetailsResponse(GetCurrentFolderDetailsResponse value) {
        // Produces the getCurrentFolderDetailsResponse root element around the given value.
        return new JAXBElement<GetCurrentFolderDetailsResponse>(_GetCurrentFolderDetailsResponse_QNAME, GetCurrentFolderDetailsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDocumentFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabase")
    public JAXBElement<RemoveDocumentFromDatabase> createRemoveDocumentFromDatabase(RemoveDocumentFromDatabase value) {
        // Tags the value as removeDocumentFromDatabase with global scope.
        return new JAXBElement<RemoveDocumentFromDatabase>(_RemoveDocumentFromDatabase_QNAME, RemoveDocumentFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderDetailsForUser }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderDetailsForUser")
    public JAXBElement<GetHiddenFolderDetailsForUser> createGetHiddenFolderDetailsForUser(GetHiddenFolderDetailsForUser value) {
        // Wraps under getHiddenFolderDetailsForUser; its Response-suffixed counterpart uses a
        // different constant.
        return new JAXBElement<GetHiddenFolderDetailsForUser>(_GetHiddenFolderDetailsForUser_QNAME, GetHiddenFolderDetailsForUser.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlResponse")
    public JAXBElement<GetAdditionalXmlResponse> createGetAdditionalXmlResponse(GetAdditionalXmlResponse value) {
        // Builds the getAdditionalXmlResponse wrapper; getDeclaredType() returns
        // GetAdditionalXmlResponse.class.
        return new JAXBElement<GetAdditionalXmlResponse>(_GetAdditionalXmlResponse_QNAME, GetAdditionalXmlResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllSpecialElementTimestamps }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestamps")
    public JAXBElement<GetAllSpecialElementTimestamps> createGetAllSpecialElementTimestamps(GetAllSpecialElementTimestamps value) {
        // Gives a global getAllSpecialElementTimestamps element carrying the value.
        return new JAXBElement<GetAllSpecialElementTimestamps>(_GetAllSpecialElementTimestamps_QNAME, GetAllSpecialElementTimestamps.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddHiddenSpecialToDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabase")
    public JAXBElement<AddHiddenSpecialToDatabase> createAddHiddenSpecialToDatabase(AddHiddenSpecialToDatabase value) {
        // Tags the value as addHiddenSpecialToDatabase; a null value yields a nil element.
        return new JAXBElement<AddHiddenSpecialToDatabase>(_AddHiddenSpecialToDatabase_QNAME, AddHiddenSpecialToDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveSpecialElementFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabase")
    public JAXBElement<RemoveSpecialElementFromDatabase> createRemoveSpecialElementFromDatabase(RemoveSpecialElementFromDatabase value) {
        // Wraps under removeSpecialElementFromDatabase with the same-named class as declared type.
        return new JAXBElement<RemoveSpecialElementFromDatabase>(_RemoveSpecialElementFromDatabase_QNAME, RemoveSpecialElementFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderIdsOfDocumentUrns }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderIdsOfDocumentUrns")
    public JAXBElement<GetFolderIdsOfDocumentUrns> createGetFolderIdsOfDocumentUrns(GetFolderIdsOfDocumentUrns value) {
        // For a value u, the result's name is getFolderIdsOfDocumentUrns and its value is u.
        return new JAXBElement<GetFolderIdsOfDocumentUrns>(_GetFolderIdsOfDocumentUrns_QNAME, GetFolderIdsOfDocumentUrns.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewHiddenElementNameResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementNameResponse")
    public JAXBElement<GetNewHiddenElementNameResponse> createGetNewHiddenElementNameResponse(GetNewHiddenElementNameResponse value) {
        // Produces the getNewHiddenElementNameResponse root element.
        return new JAXBElement<GetNewHiddenElementNameResponse>(_GetNewHiddenElementNameResponse_QNAME, GetNewHiddenElementNameResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddHiddenSpecialToDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addHiddenSpecialToDatabaseResponse")
    public JAXBElement<AddHiddenSpecialToDatabaseResponse> createAddHiddenSpecialToDatabaseResponse(AddHiddenSpecialToDatabaseResponse value) {
        // Tags the value as addHiddenSpecialToDatabaseResponse with global scope.
        return new JAXBElement<AddHiddenSpecialToDatabaseResponse>(_AddHiddenSpecialToDatabaseResponse_QNAME, AddHiddenSpecialToDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabase")
    public JAXBElement<GetSpecialElementFromDatabase> createGetSpecialElementFromDatabase(GetSpecialElementFromDatabase value) {
        // Wraps under getSpecialElementFromDatabase; the wrapper holds the given value itself.
        return new JAXBElement<GetSpecialElementFromDatabase>(_GetSpecialElementFromDatabase_QNAME, GetSpecialElementFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReadCountResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCountResponse")
    public JAXBElement<GetReadCountResponse> createGetReadCountResponse(GetReadCountResponse value) {
        // Builds the getReadCountResponse wrapper with declared type GetReadCountResponse.class.
        return new JAXBElement<GetReadCountResponse>(_GetReadCountResponse_QNAME, GetReadCountResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveUsersResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeUsersResponse")
    public JAXBElement<RemoveUsersResponse> createRemoveUsersResponse(RemoveUsersResponse value) {
        // Gives a global removeUsersResponse element; null content makes isNil() true.
        return new JAXBElement<RemoveUsersResponse>(_RemoveUsersResponse_QNAME, RemoveUsersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGroupsUserIsAdminFor }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGroupsUserIsAdminFor")
    public JAXBElement<GetGroupsUserIsAdminFor> createGetGroupsUserIsAdminFor(GetGroupsUserIsAdminFor value) {
        // Tags the value as getGroupsUserIsAdminFor.
        return new JAXBElement<GetGroupsUserIsAdminFor>(_GetGroupsUserIsAdminFor_QNAME, GetGroupsUserIsAdminFor.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentReadStatusResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatusResponse")
    public JAXBElement<SaveDocumentReadStatusResponse> createSaveDocumentReadStatusResponse(SaveDocumentReadStatusResponse value) {
        // Wraps under saveDocumentReadStatusResponse with null scope turned into global scope.
        return new JAXBElement<SaveDocumentReadStatusResponse>(_SaveDocumentReadStatusResponse_QNAME, SaveDocumentReadStatusResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderViewDocumentUrn }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrn")
    public JAXBElement<GetFolderViewDocumentUrn> createGetFolderViewDocumentUrn(GetFolderViewDocumentUrn value) {
        // Produces the getFolderViewDocumentUrn root element around the given value.
        return new JAXBElement<GetFolderViewDocumentUrn>(_GetFolderViewDocumentUrn_QNAME, GetFolderViewDocumentUrn.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentTimestampsForFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentTimestampsForFolder")
    public JAXBElement<GetDocumentTimestampsForFolder> createGetDocumentTimestampsForFolder(GetDocumentTimestampsForFolder value) {
        // For a value t, getName().getLocalPart() on the result is getDocumentTimestampsForFolder
        // and getValue() is t.
        return new JAXBElement<GetDocumentTimestampsForFolder>(_GetDocumentTimestampsForFolder_QNAME, GetDocumentTimestampsForFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserDetailsAndAddToDatabaseIfNecessary }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessary")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary> createGetUserDetailsAndAddToDatabaseIfNecessary(GetUserDetailsAndAddToDatabaseIfNecessary value) {
        // Tags the value as getUserDetailsAndAddToDatabaseIfNecessary with the matching class
        // literal.
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessary>(_GetUserDetailsAndAddToDatabaseIfNecessary_QNAME, GetUserDetailsAndAddToDatabaseIfNecessary.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderInformationFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderInformationFromDatabase")
    public JAXBElement<GetHiddenFolderInformationFromDatabase> createGetHiddenFolderInformationFromDatabase(GetHiddenFolderInformationFromDatabase value) {
        // Wraps under getHiddenFolderInformationFromDatabase; a null value marshals as a nil
        // element.
        return new JAXBElement<GetHiddenFolderInformationFromDatabase>(_GetHiddenFolderInformationFromDatabase_QNAME, GetHiddenFolderInformationFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabaseResponse")
    public JAXBElement<SaveDocumentInDatabaseResponse> createSaveDocumentInDatabaseResponse(SaveDocumentInDatabaseResponse value) {
        // Builds the saveDocumentInDatabaseResponse wrapper with global scope.
        return new JAXBElement<SaveDocumentInDatabaseResponse>(_SaveDocumentInDatabaseResponse_QNAME, SaveDocumentInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SupportsCreatingRemovingUsers }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsers")
    public JAXBElement<SupportsCreatingRemovingUsers> createSupportsCreatingRemovingUsers(SupportsCreatingRemovingUsers value) {
        // Gives a global supportsCreatingRemovingUsers element; getDeclaredType() returns
        // SupportsCreatingRemovingUsers.class.
        return new JAXBElement<SupportsCreatingRemovingUsers>(_SupportsCreatingRemovingUsers_QNAME, SupportsCreatingRemovingUsers.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveFolderTreeInformationResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformationResponse")
    public JAXBElement<RetrieveFolderTreeInformationResponse> createRetrieveFolderTreeInformationResponse(RetrieveFolderTreeInformationResponse value) {
        // Tags the value as retrieveFolderTreeInformationResponse.
        return new JAXBElement<RetrieveFolderTreeInformationResponse>(_RetrieveFolderTreeInformationResponse_QNAME, RetrieveFolderTreeInformationResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGeneiousCoreVersionResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersionResponse")
    public JAXBElement<GetGeneiousCoreVersionResponse> createGetGeneiousCoreVersionResponse(GetGeneiousCoreVersionResponse value) {
        // Wraps the value with the constant declared for this overload's local name, the value's
        // class literal and global scope.
        return new JAXBElement<GetGeneiousCoreVersionResponse>(_GetGeneiousCoreVersionResponse_QNAME, GetGeneiousCoreVersionResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderNamesFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabaseResponse")
    public JAXBElement<GetHiddenFolderNamesFromDatabaseResponse> createGetHiddenFolderNamesFromDatabaseResponse(GetHiddenFolderNamesFromDatabaseResponse value) {
        // Produces the getHiddenFolderNamesFromDatabaseResponse root element.
        return new JAXBElement<GetHiddenFolderNamesFromDatabaseResponse>(_GetHiddenFolderNamesFromDatabaseResponse_QNAME, GetHiddenFolderNamesFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddNewDocumentToDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabase")
    public JAXBElement<AddNewDocumentToDatabase> createAddNewDocumentToDatabase(AddNewDocumentToDatabase value) {
        // For a value d, the result's local name is addNewDocumentToDatabase and its value is d.
        return new JAXBElement<AddNewDocumentToDatabase>(_AddNewDocumentToDatabase_QNAME, AddNewDocumentToDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServerVersion }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getServerVersion")
    public JAXBElement<GetServerVersion> createGetServerVersion(GetServerVersion value) {
        // Tags the value as getServerVersion; the Response-suffixed wrapper above is built from a
        // different class.
        return new JAXBElement<GetServerVersion>(_GetServerVersion_QNAME, GetServerVersion.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileDataInputStream }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStream")
    public JAXBElement<GetFileDataInputStream> createGetFileDataInputStream(GetFileDataInputStream value) {
        // Wraps under getFileDataInputStream with global scope.
        return new JAXBElement<GetFileDataInputStream>(_GetFileDataInputStream_QNAME, GetFileDataInputStream.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserFromDatabaseByIdResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseByIdResponse")
    public JAXBElement<GetUserFromDatabaseByIdResponse> createGetUserFromDatabaseByIdResponse(GetUserFromDatabaseByIdResponse value) {
        // Builds the getUserFromDatabaseByIdResponse wrapper around the given value.
        return new JAXBElement<GetUserFromDatabaseByIdResponse>(_GetUserFromDatabaseByIdResponse_QNAME, GetUserFromDatabaseByIdResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveDocumentFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeDocumentFromDatabaseResponse")
    public JAXBElement<RemoveDocumentFromDatabaseResponse> createRemoveDocumentFromDatabaseResponse(RemoveDocumentFromDatabaseResponse value) {
        // Gives a global removeDocumentFromDatabaseResponse element; null content makes it nil.
        return new JAXBElement<RemoveDocumentFromDatabaseResponse>(_RemoveDocumentFromDatabaseResponse_QNAME, RemoveDocumentFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveSpecialElementFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeSpecialElementFromDatabaseResponse")
    public JAXBElement<RemoveSpecialElementFromDatabaseResponse> createRemoveSpecialElementFromDatabaseResponse(RemoveSpecialElementFromDatabaseResponse value) {
        // Tags the value as removeSpecialElementFromDatabaseResponse with the same-named class
        // literal.
        return new JAXBElement<RemoveSpecialElementFromDatabaseResponse>(_RemoveSpecialElementFromDatabaseResponse_QNAME, RemoveSpecialElementFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetMinimumSupportedVersionOfGeneiousResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getMinimumSupportedVersionOfGeneiousResponse")
    public JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse> createGetMinimumSupportedVersionOfGeneiousResponse(GetMinimumSupportedVersionOfGeneiousResponse value) {
        // Same construction as the other overloads: the Response-suffixed constant for this local
        // name, the value's class literal, null scope and the value.
        return new JAXBElement<GetMinimumSupportedVersionOfGeneiousResponse>(_GetMinimumSupportedVersionOfGeneiousResponse_QNAME, GetMinimumSupportedVersionOfGeneiousResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserFromDatabaseById }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserFromDatabaseById")
    public JAXBElement<GetUserFromDatabaseById> createGetUserFromDatabaseById(GetUserFromDatabaseById value) {
        // Wraps under getUserFromDatabaseById; getDeclaredType() returns
        // GetUserFromDatabaseById.class.
        return new JAXBElement<GetUserFromDatabaseById>(_GetUserFromDatabaseById_QNAME, GetUserFromDatabaseById.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderViewDocumentResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderViewDocumentResponse")
    public JAXBElement<SetFolderViewDocumentResponse> createSetFolderViewDocumentResponse(SetFolderViewDocumentResponse value) {
        // Produces the setFolderViewDocumentResponse root element.
        return new JAXBElement<SetFolderViewDocumentResponse>(_SetFolderViewDocumentResponse_QNAME, SetFolderViewDocumentResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EditUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "editUserResponse")
    public JAXBElement<EditUserResponse> createEditUserResponse(EditUserResponse value) {
        // For an EditUserResponse e, the result names the element editUserResponse and returns e
        // from getValue().
        return new JAXBElement<EditUserResponse>(_EditUserResponse_QNAME, EditUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlKeysResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeysResponse")
    public JAXBElement<GetAdditionalXmlKeysResponse> createGetAdditionalXmlKeysResponse(GetAdditionalXmlKeysResponse value) {
        // Tags the value as getAdditionalXmlKeysResponse with global scope.
        return new JAXBElement<GetAdditionalXmlKeysResponse>(_GetAdditionalXmlKeysResponse_QNAME, GetAdditionalXmlKeysResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementFromDatabaseResponse")
    public JAXBElement<GetSpecialElementFromDatabaseResponse> createGetSpecialElementFromDatabaseResponse(GetSpecialElementFromDatabaseResponse value) {
        // Wraps under getSpecialElementFromDatabaseResponse; the wrapper holds the given value
        // itself.
        return new JAXBElement<GetSpecialElementFromDatabaseResponse>(_GetSpecialElementFromDatabaseResponse_QNAME, GetSpecialElementFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileDataInputStreamResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFileDataInputStreamResponse")
    public JAXBElement<GetFileDataInputStreamResponse> createGetFileDataInputStreamResponse(GetFileDataInputStreamResponse value) {
        // Builds the getFileDataInputStreamResponse wrapper with declared type of the same name.
        return new JAXBElement<GetFileDataInputStreamResponse>(_GetFileDataInputStreamResponse_QNAME, GetFileDataInputStreamResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderDocumentCount }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderDocumentCount")
    public JAXBElement<GetFolderDocumentCount> createGetFolderDocumentCount(GetFolderDocumentCount value) {
        // Gives a global getFolderDocumentCount element; a null value marshals as nil.
        return new JAXBElement<GetFolderDocumentCount>(_GetFolderDocumentCount_QNAME, GetFolderDocumentCount.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteAdditionalXml")
    public JAXBElement<DeleteAdditionalXml> createDeleteAdditionalXml(DeleteAdditionalXml value) {
        // Tags the value as deleteAdditionalXml.
        return new JAXBElement<DeleteAdditionalXml>(_DeleteAdditionalXml_QNAME, DeleteAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewDocId }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewDocId")
    public JAXBElement<GetNewDocId> createGetNewDocId(GetNewDocId value) {
        // Wraps under getNewDocId with null scope turned into global scope.
        return new JAXBElement<GetNewDocId>(_GetNewDocId_QNAME, GetNewDocId.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteChildFolderFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "deleteChildFolderFromDatabase")
    public JAXBElement<DeleteChildFolderFromDatabase> createDeleteChildFolderFromDatabase(DeleteChildFolderFromDatabase value) {
        // Produces the deleteChildFolderFromDatabase root element around the given value.
        return new JAXBElement<DeleteChildFolderFromDatabase>(_DeleteChildFolderFromDatabase_QNAME, DeleteChildFolderFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveDocumentToThisDatabaseFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveDocumentToThisDatabaseFolderResponse")
    public JAXBElement<MoveDocumentToThisDatabaseFolderResponse> createMoveDocumentToThisDatabaseFolderResponse(MoveDocumentToThisDatabaseFolderResponse value) {
        // Tags the value as moveDocumentToThisDatabaseFolderResponse.
        return new JAXBElement<MoveDocumentToThisDatabaseFolderResponse>(_MoveDocumentToThisDatabaseFolderResponse_QNAME, MoveDocumentToThisDatabaseFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetFolderGroupResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "setFolderGroupResponse")
    public JAXBElement<SetFolderGroupResponse> createSetFolderGroupResponse(SetFolderGroupResponse value) {
        // For a value r, getName().getLocalPart() on the result is setFolderGroupResponse and
        // getValue() is r.
        return new JAXBElement<SetFolderGroupResponse>(_SetFolderGroupResponse_QNAME, SetFolderGroupResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetGeneiousCoreVersion }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getGeneiousCoreVersion")
    public JAXBElement<GetGeneiousCoreVersion> createGetGeneiousCoreVersion(GetGeneiousCoreVersion value) {
        // Wraps the value under the constant of the same local name, with the class literal as
        // declared type and global scope.
        return new JAXBElement<GetGeneiousCoreVersion>(_GetGeneiousCoreVersion_QNAME, GetGeneiousCoreVersion.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentElementsForUrnsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrnsResponse")
    public JAXBElement<GetDocumentElementsForUrnsResponse> createGetDocumentElementsForUrnsResponse(GetDocumentElementsForUrnsResponse value) {
        // Builds the getDocumentElementsForUrnsResponse wrapper.
        return new JAXBElement<GetDocumentElementsForUrnsResponse>(_GetDocumentElementsForUrnsResponse_QNAME, GetDocumentElementsForUrnsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFolderViewDocumentUrnResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getFolderViewDocumentUrnResponse")
    public JAXBElement<GetFolderViewDocumentUrnResponse> createGetFolderViewDocumentUrnResponse(GetFolderViewDocumentUrnResponse value) {
        // Gives a global getFolderViewDocumentUrnResponse element; null content makes isNil()
        // true.
        return new JAXBElement<GetFolderViewDocumentUrnResponse>(_GetFolderViewDocumentUrnResponse_QNAME, GetFolderViewDocumentUrnResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetHiddenFolderNamesFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getHiddenFolderNamesFromDatabase")
    public JAXBElement<GetHiddenFolderNamesFromDatabase> createGetHiddenFolderNamesFromDatabase(GetHiddenFolderNamesFromDatabase value) {
        // Tags the value as getHiddenFolderNamesFromDatabase with the matching class literal.
        return new JAXBElement<GetHiddenFolderNamesFromDatabase>(_GetHiddenFolderNamesFromDatabase_QNAME, GetHiddenFolderNamesFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveAdditionalXml")
    public JAXBElement<SaveAdditionalXml> createSaveAdditionalXml(SaveAdditionalXml value) {
        // Wraps under saveAdditionalXml; the Response-suffixed overload earlier uses its own
        // constant.
        return new JAXBElement<SaveAdditionalXml>(_SaveAdditionalXml_QNAME, SaveAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementTimestampsForFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolder")
    public JAXBElement<GetSpecialElementTimestampsForFolder> createGetSpecialElementTimestampsForFolder(GetSpecialElementTimestampsForFolder value) {
        // Produces the getSpecialElementTimestampsForFolder root element.
        return new JAXBElement<GetSpecialElementTimestampsForFolder>(_GetSpecialElementTimestampsForFolder_QNAME, GetSpecialElementTimestampsForFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAllSpecialElementTimestampsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAllSpecialElementTimestampsResponse")
    public JAXBElement<GetAllSpecialElementTimestampsResponse> createGetAllSpecialElementTimestampsResponse(GetAllSpecialElementTimestampsResponse value) {
        // Tags the value as getAllSpecialElementTimestampsResponse with global scope.
        return new JAXBElement<GetAllSpecialElementTimestampsResponse>(_GetAllSpecialElementTimestampsResponse_QNAME, GetAllSpecialElementTimestampsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetDocumentElementsForUrns }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getDocumentElementsForUrns")
    public JAXBElement<GetDocumentElementsForUrns> createGetDocumentElementsForUrns(GetDocumentElementsForUrns value) {
        // Wraps under getDocumentElementsForUrns; getDeclaredType() returns
        // GetDocumentElementsForUrns.class.
        return new JAXBElement<GetDocumentElementsForUrns>(_GetDocumentElementsForUrns_QNAME, GetDocumentElementsForUrns.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSearchFieldsFromDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabaseResponse")
    public JAXBElement<GetSearchFieldsFromDatabaseResponse> createGetSearchFieldsFromDatabaseResponse(GetSearchFieldsFromDatabaseResponse value) {
        // Builds the getSearchFieldsFromDatabaseResponse wrapper around the given value.
        return new JAXBElement<GetSearchFieldsFromDatabaseResponse>(_GetSearchFieldsFromDatabaseResponse_QNAME, GetSearchFieldsFromDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LoginResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "loginResponse")
    public JAXBElement<LoginResponse> createLoginResponse(LoginResponse value) {
        // For a LoginResponse r, the result's local name is loginResponse and its value is r;
        // login and loginResponse stay two distinct elements.
        return new JAXBElement<LoginResponse>(_LoginResponse_QNAME, LoginResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserRolesForGroupsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroupsResponse")
    public JAXBElement<GetUserRolesForGroupsResponse> createGetUserRolesForGroupsResponse(GetUserRolesForGroupsResponse value) {
        // Gives a global getUserRolesForGroupsResponse element.
        return new JAXBElement<GetUserRolesForGroupsResponse>(_GetUserRolesForGroupsResponse_QNAME, GetUserRolesForGroupsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserDetailsAndAddToDatabaseIfNecessaryResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserDetailsAndAddToDatabaseIfNecessaryResponse")
    public JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse> createGetUserDetailsAndAddToDatabaseIfNecessaryResponse(GetUserDetailsAndAddToDatabaseIfNecessaryResponse value) {
        // Tags the value as getUserDetailsAndAddToDatabaseIfNecessaryResponse; a null value
        // marshals as nil.
        return new JAXBElement<GetUserDetailsAndAddToDatabaseIfNecessaryResponse>(_GetUserDetailsAndAddToDatabaseIfNecessaryResponse_QNAME, GetUserDetailsAndAddToDatabaseIfNecessaryResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNewHiddenElementName }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNewHiddenElementName")
    public JAXBElement<GetNewHiddenElementName> createGetNewHiddenElementName(GetNewHiddenElementName value) {
        // Wraps under getNewHiddenElementName with global scope.
        return new JAXBElement<GetNewHiddenElementName>(_GetNewHiddenElementName_QNAME, GetNewHiddenElementName.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MoveToDatabaseFolder }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "moveToDatabaseFolder")
    public JAXBElement<MoveToDatabaseFolder> createMoveToDatabaseFolder(MoveToDatabaseFolder value) {
        // Produces the moveToDatabaseFolder root element around the given value.
        return new JAXBElement<MoveToDatabaseFolder>(_MoveToDatabaseFolder_QNAME, MoveToDatabaseFolder.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RenameFolderInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "renameFolderInDatabase")
    public JAXBElement<RenameFolderInDatabase> createRenameFolderInDatabase(RenameFolderInDatabase value) {
        // Tags the value as renameFolderInDatabase with the same-named class literal.
        return new JAXBElement<RenameFolderInDatabase>(_RenameFolderInDatabase_QNAME, RenameFolderInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSpecialElementTimestampsForFolderResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSpecialElementTimestampsForFolderResponse")
    public JAXBElement<GetSpecialElementTimestampsForFolderResponse> createGetSpecialElementTimestampsForFolderResponse(GetSpecialElementTimestampsForFolderResponse value) {
        // Wraps under getSpecialElementTimestampsForFolderResponse; the wrapper holds the given
        // value itself.
        return new JAXBElement<GetSpecialElementTimestampsForFolderResponse>(_GetSpecialElementTimestampsForFolderResponse_QNAME, GetSpecialElementTimestampsForFolderResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LogoutResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logoutResponse")
    public JAXBElement<LogoutResponse> createLogoutResponse(LogoutResponse value) {
        // Builds the logoutResponse wrapper; getDeclaredType() returns LogoutResponse.class.
        return new JAXBElement<LogoutResponse>(_LogoutResponse_QNAME, LogoutResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateChildFolderInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createChildFolderInDatabase")
    public JAXBElement<CreateChildFolderInDatabase> createCreateChildFolderInDatabase(CreateChildFolderInDatabase value) {
        // Gives a global createChildFolderInDatabase element.
        return new JAXBElement<CreateChildFolderInDatabase>(_CreateChildFolderInDatabase_QNAME, CreateChildFolderInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SupportsCreatingRemovingUsersResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "supportsCreatingRemovingUsersResponse")
    public JAXBElement<SupportsCreatingRemovingUsersResponse> createSupportsCreatingRemovingUsersResponse(SupportsCreatingRemovingUsersResponse value) {
        // Tags the value as supportsCreatingRemovingUsersResponse; null content makes it nil.
        return new JAXBElement<SupportsCreatingRemovingUsersResponse>(_SupportsCreatingRemovingUsersResponse_QNAME, SupportsCreatingRemovingUsersResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentInDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentInDatabase")
    public JAXBElement<SaveDocumentInDatabase> createSaveDocumentInDatabase(SaveDocumentInDatabase value) {
        // Wraps under saveDocumentInDatabase with null scope turned into global scope.
        return new JAXBElement<SaveDocumentInDatabase>(_SaveDocumentInDatabase_QNAME, SaveDocumentInDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCurrentFolderDetails }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getCurrentFolderDetails")
    public JAXBElement<GetCurrentFolderDetails> createGetCurrentFolderDetails(GetCurrentFolderDetails value) {
        // Produces the getCurrentFolderDetails root element.
        return new JAXBElement<GetCurrentFolderDetails>(_GetCurrentFolderDetails_QNAME, GetCurrentFolderDetails.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoveGroupsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "removeGroupsResponse")
    public JAXBElement<RemoveGroupsResponse> createRemoveGroupsResponse(RemoveGroupsResponse value) {
        // For a value g, getName().getLocalPart() on the result is removeGroupsResponse and
        // getValue() is g.
        return new JAXBElement<RemoveGroupsResponse>(_RemoveGroupsResponse_QNAME, RemoveGroupsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocumentReadStatus }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "saveDocumentReadStatus")
    public JAXBElement<SaveDocumentReadStatus> createSaveDocumentReadStatus(SaveDocumentReadStatus value) {
        // Tags the value as saveDocumentReadStatus.
        return new JAXBElement<SaveDocumentReadStatus>(_SaveDocumentReadStatus_QNAME, SaveDocumentReadStatus.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoteDatabaseException }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "RemoteDatabaseException")
    public JAXBElement<RemoteDatabaseException> createRemoteDatabaseException(RemoteDatabaseException value) {
        // Wraps the value under the capitalised local name RemoteDatabaseException; it is
        // marshalled with that exact spelling, unlike the lowercase names of the other elements
        // here.
        return new JAXBElement<RemoteDatabaseException>(_RemoteDatabaseException_QNAME, RemoteDatabaseException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUrnsForDocumentsFromFoldersMatchingQuery }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUrnsForDocumentsFromFoldersMatchingQuery")
    public JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery> createGetUrnsForDocumentsFromFoldersMatchingQuery(GetUrnsForDocumentsFromFoldersMatchingQuery value) {
        // Builds the getUrnsForDocumentsFromFoldersMatchingQuery wrapper with global scope.
        return new JAXBElement<GetUrnsForDocumentsFromFoldersMatchingQuery>(_GetUrnsForDocumentsFromFoldersMatchingQuery_QNAME, GetUrnsForDocumentsFromFoldersMatchingQuery.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddNewDocumentToDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addNewDocumentToDatabaseResponse")
    public JAXBElement<AddNewDocumentToDatabaseResponse> createAddNewDocumentToDatabaseResponse(AddNewDocumentToDatabaseResponse value) {
        // Gives a global addNewDocumentToDatabaseResponse element around the given value.
        return new JAXBElement<AddNewDocumentToDatabaseResponse>(_AddNewDocumentToDatabaseResponse_QNAME, AddNewDocumentToDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSearchFieldsFromDatabase }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getSearchFieldsFromDatabase")
    public JAXBElement<GetSearchFieldsFromDatabase> createGetSearchFieldsFromDatabase(GetSearchFieldsFromDatabase value) {
        // Tags the value as getSearchFieldsFromDatabase with the matching class literal.
        return new JAXBElement<GetSearchFieldsFromDatabase>(_GetSearchFieldsFromDatabase_QNAME, GetSearchFieldsFromDatabase.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CreateUserResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "createUserResponse")
    public JAXBElement<CreateUserResponse> createCreateUserResponse(CreateUserResponse value) {
        // Wraps under createUserResponse; getDeclaredType() returns CreateUserResponse.class.
        return new JAXBElement<CreateUserResponse>(_CreateUserResponse_QNAME, CreateUserResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RetrieveFolderTreeInformation }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "retrieveFolderTreeInformation")
    public JAXBElement<RetrieveFolderTreeInformation> createRetrieveFolderTreeInformation(RetrieveFolderTreeInformation value) {
        // Produces the retrieveFolderTreeInformation root element; a null value marshals as nil.
        return new JAXBElement<RetrieveFolderTreeInformation>(_RetrieveFolderTreeInformation_QNAME, RetrieveFolderTreeInformation.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetReadCount }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getReadCount")
    public JAXBElement<GetReadCount> createGetReadCount(GetReadCount value) {
        // Tags the value as getReadCount with global scope.
        return new JAXBElement<GetReadCount>(_GetReadCount_QNAME, GetReadCount.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXmlKeys }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXmlKeys")
    public JAXBElement<GetAdditionalXmlKeys> createGetAdditionalXmlKeys(GetAdditionalXmlKeys value) {
        // Wraps under getAdditionalXmlKeys; the wrapper holds the given value itself.
        return new JAXBElement<GetAdditionalXmlKeys>(_GetAdditionalXmlKeys_QNAME, GetAdditionalXmlKeys.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetPluginElementStream }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getPluginElementStream")
    public JAXBElement<GetPluginElementStream> createGetPluginElementStream(GetPluginElementStream value) {
        // Builds the getPluginElementStream wrapper around the given value.
        return new JAXBElement<GetPluginElementStream>(_GetPluginElementStream_QNAME, GetPluginElementStream.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UpdateSpecialElementInDatabaseResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "updateSpecialElementInDatabaseResponse")
    public JAXBElement<UpdateSpecialElementInDatabaseResponse> createUpdateSpecialElementInDatabaseResponse(UpdateSpecialElementInDatabaseResponse value) {
        // Gives a global updateSpecialElementInDatabaseResponse element.
        return new JAXBElement<UpdateSpecialElementInDatabaseResponse>(_UpdateSpecialElementInDatabaseResponse_QNAME, UpdateSpecialElementInDatabaseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddGroupResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "addGroupResponse")
    public JAXBElement<AddGroupResponse> createAddGroupResponse(AddGroupResponse value) {
        // For an AddGroupResponse a, the result's local name is addGroupResponse and its value is
        // a.
        return new JAXBElement<AddGroupResponse>(_AddGroupResponse_QNAME, AddGroupResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAdditionalXml }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getAdditionalXml")
    public JAXBElement<GetAdditionalXml> createGetAdditionalXml(GetAdditionalXml value) {
        // Tags the value as getAdditionalXml with the same-named class literal.
        return new JAXBElement<GetAdditionalXml>(_GetAdditionalXml_QNAME, GetAdditionalXml.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Logout }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "logout")
    public JAXBElement<Logout> createLogout(Logout value) {
        // Wraps under logout with null scope turned into global scope; a null value yields a nil
        // logout element.
        return new JAXBElement<Logout>(_Logout_QNAME, Logout.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ApplyUserGroupRoleSettings }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "applyUserGroupRoleSettings")
    public JAXBElement<ApplyUserGroupRoleSettings> createApplyUserGroupRoleSettings(ApplyUserGroupRoleSettings value) {
        // Produces the applyUserGroupRoleSettings root element; its Response-suffixed partner uses
        // the first constant in the class.
        return new JAXBElement<ApplyUserGroupRoleSettings>(_ApplyUserGroupRoleSettings_QNAME, ApplyUserGroupRoleSettings.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetNamesOfSpecialElementsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getNamesOfSpecialElementsResponse")
    public JAXBElement<GetNamesOfSpecialElementsResponse> createGetNamesOfSpecialElementsResponse(GetNamesOfSpecialElementsResponse value) {
        // Tags the value as getNamesOfSpecialElementsResponse with global scope.
        return new JAXBElement<GetNamesOfSpecialElementsResponse>(_GetNamesOfSpecialElementsResponse_QNAME, GetNamesOfSpecialElementsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetUserRolesForGroups }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", name = "getUserRolesForGroups")
    public JAXBElement<GetUserRolesForGroups> createGetUserRolesForGroups(GetUserRolesForGroups value) {
        // Wraps under getUserRolesForGroups, the last element declaration; like every overload
        // here, it returns a new wrapper that shares the static QName.
        return new JAXBElement<GetUserRolesForGroups>(_GetUserRolesForGroups_QNAME, GetUserRolesForGroups.class, null, value);
    }

}

/*
 * Declares the SOAP contract that a client proxy or server endpoint of the remote document
 * database implements, through JAX-WS and JAXB. Each operation maps to a request wrapper and a
 * response wrapper class in this package, and its arguments travel as elements named arg0, arg1
 * and so on in the empty namespace. The operations cover login and logout, version queries, users,
 * groups and roles, folders, documents, special elements, additional XML, counts and timestamps.
 * Binary content such as special elements and file data passes as DataHandler. All operations
 * except login, logout and the three version getters declare RemoteDatabaseException_Exception.
 * The login and logout signatures carry no session argument.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "GeneiousDatabaseWebService", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/")
@XmlSeeAlso({ObjectFactory.class})
public interface GeneiousDatabaseWebService {


    /**

     * @param arg3
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateUser")
    @ResponseWrapper(localName = "createUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateUserResponse")
    public int createUser(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            int arg2,
            @WebParam(name = "arg3", targetNamespace = "")
            List<RemoteRoleEntry> arg3)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "addGroup", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddGroup")
    @ResponseWrapper(localName = "addGroupResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddGroupResponse")
    public void addGroup(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "removeGroups", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveGroups")
    @ResponseWrapper(localName = "removeGroupsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveGroupsResponse")
    public void removeGroups(
            @WebParam(name = "arg0", targetNamespace = "")
            List<Integer> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUserDetails
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserDetailsAndAddToDatabaseIfNecessary", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserDetailsAndAddToDatabaseIfNecessary")
    @ResponseWrapper(localName = "getUserDetailsAndAddToDatabaseIfNecessaryResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserDetailsAndAddToDatabaseIfNecessaryResponse")
    public RemoteUserDetails getUserDetailsAndAddToDatabaseIfNecessary(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "login", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.Login")
    @ResponseWrapper(localName = "loginResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.LoginResponse")
    public String login(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1);

    /**

     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getMinimumSupportedVersionOfGeneious", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMinimumSupportedVersionOfGeneious")
    @ResponseWrapper(localName = "getMinimumSupportedVersionOfGeneiousResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetMinimumSupportedVersionOfGeneiousResponse")
    public String getMinimumSupportedVersionOfGeneious();

    /**

     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getGeneiousCoreVersion", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGeneiousCoreVersion")
    @ResponseWrapper(localName = "getGeneiousCoreVersionResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGeneiousCoreVersionResponse")
    public String getGeneiousCoreVersion();

    /**

     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getServerVersion", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetServerVersion")
    @ResponseWrapper(localName = "getServerVersionResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetServerVersionResponse")
    public String getServerVersion();

    // This is the only operation with no Javadoc, no parameters, no result and no declared checked
    // exception. Because it is not marked @Oneway, JAX-WS still treats it as request-response, so
    // the caller waits for the empty logoutResponse wrapper before returning. Adding a return
    // value would need a @WebResult and a matching field in the LogoutResponse class.
    @WebMethod
    @RequestWrapper(localName = "logout", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.Logout")
    @ResponseWrapper(localName = "logoutResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.LogoutResponse")
    public void logout();

    /**

     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "saveDocumentReadStatus", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentReadStatus")
    @ResponseWrapper(localName = "saveDocumentReadStatusResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentReadStatusResponse")
    public void saveDocumentReadStatus(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            boolean arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg4
     * @param arg3
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createChildFolderInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateChildFolderInDatabase")
    @ResponseWrapper(localName = "createChildFolderInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateChildFolderInDatabaseResponse")
    public RemoteFolderInformation createChildFolderInDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            int arg2,
            @WebParam(name = "arg3", targetNamespace = "")
            boolean arg3,
            @WebParam(name = "arg4", targetNamespace = "")
            boolean arg4)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "moveToDatabaseFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveToDatabaseFolder")
    @ResponseWrapper(localName = "moveToDatabaseFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveToDatabaseFolderResponse")
    public void moveToDatabaseFolder(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            int arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            int arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentRemovalResult
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "deleteChildFolderFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteChildFolderFromDatabase")
    @ResponseWrapper(localName = "deleteChildFolderFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteChildFolderFromDatabaseResponse")
    public RemoteDocumentRemovalResult deleteChildFolderFromDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            int arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            List<UrnsToFolderId> arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderNamesFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderNamesFromDatabase")
    @ResponseWrapper(localName = "getHiddenFolderNamesFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderNamesFromDatabaseResponse")
    public List<String> getHiddenFolderNamesFromDatabase()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderDetailsForUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderDetailsForUser")
    @ResponseWrapper(localName = "getHiddenFolderDetailsForUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderDetailsForUserResponse")
    public List<RemoteFolderInformation> getHiddenFolderDetailsForUser()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderInformation
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHiddenFolderInformationFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderInformationFromDatabase")
    @ResponseWrapper(localName = "getHiddenFolderInformationFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetHiddenFolderInformationFromDatabaseResponse")
    public RemoteFolderInformation getHiddenFolderInformationFromDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            boolean arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "renameFolderInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RenameFolderInDatabase")
    @ResponseWrapper(localName = "renameFolderInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RenameFolderInDatabaseResponse")
    public void renameFolderInDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns long
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "moveDocumentToThisDatabaseFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveDocumentToThisDatabaseFolder")
    @ResponseWrapper(localName = "moveDocumentToThisDatabaseFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.MoveDocumentToThisDatabaseFolderResponse")
    public long moveDocumentToThisDatabaseFolder(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            int arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            String arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentRemovalResult
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "removeDocumentFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveDocumentFromDatabase")
    @ResponseWrapper(localName = "removeDocumentFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveDocumentFromDatabaseResponse")
    public RemoteDocumentRemovalResult removeDocumentFromDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentElement>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createDocumentsForUrnsFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateDocumentsForUrnsFromDatabase")
    @ResponseWrapper(localName = "createDocumentsForUrnsFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.CreateDocumentsForUrnsFromDatabaseResponse")
    public List<RemoteDocumentElement> createDocumentsForUrnsFromDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            List<String> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentElement>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDocumentElementsForUrns", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentElementsForUrns")
    @ResponseWrapper(localName = "getDocumentElementsForUrnsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentElementsForUrnsResponse")
    public List<RemoteDocumentElement> getDocumentElementsForUrns(
            @WebParam(name = "arg0", targetNamespace = "")
            List<String> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns long
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveDocumentInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabase")
    @ResponseWrapper(localName = "saveDocumentInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveDocumentInDatabaseResponse")
    public long saveDocumentInDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            RemoteAnnotatedPluginDocument arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            boolean arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "saveAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveAdditionalXml")
    @ResponseWrapper(localName = "saveAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SaveAdditionalXmlResponse")
    public void saveAdditionalXml(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            DataHandler arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteXmlStreamHandler
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXml")
    @ResponseWrapper(localName = "getAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlResponse")
    public RemoteXmlStreamHandler getAdditionalXml(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAdditionalXmlKeys", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlKeys")
    @ResponseWrapper(localName = "getAdditionalXmlKeysResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAdditionalXmlKeysResponse")
    public List<String> getAdditionalXmlKeys()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "deleteAdditionalXml", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteAdditionalXml")
    @ResponseWrapper(localName = "deleteAdditionalXmlResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.DeleteAdditionalXmlResponse")
    public void deleteAdditionalXml(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.lang.String
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNewHiddenElementName", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewHiddenElementName")
    @ResponseWrapper(localName = "getNewHiddenElementNameResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewHiddenElementNameResponse")
    public String getNewHiddenElementName()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns long
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "updateSpecialElementInDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.UpdateSpecialElementInDatabase")
    @ResponseWrapper(localName = "updateSpecialElementInDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.UpdateSpecialElementInDatabaseResponse")
    public long updateSpecialElementInDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            DataHandler arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            String arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns long
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addHiddenSpecialToDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddHiddenSpecialToDatabase")
    @ResponseWrapper(localName = "addHiddenSpecialToDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddHiddenSpecialToDatabaseResponse")
    public long addHiddenSpecialToDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            DataHandler arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNamesOfSpecialElements", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNamesOfSpecialElements")
    @ResponseWrapper(localName = "getNamesOfSpecialElementsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNamesOfSpecialElementsResponse")
    public List<String> getNamesOfSpecialElements(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @return
     *     returns javax.activation.DataHandler
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSpecialElementFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementFromDatabase")
    @ResponseWrapper(localName = "getSpecialElementFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementFromDatabaseResponse")
    public DataHandler getSpecialElementFromDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @return
     *     returns boolean
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "removeSpecialElementFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveSpecialElementFromDatabase")
    @ResponseWrapper(localName = "removeSpecialElementFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveSpecialElementFromDatabaseResponse")
    public boolean removeSpecialElementFromDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.lang.String
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFolderViewDocumentUrn", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderViewDocumentUrn")
    @ResponseWrapper(localName = "getFolderViewDocumentUrnResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderViewDocumentUrnResponse")
    public String getFolderViewDocumentUrn(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "setFolderViewDocument", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderViewDocument")
    @ResponseWrapper(localName = "setFolderViewDocumentResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderViewDocumentResponse")
    public void setFolderViewDocument(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            String arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns int
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getNewDocId", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewDocId")
    @ResponseWrapper(localName = "getNewDocIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetNewDocIdResponse")
    public int getNewDocId()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns long
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addNewDocumentToDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddNewDocumentToDatabase")
    @ResponseWrapper(localName = "addNewDocumentToDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.AddNewDocumentToDatabaseResponse")
    public long addNewDocumentToDatabase(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            int arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            RemoteAnnotatedPluginDocument arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.UrnsToFolderId>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFolderIdsOfDocumentUrns", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderIdsOfDocumentUrns")
    @ResponseWrapper(localName = "getFolderIdsOfDocumentUrnsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderIdsOfDocumentUrnsResponse")
    public List<UrnsToFolderId> getFolderIdsOfDocumentUrns(
            @WebParam(name = "arg0", targetNamespace = "")
            List<String> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUrnsForDocumentsFromFoldersMatchingQuery", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUrnsForDocumentsFromFoldersMatchingQuery")
    @ResponseWrapper(localName = "getUrnsForDocumentsFromFoldersMatchingQueryResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUrnsForDocumentsFromFoldersMatchingQueryResponse")
    public List<String> getUrnsForDocumentsFromFoldersMatchingQuery(
            @WebParam(name = "arg0", targetNamespace = "")
            List<Integer> arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            List<String> arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            String arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteSearchField>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSearchFieldsFromDatabase", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSearchFieldsFromDatabase")
    @ResponseWrapper(localName = "getSearchFieldsFromDatabaseResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSearchFieldsFromDatabaseResponse")
    public List<RemoteSearchField> getSearchFieldsFromDatabase()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteCountForFolder>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getReadCount", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetReadCount")
    @ResponseWrapper(localName = "getReadCountResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetReadCountResponse")
    public List<RemoteCountForFolder> getReadCount(
            @WebParam(name = "arg0", targetNamespace = "")
            List<Integer> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteCountForFolder>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFolderDocumentCount", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderDocumentCount")
    @ResponseWrapper(localName = "getFolderDocumentCountResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFolderDocumentCountResponse")
    public List<RemoteCountForFolder> getFolderDocumentCount(
            @WebParam(name = "arg0", targetNamespace = "")
            List<Integer> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderRow>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getCurrentFolderDetails", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetCurrentFolderDetails")
    @ResponseWrapper(localName = "getCurrentFolderDetailsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetCurrentFolderDetailsResponse")
    public List<RemoteFolderRow> getCurrentFolderDetails()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDocumentTimestamp>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDocumentTimestampsForFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentTimestampsForFolder")
    @ResponseWrapper(localName = "getDocumentTimestampsForFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetDocumentTimestampsForFolderResponse")
    public List<RemoteDocumentTimestamp> getDocumentTimestampsForFolder(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteElementTimestamp>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSpecialElementTimestampsForFolder", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementTimestampsForFolder")
    @ResponseWrapper(localName = "getSpecialElementTimestampsForFolderResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetSpecialElementTimestampsForFolderResponse")
    public List<RemoteElementTimestamp> getSpecialElementTimestampsForFolder(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteElementTimestamp>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllSpecialElementTimestamps", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllSpecialElementTimestamps")
    @ResponseWrapper(localName = "getAllSpecialElementTimestampsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetAllSpecialElementTimestampsResponse")
    public List<RemoteElementTimestamp> getAllSpecialElementTimestamps()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteFolderTree
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "retrieveFolderTreeInformation", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RetrieveFolderTreeInformation")
    @ResponseWrapper(localName = "retrieveFolderTreeInformationResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RetrieveFolderTreeInformationResponse")
    public RemoteFolderTree retrieveFolderTreeInformation(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteXmlStreamHandler
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPluginElementStream", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStream")
    @ResponseWrapper(localName = "getPluginElementStreamResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetPluginElementStreamResponse")
    public RemoteXmlStreamHandler getPluginElementStream(
            @WebParam(name = "arg0", targetNamespace = "")
            String arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns javax.activation.DataHandler
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFileDataInputStream", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFileDataInputStream")
    @ResponseWrapper(localName = "getFileDataInputStreamResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetFileDataInputStreamResponse")
    public DataHandler getFileDataInputStream(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroup>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getGroupsUserIsAdminFor", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserIsAdminFor")
    @ResponseWrapper(localName = "getGroupsUserIsAdminForResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetGroupsUserIsAdminForResponse")
    public List<RemoteGroup> getGroupsUserIsAdminFor()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteIdTimestamp>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "setFolderGroup", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderGroup")
    @ResponseWrapper(localName = "setFolderGroupResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SetFolderGroupResponse")
    public List<RemoteIdTimestamp> setFolderGroup(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            int arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            boolean arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns java.util.List<com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteGroupRoleEntry>
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserRolesForGroups", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserRolesForGroups")
    @ResponseWrapper(localName = "getUserRolesForGroupsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserRolesForGroupsResponse")
    public List<RemoteGroupRoleEntry> getUserRolesForGroups(
            @WebParam(name = "arg0", targetNamespace = "")
            List<Integer> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "applyUserGroupRoleSettings", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.ApplyUserGroupRoleSettings")
    @ResponseWrapper(localName = "applyUserGroupRoleSettingsResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.ApplyUserGroupRoleSettingsResponse")
    public void applyUserGroupRoleSettings(
            @WebParam(name = "arg0", targetNamespace = "")
            RemoteGroup arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            List<RemoteRoleEntry> arg1)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg2
     * @param arg1
     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "editUser", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.EditUser")
    @ResponseWrapper(localName = "editUserResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.EditUserResponse")
    public void editUser(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            int arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            List<RemoteRoleEntry> arg2)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @return
     *     returns boolean
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "supportsCreatingRemovingUsers", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SupportsCreatingRemovingUsers")
    @ResponseWrapper(localName = "supportsCreatingRemovingUsersResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.SupportsCreatingRemovingUsersResponse")
    public boolean supportsCreatingRemovingUsers()
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "removeUsers", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveUsers")
    @ResponseWrapper(localName = "removeUsersResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoveUsersResponse")
    public void removeUsers(
            @WebParam(name = "arg0", targetNamespace = "")
            List<Integer> arg0)
            throws RemoteDatabaseException_Exception
    ;

    /**

     * @param arg0
     * @return
     *     returns com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteUser
     * @throws RemoteDatabaseException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUserFromDatabaseById", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserFromDatabaseById")
    @ResponseWrapper(localName = "getUserFromDatabaseByIdResponse", targetNamespace = "http://service.webservice.serverDatabase.plugins.nordedex.com/", className = "com.nordedex.plugins.serverDatabase.webservice.server.stubs.GetUserFromDatabaseByIdResponse")
    public RemoteUser getUserFromDatabaseById(
            @WebParam(name = "arg0", targetNamespace = "")
            int arg0)
            throws RemoteDatabaseException_Exception
    ;

}

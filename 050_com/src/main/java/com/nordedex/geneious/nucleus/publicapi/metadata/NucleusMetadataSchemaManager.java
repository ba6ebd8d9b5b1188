package com.nordedex.geneious.nucleus.publicapi.metadata;

import com.nordedex.geneious.nucleus.publicapi.MetadataProcessingException;
import com.nordedex.geneious.nucleus.publicapi.metadata.caching.CacheStrategy;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.MustReturnPromptly;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.nucleus.rest.client.AuthApi;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.CreateNestedSchemaField;
import com.nordedex.nucleus.rest.model.CreateSchemaField;
import com.nordedex.nucleus.rest.model.CreateSchemaGroup;
import com.nordedex.nucleus.rest.model.SchemaField;
import com.nordedex.nucleus.rest.model.SchemaFieldResponse;
import com.nordedex.nucleus.rest.model.SchemaGroup;
import com.nordedex.nucleus.rest.model.UpdateSchemaField;
import com.nordedex.nucleus.rest.model.UpdateSchemaGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.time.FastDateFormat;
import org.openapitools.jackson.nullable.JsonNullable;

public class NucleusMetadataSchemaManager {

    /**
     * FastDateFormat instances can be shared across threads, unlike SimpleDateFormat, so one
     * static instance serves all conversions.
     */
    private static final FastDateFormat DATE_CONSTRAINT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");

    private static final GeneiousNoteTypeApiWorkaround NOTE_TYPE_HACKERY = new GeneiousNoteTypeApiWorkaround();

    private final DataManagementApi dataManagementApi;
    private final CacheStrategy<UUID> orgId;
    private final SchemaGroupCache schemaGroupCache;

    public NucleusMetadataSchemaManager(DataManagementApi dataManagementApi, CacheStrategy<UUID> orgId) {
        this.dataManagementApi = dataManagementApi;
        // Invalidating the organization id also drops the cached schema group list, because that
        // list belongs to the organization. schemaGroupCache is read only when invalidate runs, so
        // assigning it after this wrapper is built is fine.
        this.orgId = new CacheStrategy<>() {
            @Override
            public UUID getOrCalculate() {
                return orgId.getOrCalculate();
            }

            @Override
            public void calculate() {
                orgId.calculate();
            }

            @Override
            public void invalidate() {
                orgId.invalidate();
                schemaGroupCache.invalidate();
            }
        };
        this.schemaGroupCache = new SchemaGroupCache();
    }

    public static NucleusMetadataSchemaManager createWithDefaultCache(DataManagementApi dataManagementApi, AuthApi authApi) {
        // The organization id is the one of the user the AuthApi is authenticated as.
        CacheStrategy.Default<UUID> cacheStrategy = new CacheStrategy.Default<>(() -> {
            return authApi.currentUser().getData().getUser().getOrganizationID();
        });
        return new NucleusMetadataSchemaManager(dataManagementApi, cacheStrategy);
    }

    /**
     * Update the global "note type" cache with a collection of note types.
     * Note it is possible for these note types to conflict with note types that already exist. In this case the newer note
     * type will not replace the old one.
     */
    public static void updateAllNoteTypes(Collection<DocumentNoteType> noteTypes) {
        for (DocumentNoteType noteType : noteTypes) {
            // A note type whose code is already registered is skipped. Within one collection, the
            // first type with a given code wins.
            if (DocumentNoteUtilities.getNoteType(noteType.getCode()) != null) {
                continue;
            }
            Logs.fine("Updated note type (code=" + noteType.getCode() + ")");
            DocumentNoteUtilities.setNoteType(noteType);
        }
    }

    /**
     * Convert a list of Schema Groups to a map of Document Note Types.
     * <p>
     * Schema groups without fields are skipped.
     *
     * @param organizationSchemaGroups the schema groups to create note types from
     * @return	the document note types associated with these schema groups, keyed by schema group identifier
     * @throws MetadataProcessingException if the metadata can't be parsed
     */
    @MustReturnPromptly
    public static Map<String, DocumentNoteType> convertToNoteTypes(List<SchemaGroup> organizationSchemaGroups) throws MetadataProcessingException {
        Map<String, DocumentNoteType> documentNoteTypes = new HashMap<>();
        // A single field that fails to convert aborts the whole conversion. Groups with no fields
        // are only logged.
        for (SchemaGroup schemaGroup : organizationSchemaGroups) {
            DocumentNoteType documentNoteType = schemaGroupToDocumentNoteType(schemaGroup);
            if (documentNoteType == null) {
                Logs.warning("Schema group " + schemaGroup.getIdentifier() + " has no fields");
                continue;
            }
            documentNoteTypes.put(schemaGroup.getIdentifier(), documentNoteType);
        }
        return documentNoteTypes;
    }

    // Returns a list of Schema Groups in the current organization
    public List<SchemaGroup> getOrganizationSchemaGroups() {
        // Uses the cached organization id, so this lists the groups of the organization that was
        // current when that id was fetched.
        UUID currentOrg = orgId.getOrCalculate();
        return dataManagementApi.listSchemaGroups(currentOrg).getData();
    }

    /**
     * Create or update schema groups from the specified note types.
     * <p>
     * The note types will be merged with any schema groups with the same name (code) in the remote Nucleus instance
     * </p>
     *
     * @param noteTypes The note types to update
     * @param knownGroups A list of known groups, if null, a lookup will be performed to discover this list
     * @return A map of the note types and their associated identifier
     * @throws ApiException if a request fails
     */
    public Map<DocumentNoteType, String> createOrUpdateSchemaGroups(Set<DocumentNoteType> noteTypes, @Nullable Collection<SchemaGroup> knownGroups) {
        // When no groups are supplied, the current list is fetched from the server.
        if (Objects.isNull(knownGroups)) {
            knownGroups = getOrganizationSchemaGroups();
        }
        // Collectors.toMap throws IllegalStateException if two known groups share a name.
        Map<String, SchemaGroup> groupsByCode = knownGroups.stream().collect(Collectors.toMap(SchemaGroup::getName, Function.identity()));

        Map<DocumentNoteType, String> toUpdate = new HashMap<>();
        List<DocumentNoteType> toCreate = new ArrayList<>();
        for (DocumentNoteType noteType : noteTypes) {
            String noteTypeName = noteType.getCode();
            if (groupsByCode.containsKey(noteTypeName)) {
                toUpdate.put(noteType, groupsByCode.get(noteTypeName).getIdentifier());
            } else {
                toCreate.add(noteType);
            }
        }

        // The update mapping is copied before the create step. Duplicates found during creation
        // are added to toUpdate, but the returned mapping gets them through getAllResources.
        Map<DocumentNoteType, String> schemaGroupMapping = new HashMap<>(toUpdate);
        if (!toCreate.isEmpty()) {
            CreationResult result = createSchemaGroups(toCreate);
            schemaGroupMapping.putAll(result.getAllResources());
            // Groups that turned out to exist already, because they were missing from knownGroups,
            // are updated rather than left as they were.
            toUpdate.putAll(result.getDuplicateResources());
        }
        if (!toUpdate.isEmpty()) {
            updateSchemaGroups(toUpdate);
        }
        return schemaGroupMapping;
    }

    /**
     * Creates the supplied note types as schema groups.
     *
     * @param noteTypes     The note types to create schema groups of.
     * @return The Schema Group identifiers mapped to the note types.
     */
    private CreationResult createSchemaGroups(List<DocumentNoteType> noteTypes) {
        HashMap<DocumentNoteType, String> schemaGroupIdentifiers = new HashMap<>();
        var duplicateResources = new HashSet<DocumentNoteType>();

        for (DocumentNoteType noteType : noteTypes) {
            CreateSchemaGroup createSchemaGroup = new CreateSchemaGroup()
                    .name(noteType.getCode())
                    .description(blankToNull(noteType.getDescription()))
                    .displayName(blankToNull(noteType.getName()))
                    .organizationID(orgId.getOrCalculate());
            // With no existing attributes, every put reports a change whenever the note type's
            // values are non-null, so creation sends the attributes.
            createSchemaGroup.setAttributes_JsonNullable(updateAttributesForGroup(Map.of(), noteType));

            for (DocumentNoteField field : noteType.getFields()) {
                CreateNestedSchemaField createSchemaField = new CreateNestedSchemaField()
                    .name(field.getCode())
                    .description(blankToNull(field.getDescription()))
                    .displayName(blankToNull(field.getName()))
                    .valueType(NucleusSchemaFieldType.fromNoteTypeField(field).createNestedValueType)
                    .attributes(updateAttributesForField(Map.of(), field));

                createSchemaGroup.addFieldsToCreateItem(createSchemaField);
            }
            String schemaGroupIdentifier;
            try {
                schemaGroupIdentifier = dataManagementApi.createSchemaGroup(createSchemaGroup).getData().getIdentifier();
            } catch (ApiException ex) {
                // Only a 400 response with error code "MetadataDuplicateResource" counts as "group
                // already exists". Any other failure propagates and stops the loop, and groups
                // created earlier in the loop stay on the server.
                if (ex.getCode() == Response.Status.BAD_REQUEST.getStatusCode() && Objects.equals(getApiErrorCode(ex), "MetadataDuplicateResource")) {
                    // The identifier is built locally from the organization id and the group name,
                    // because the failed request returned no group.
                    schemaGroupIdentifier = new SchemaGroupIdentifier(orgId.getOrCalculate().toString(), createSchemaGroup.getName()).toString();
                    duplicateResources.add(noteType);
                } else {
                    throw ex;
                }
            }

            schemaGroupIdentifiers.put(noteType, schemaGroupIdentifier);
        }
        return new CreationResult(schemaGroupIdentifiers, duplicateResources);
    }

    /**
     * Updates the given schema groups from their note types, updating, creating and deleting fields as needed.
     * @param documentNoteTypes document note types to change, includes the target ID
     */
    public void updateSchemaGroups(Map<DocumentNoteType, String> documentNoteTypes) {
        // Callers pass only non-empty maps. Each value must be an existing group identifier.
        assert !documentNoteTypes.isEmpty();

        for (Map.Entry<DocumentNoteType, String> documentNoteTypeEntry : documentNoteTypes.entrySet()) {
            var noteType = documentNoteTypeEntry.getKey();
            var identifier = documentNoteTypeEntry.getValue();
            assert identifier != null;

            UpdateSchemaGroup updateSchemaGroup = new UpdateSchemaGroup()
                    .displayName(blankToNull(noteType.getName()))
                    .description(blankToNull(noteType.getDescription()));
            // The name and description are updated first. The response's attributes are then
            // merged with the note type, and a second request is sent only if a tracked attribute
            // differs.
            SchemaGroup updateSchemaGroupResponse = dataManagementApi.updateSchemaGroup(identifier, updateSchemaGroup).getData();
            var updatedAttributesIfNecessary = updateAttributesForGroup(updateSchemaGroupResponse.getAttributes(), noteType);
            if (updatedAttributesIfNecessary.isPresent()) {
                UpdateSchemaGroup updateSchemaGroupAttributes = new UpdateSchemaGroup();
                updateSchemaGroupAttributes.setAttributes_JsonNullable(updatedAttributesIfNecessary);
                updateSchemaGroupResponse = dataManagementApi.updateSchemaGroup(identifier, updateSchemaGroupAttributes).getData();
            }

            List<SchemaField> existingFieldList = updateSchemaGroupResponse.getFields();
            Map<String, SchemaField> existingFieldMap = existingFieldList.stream()
                    .collect(Collectors.toMap(SchemaField::getIdentifier, Function.identity()));

            for (DocumentNoteField field : noteType.getFields()) {
                // Matching relies on server field identifiers having the form "<group
                // identifier>:<field code>". A server field whose identifier differs is treated as
                // new here, and the old one is deleted below.
                String fieldIdentifier = identifier + ":" + field.getCode();
                // Removing each matched field leaves only the server fields that no longer exist
                // in the note type, and the loop after this one deletes those.
                SchemaField existingField = existingFieldMap.remove(fieldIdentifier);
                if (existingField != null) {
                    UpdateSchemaField updateSchemaField = new UpdateSchemaField()
                            .description(blankToNull(field.getDescription()))
                            .displayName(blankToNull(field.getName()))
                            .attributes(updateAttributesForField(existingField.getAttributes(), field));
                    SchemaFieldResponse results = dataManagementApi.updateSchemaField(fieldIdentifier, updateSchemaField);
                    Logs.fine("Updated schema field: " + results.getData());
                } else {
                    // A field missing on the server is created through the field endpoint, under
                    // the group name from the update response.
                    CreateSchemaField createSchemaField = new CreateSchemaField()
                            .organizationID(orgId.getOrCalculate())
                            .groupName(updateSchemaGroupResponse.getName())
                            .name(field.getCode())
                            .description(blankToNull(field.getDescription()))
                            .displayName(blankToNull(field.getName()))
                            .valueType(NucleusSchemaFieldType.fromNoteTypeField(field).createValueType)
                            .attributes(updateAttributesForField(Map.of(), field));
                    dataManagementApi.createSchemaField(createSchemaField);
                }
            }

            // Fields no longer present in the note type are removed
            for (String fieldIdentifierToDelete : existingFieldMap.keySet()) {
                dataManagementApi.deleteSchemaField(fieldIdentifierToDelete, true);
            }
        }
    }

    /**
     * Attempts to convert the specified schema field to a document field type
     * @param schemaField    the field to read
     * @return   the document field for the schema field
     * @throws MetadataProcessingException if the schema field can't be parsed
     */
    private static DocumentNoteField schemaFieldToDocumentNoteType(SchemaField schemaField) throws MetadataProcessingException {
        // A null description becomes "" for the Geneious field factories.
        String schemaFieldDescription = Objects.requireNonNullElse(schemaField.getDescription(), "");
        DocumentNoteField field;
        switch (schemaField.getValueType()) {
            case STRING:
                // A List valueSet makes the field enumerated. Any other non-null type throws
                // IllegalStateException rather than MetadataProcessingException, so the caller's
                // wrapping does not apply.
                var valueSet = schemaField.getAttributes().get("valueSet");
                if (valueSet != null) {
                    if (valueSet instanceof List) {
                        String[] valuesArray = ((List<String>) valueSet).toArray(String[]::new);
                        field = DocumentNoteField.createEnumeratedNoteField(valuesArray, schemaField.getDisplayName(), schemaFieldDescription, schemaField.getName(), true);
                    } else {
                        Logs.severe("valueSet was of incorrect type, expected List, found: "+ valueSet.getClass());
                        throw new IllegalStateException("Could note load schema field: " + schemaField.getIdentifier());
                    }
                } else {
                    field = DocumentNoteField.createTextNoteField(schemaField.getDisplayName(), schemaFieldDescription, schemaField.getName(), List.of(), true);
                }
                break;
            case DECIMAL:
                field = DocumentNoteField.createDecimalNoteField(schemaField.getDisplayName(), schemaFieldDescription, schemaField.getName(), List.of(), true);
                break;
            case BOOLEAN:
                field = DocumentNoteField.createBooleanNoteField(schemaField.getDisplayName(), schemaFieldDescription, schemaField.getName(), true);
                break;
            case TIMESTAMP:
                field = DocumentNoteField.createDateNoteField(schemaField.getDisplayName(), schemaFieldDescription, schemaField.getName(), List.of(), true);
                break;
            case INTEGER:
                field = DocumentNoteField.createIntegerNoteField(schemaField.getDisplayName(), schemaFieldDescription, schemaField.getName(), List.of(), true);
                break;
            // The server sent a value type this client's model does not know.
            case UNKNOWN_DEFAULT_OPEN_API:
                throw new MetadataProcessingException("Unknown schema type field (identifier: '" + schemaField.getIdentifier() + "')");
            default:
                throw new MetadataProcessingException("Unsupported schema field type: " + schemaField.getValueType() + " (identifier: '" + schemaField.getIdentifier() + "')");
        }

        try {
            List<Constraint> constraints = new ArrayList<>();
            // A missing "constraints" attribute means no constraints. Wrong shapes surface as
            // ClassCastException and are rewrapped below.
            Object constraintsMap = schemaField.getAttributes().getOrDefault("constraints", List.of());
            for (Map<String, Object> constraintMap : (List<Map<String, Object>>) constraintsMap) {
                // Condition is the name of a `Condition` value
                if (!constraintMap.containsKey("condition")) {
                    throw new MetadataProcessingException("Constraint attribute missing required field condition");
                }
                if (!constraintMap.containsKey("operand")) {
                    throw new MetadataProcessingException("Constraint attribute missing required field operand");
                }
                Object rawOperand = constraintMap.get("operand");
                Object operand = coerceConstraintOperandForPrime(schemaField, rawOperand);
                // An unknown condition name makes Condition.valueOf throw
                // IllegalArgumentException, which is not rewrapped.
                constraints.add(Constraint.createConstraint(field.getValueType(), Condition.valueOf((String) constraintMap.get("condition")), operand));
            }
            if (!constraints.isEmpty()) {
                field.setConstraints(constraints);
            }
            return field;
        } catch (ClassCastException e) {
            throw new MetadataProcessingException("Unexpected attribute type found for " + schemaField.getIdentifier() + ": " + schemaField.getAttributes(), e);
        }
    }

    /**
     * Converts a schema group to a document note type.
     *
     * @param schemaGroup    the schema group to read
     * @return   the schema group as a note type, or null if it has no fields
     */
    @Nullable
    private static DocumentNoteType schemaGroupToDocumentNoteType(SchemaGroup schemaGroup) throws MetadataProcessingException {
        ArrayList<DocumentNoteField> fields = new ArrayList<>();

        for (SchemaField schemaField : schemaGroup.getFields()) {
            try {
                fields.add(schemaFieldToDocumentNoteType(schemaField));
            } catch (MetadataProcessingException e) {
                // The exception is wrapped so the message names the failing field.
                throw new MetadataProcessingException("Failed to create Document Field " + schemaField.getName(), e);
            }
        }

        // A group with no fields yields null, and convertToNoteTypes skips it.
        if (fields.isEmpty()) {
            return null;
        }

        DocumentNoteType documentNoteType = DocumentNoteUtilities.createNewNoteType(schemaGroup.getDisplayName(), schemaGroup.getName(), Objects.requireNonNullElse(schemaGroup.getDescription(), ""), fields, true);

        // Missing attributes default to visible. A non-Boolean value throws ClassCastException,
        // and nothing here catches it.
        documentNoteType.setVisible((Boolean) schemaGroup.getAttributes().getOrDefault("isVisible", true));
        documentNoteType.setDefaultVisibleInTable((Boolean) schemaGroup.getAttributes().getOrDefault("isDefaultVisibleInTable", true));

        // The value is read as Number because a JSON number may deserialize as Integer or Long;
        // longValue() accepts either.
        Number geneiousPrimeModifedAt = (Number) schemaGroup.getAttributes().get("geneiousPrimeModifiedAt");
        if (geneiousPrimeModifedAt == null) {
            // Fall back to the server's update time when no Prime modification time is stored
            geneiousPrimeModifedAt = schemaGroup.getUpdatedAt().toInstant().toEpochMilli();
        }

        // The stored Prime modification time is put back onto the note type. That keeps the value
        // compared in updateAttributesForGroup consistent across a round trip.
        NOTE_TYPE_HACKERY.forceSetModifiedDate(documentNoteType, geneiousPrimeModifedAt.longValue());

        return documentNoteType;
    }

    /**
     * Convert constraint operand values coming from Nucleus to Objects that can be used in constraints within Geneious.
     *
     * @param schemaField   The schema field for the constraint
     * @param operand       The value for the constraint operand
     * @return The operand value coerced into the same Object type as values for the schema field.
     * @throws MetadataProcessingException If the operand cannot be correctly coerced.
     */
    private static Object coerceConstraintOperandForPrime(SchemaField schemaField, Object operand) throws MetadataProcessingException {
        switch (schemaField.getValueType()) {
            case BOOLEAN:
                return castObjectToType(operand, Boolean.class);
            case STRING:
                return operand.toString();
            case DECIMAL:
                return castObjectToType(operand, Number.class).doubleValue();
            case INTEGER:
                // The number is narrowed, so a stored operand of 3.9 becomes 3 for an integer
                // field.
                return castObjectToType(operand, Number.class).intValue();
            case LONG:
                return castObjectToType(operand, Number.class).longValue();
            case TIMESTAMP:
                try {
                    // Date constraints are stored as dates without a time component
                    return DATE_CONSTRAINT_FORMAT.parse((String) operand);
                } catch (ParseException e) {
                    throw new MetadataProcessingException("Failed to correctly parse " + operand + " as a constraint for " + schemaField.getIdentifier(), e);
                }
            default:
                throw new MetadataProcessingException("Unsupported schema field value type for field " + schemaField.getIdentifier());
        }
    }

    private static <T> T castObjectToType(Object value, Class<T> classType) throws MetadataProcessingException {
        // isInstance is false for null, so a null operand raises MetadataProcessingException.
        if(classType.isInstance(value)) {
            return classType.cast(value);
        } else {
            throw new MetadataProcessingException("Constraint attribute value " + value + " cannot be cast to type " + classType.getSimpleName());
        }
    }

    private static Object coerceConstraintOperandForNucleus(DocumentNoteField noteField, Object operand) {
        if(noteField.getValueType() == Date.class) {
            // Dates go out in the same yyyy-MM-dd form they are read in, so any time of day is
            // dropped. Other operands are sent unchanged.
            return DATE_CONSTRAINT_FORMAT.format((Date)operand);
        } else {
            return operand;
        }
    }

    private JsonNullable<Map<String, Object>> updateAttributesForGroup(Map<String, Object> existingAttributes, DocumentNoteType noteType) {
        HashMap<String, Object> attributes = new HashMap<>(existingAttributes);

        boolean changed = false;

        // Map.put returns the previous value, so comparing it with the new value detects a change.
        // For example, a stored isVisible of true and a note type that is visible gives no change.
        changed |= !Objects.equals(attributes.put("isVisible", noteType.isVisible()), noteType.isVisible());
        changed |= !Objects.equals(attributes.put("isDefaultVisibleInTable", noteType.isDefaultVisibleInTable()), noteType.isDefaultVisibleInTable());
        changed |= !Objects.equals(attributes.put("geneiousPrimeModifiedAt", noteType.getModifiedDate()), noteType.getModifiedDate());

        if (changed) {
            return JsonNullable.of(attributes);
        } else {
            // An undefined JsonNullable leaves attributes out of the request, so the server keeps
            // what it has. A null would state a value explicitly.
            return JsonNullable.undefined();
        }
    }

    private Map<String, Object> updateAttributesForField(Map<String, Object> existingAttributes, DocumentNoteField field) {
        // The result starts from the existing attributes, so keys other than valueSet and
        // constraints are kept.
        HashMap<String, Object> attributes = new HashMap<>(existingAttributes);

        if (field.isEnumeratedField()) {
            attributes.put("valueSet", field.getEnumerationValues());
        } else {
            attributes.remove("valueSet");
        }

        if (field.getConstraints().isEmpty()) {
            attributes.remove("constraints");
        } else {
            ArrayList<Object> constraintsMap = new ArrayList<>();

            for (Constraint constraint : field.getConstraints()) {
                Object operand = coerceConstraintOperandForNucleus(field, constraint.getOperand());
                // Map.of rejects null values, so a constraint with a null operand throws
                // NullPointerException.
                constraintsMap.add(Map.of("condition", constraint.getCondition().name(), "operand", operand));
            }

            attributes.put("constraints", constraintsMap);
        }

        return attributes;
    }

    /**
     * Blank or null text is not sent at all, and other text is trimmed. For example, "  Name "
     * becomes "Name" and "   " becomes null.
     */
    private String blankToNull(String possiblyBlankString) {
        if (possiblyBlankString == null || possiblyBlankString.isBlank()) {
            return null;
        } else {
            return possiblyBlankString.trim();
        }
    }

    /**
     * Returns null when the body is missing, blank or not JSON, or has no "error" member.
     */
    private static JsonNode getApiErrorObject(ApiException ex) {
        String responseBody = ex.getResponseBody();
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }
        JsonNode rootNode;
        try {
            rootNode = new ObjectMapper().reader().readTree(responseBody);
        } catch (IOException e) {
            return null;
        }
        return rootNode.get("error");
    }

    /**
     * Returns null unless error.code is present and textual.
     */
    private static String getApiErrorCode(ApiException ex) {
        JsonNode errorNode = getApiErrorObject(ex);
        if (Objects.isNull(errorNode)) {
            return null;
        }

        JsonNode errorCodeNode = errorNode.get("code");
        if (Objects.nonNull(errorCodeNode) && errorCodeNode.isTextual()) {
            return errorCodeNode.asText();
        } else {
            return null;
        }
    }

    /**
     * Result of schema creation request.
     * <p>
     * The schema creation will fail if a record is found with the name. This class encapsulates that behavior, storing
     * both successfully created and previously known schema.
     */
    public static class CreationResult {
        private final Map<DocumentNoteType, String> resources;
        private final Set<DocumentNoteType> duplicateResources;

        public CreationResult(Map<DocumentNoteType, String> resources, Set<DocumentNoteType> duplicateResources) {
            this.resources = resources;
            this.duplicateResources = duplicateResources;
        }

        /**
         * @return All of the resources represented by this creation result
         */
        public Map<DocumentNoteType, String> getAllResources() {
            return resources;
        }

        /**
         * Returns the duplicate resources that have an identifier in {@link #getAllResources()}.
         *
         * @return The duplicate resources mapped to their identifiers
         */
        public Map<DocumentNoteType, String> getDuplicateResources() {
            // Only duplicates that have an identifier in resources are returned.
            // createSchemaGroups stores one for every duplicate.
            Map<DocumentNoteType, String> results = new HashMap<>();
            for (DocumentNoteType key: duplicateResources) {
                String value = resources.get(key);
                if (Objects.isNull(value)) {
                    continue;
                }
                results.put(key, value);
            }
            return results;
        }
    }

    public SchemaGroupCache getSchemaGroupCache() {
        return schemaGroupCache;
    }

    /**
     * Cache strategy for schema groups, additionally it provides the ability to create new schema to ensure that the
     * cache is valid
     */
    public class SchemaGroupCache implements CacheStrategy<List<SchemaGroup>> {

        private final CacheStrategy<List<SchemaGroup>> schemaGroups;

        public SchemaGroupCache() {
            // The group list is fetched lazily for the current organization on first read after
            // invalidation.
            schemaGroups = new CacheStrategy.Default<>(() -> NucleusMetadataSchemaManager.this.getOrganizationSchemaGroups());
        }

        /**
         * Create or update any schema in the cache
         * @param noteTypesToCreateOrUpdate note types to create or updated
         * @throws ApiException if a request fails
         */
        public void createOrUpdateSchemaGroups(HashSet<DocumentNoteType> noteTypesToCreateOrUpdate) {
            // Null or empty input does nothing, and the cache is left as it is.
            if (Objects.isNull(noteTypesToCreateOrUpdate) || noteTypesToCreateOrUpdate.isEmpty()) {
                return;
            }

            // Create/update calls through this cache run one at a time. They use a freshly fetched
            // group list rather than the cached one.
            synchronized (schemaGroups) {
                try {
                    NucleusMetadataSchemaManager.this.createOrUpdateSchemaGroups(noteTypesToCreateOrUpdate, NucleusMetadataSchemaManager.this.getOrganizationSchemaGroups());
                } finally {
                    // The cache is invalidated even when a request fails, because some groups may
                    // already have changed on the server.
                    invalidate();
                }
            }
        }

        @Override
        public List<SchemaGroup> getOrCalculate() {
            return schemaGroups.getOrCalculate();
        }

        @Override
        public void calculate() {
            schemaGroups.calculate();
        }

        @Override
        public void invalidate() {
            schemaGroups.invalidate();
        }
    }
}

/*
 * Holds which document-view actions are switched on for a collection, as a mutable set of
 * CollectionFeature flags paired with a FeatureSet delegate. Each setter adds or removes one flag
 * through setFeature, and each is-method reads through getFeatures, which hides every editing
 * action while the view is not modifiable. The copy and export checks also require that the
 * delegate not report read-only, while isEnabled and isReadOnly are answered by the delegate
 * alone. Unless a delegate is supplied, the constructors build a PermissionFeatureSet that holds a
 * reference back to this object.
 */
package utils.docsview;

import static utils.docsview.CollectionFeature.*;

import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ConnectionUtils;

public class CollectionFeatures
        implements FeatureSet{

    /**
     * The two embedded-field display modes, which setEmbeddedFieldFeature treats as mutually
     * exclusive: it clears both before adding one, and nothing else in the class adds either, so
     * enabledFeatures holds at most one of them.
     */
    public static final EnumSet< CollectionFeature > embeddedFieldModes = EnumSet.of( COLLECTION_SHOW_EMBEDDED_FIELDS,
                                                                                     COLLECTION_HIDE_EMBEDDED_FIELDS );

    /**
     * Flags as stored, independent of modifiable; starts with import, the update/remove dialog,
     * paste and add-document turned on. Setters change only this set, so switching modifiable back
     * to true brings back every flag stored in the meantime.
     */
    private EnumSet enabledFeatures = EnumSet.of( COLLECTION_IMPORT,
                                                        UPDATE_REMOVE_DIALOG,
                                                        PASTE_DOCUMENT,
                                                        COLLECTION_ADD_DOC);

    /**
     * Source of isEnabled and isReadOnly and of the read-only gate on the copy and export checks;
     * every constructor leaves it non-null, either the one passed in or a new
     * PermissionFeatureSet.
     */
    private FeatureSet delegate;

    /**
     * False for a read-only connection: its view offers no edit actions.
     */
    private boolean modifiable = true;

    public boolean isModifiable(){
        return this.modifiable;
    }

    /**
     * Read on every getFeatures call, so a change applies to all later is-checks at once without
     * touching the stored flags.
     */
    public void setModifiable(boolean modifiable){
        this.modifiable=modifiable;
    }

    /**
     * When modifiable, returns an independent EnumSet copy that callers can alter freely.
     * Otherwise returns Guava's difference view of the stored flags minus the listed editing
     * actions; that view is unmodifiable and follows later setter calls. Example: with only the
     * four default flags stored and modifiable false, all four are in the removal list, so the
     * result is empty and isAddDoc, isImport and isPasteDocument all return false.
     */
    public Set getFeatures(){
        if( isModifiable() ) {
            return EnumSet.copyOf( this.enabledFeatures );
        }
        else {
            return Sets.difference( this.enabledFeatures,
                                    EnumSet.of( COLLECTION_EDIT_JSON,
                                                COLLECTION_ADD_DOC,
                                                COLLECTION_DELETE_DOC,
                                                COLLECTION_ADD_KEY,
                                                COLLECTION_ADD_COLUMN,
                                                COLLECTION_ADD_ELEMENT,
                                                COLLECTION_REMOVE_FIELD,
                                                COLLECTION_REMOVE_ELEMENT,
                                                COLLECTION_REMOVE_MULTIPLE,
                                                COLLECTION_RENAME_KEY,
                                                COLLECTION_EDIT_VALUE,
                                                COLLECTION_ADD_NEW_VALUE,
                                                COLLECTION_IMPORT,
                                                UPDATE_REMOVE_DIALOG,
                                                PASTE_DOCUMENT ) );
        }
    }

    /**
     * Answered entirely by the delegate; the stored flags play no part.
     */
    @Override
    public boolean isEnabled(){
        return this.delegate.isEnabled();
    }

    @Override
    public boolean isReadOnly(){
        return this.delegate.isReadOnly();
    }

    /**
     * Reads the stored set directly rather than going through getFeatures; the refresh flag is not
     * in the read-only removal list, so the answer is the same either way.
     */
    public boolean isRefresh(){
        return this.enabledFeatures.contains( COLLECTION_REFRESH );
    }

    /**
     * Uses the given delegate when it is non-null and ignores connectionOptions; otherwise derives
     * both PermissionFeatureSet flags from the options, each false when the options are null.
     */
    public CollectionFeatures(FeatureSet delegate,ConnectionOptions connectionOptions){
        this.delegate=( delegate!=null ) ? delegate : createDelegate( connectionOptions!=null&&ConnectionUtils.isMongoDB3( connectionOptions ),
                                                                      connectionOptions!=null
                                                                          &&ConnectionUtils
                                                                              .isFilteredDocuments( connectionOptions ) );
    }

    /**
     * this(enabled, false) resolves to the two-boolean constructor, so enabled becomes the
     * mongoDB3 flag and filtered documents is false.
     */
    public CollectionFeatures(boolean enabled){
        this( enabled,
              false );
    }

    /**
     * Passes null options, so a null delegate yields a PermissionFeatureSet with both flags false.
     */
    public CollectionFeatures(FeatureSet delegate){
        this( delegate,
              null );
    }

    /**
     * enabled is passed in the mongoDB3 position of createDelegate; the filtered-documents flag
     * comes from the options and is false when they are null.
     */
    public CollectionFeatures(boolean enabled,
                              ConnectionOptions connectionOptions){
        this.delegate=createDelegate( enabled,
                                      connectionOptions!=null
                                          &&ConnectionUtils.isFilteredDocuments( connectionOptions ) );
    }

    public CollectionFeatures(boolean mongoDB3,
                              boolean filteredDocuments){
        this.delegate=createDelegate( mongoDB3,
                                      filteredDocuments );
    }

    /**
     * Hands this to the new PermissionFeatureSet while a constructor is still running; field
     * initializers have already run by then, so enabledFeatures and modifiable hold their defaults
     * if the delegate reads them.
     */
    private FeatureSet createDelegate(boolean mongoDB3,
                                      boolean filteredDocuments){
        return new PermissionFeatureSet( this,
                                         mongoDB3,
                                         filteredDocuments );
    }

    public void setRefresh(boolean refresh){
        setFeature( COLLECTION_REFRESH,
                    refresh );
    }

    /**
     * Returns the stored embedded-field mode, or empty when none is set; since at most one is
     * stored, findFirst has no choice to make.
     */
    public Optional< CollectionFeature > getEmbeddedFieldFeature(){
        return Sets.intersection( this.enabledFeatures,
                                  embeddedFieldModes )
                   .stream()
                   .findFirst();
    }

    /**
     * Removes both modes first, so null clears the setting. An argument outside the two modes
     * throws IllegalArgumentException only after that removal, leaving neither mode stored.
     */
    public void setEmbeddedFieldFeature(CollectionFeature mode){
        this.enabledFeatures.removeAll( embeddedFieldModes );
        if( mode==null ) { return; }
        if( !embeddedFieldModes.contains( mode ) ) { throw new IllegalArgumentException(); }
        this.enabledFeatures.add( mode );
    }

    /**
     * Add-document is in the read-only removal list, so this is false while the view is not
     * modifiable, even when the flag is stored.
     */
    public boolean isAddDoc(){
        return getFeatures().contains( COLLECTION_ADD_DOC );
    }

    /**
     * Setters write the stored set whatever modifiable says. Example: setAddDoc(true) on a
     * non-modifiable view stores the flag, isAddDoc still returns false, and it turns true after
     * setModifiable(true).
     */
    public void setAddDoc(boolean newValue){
        setFeature( COLLECTION_ADD_DOC,
                    newValue );
    }

    /**
     * Refresh-document is not in the read-only removal list, so this reflects the stored flag
     * alone.
     */
    public boolean isRefreshDoc(){
        return getFeatures().contains( COLLECTION_REFRESH_DOC );
    }

    public void setRefreshDoc(boolean newValue){
        setFeature( COLLECTION_REFRESH_DOC,
                    newValue );
    }

    public boolean isEditJson(){
        return getFeatures().contains( COLLECTION_EDIT_JSON );
    }

    public void setEditJson(boolean newValue){
        setFeature( COLLECTION_EDIT_JSON,
                    newValue );
    }

    /**
     * Viewing JSON survives a non-modifiable view, unlike isEditJson, whose flag is in the removal
     * list.
     */
    public boolean isViewJson(){
        return getFeatures().contains( COLLECTION_VIEW_JSON );
    }

    public void setViewJson(boolean newValue){
        setFeature( COLLECTION_VIEW_JSON,
                    newValue );
    }

    public boolean isDeleteDoc(){
        return getFeatures().contains( COLLECTION_DELETE_DOC );
    }

    public void setDeleteDoc(boolean newValue){
        setFeature( COLLECTION_DELETE_DOC,
                    newValue );
    }

    public boolean isAddKey(){
        return getFeatures().contains( COLLECTION_ADD_KEY );
    }

    public void setAddKey(boolean newValue){
        setFeature( COLLECTION_ADD_KEY,
                    newValue );
    }

    public boolean isAddColumn(){
        return getFeatures().contains( COLLECTION_ADD_COLUMN );
    }

    public void setAddColumn(boolean newValue){
        setFeature( COLLECTION_ADD_COLUMN,
                    newValue );
    }

    public boolean isAddElement(){
        return getFeatures().contains( COLLECTION_ADD_ELEMENT );
    }

    public void setAddElement(boolean newValue){
        setFeature( COLLECTION_ADD_ELEMENT,
                    newValue );
    }

    public boolean isRemoveField(){
        return getFeatures().contains( COLLECTION_REMOVE_FIELD );
    }

    public void setRemoveField(boolean newValue){
        setFeature( COLLECTION_REMOVE_FIELD,
                    newValue );
    }

    public boolean isRemoveElement(){
        return getFeatures().contains( COLLECTION_REMOVE_ELEMENT );
    }

    public void setRemoveElement(boolean newValue){
        setFeature( COLLECTION_REMOVE_ELEMENT,
                    newValue );
    }

    public boolean isRemoveMultiple(){
        return getFeatures().contains( COLLECTION_REMOVE_MULTIPLE );
    }

    public void setRemoveMultiple(boolean newValue){
        setFeature( COLLECTION_REMOVE_MULTIPLE,
                    newValue );
    }

    /**
     * None of the sync flags are in the read-only removal list, so every sync check depends on the
     * stored flags alone.
     */
    public boolean isSyncAdditionalElementsToTarget(){
        return getFeatures().contains( SYNC_ADDITIONAL_ELEMENTS_TO_TARGET );
    }

    public void setSyncAdditionalElementsToTarget(boolean newValue){
        setFeature( SYNC_ADDITIONAL_ELEMENTS_TO_TARGET,
                    newValue );
    }

    public boolean isRenameKey(){
        return getFeatures().contains( COLLECTION_RENAME_KEY );
    }

    public void setRenameKey(boolean newValue){
        setFeature( COLLECTION_RENAME_KEY,
                    newValue );
    }

    public boolean isEditValue(){
        return getFeatures().contains( COLLECTION_EDIT_VALUE );
    }

    public void setEditValue(boolean newValue){
        setFeature( COLLECTION_EDIT_VALUE,
                    newValue );
    }

    public boolean isAddNewValue(){
        return getFeatures().contains( COLLECTION_ADD_NEW_VALUE );
    }

    public void setAddNewValue(boolean newValue){
        setFeature( COLLECTION_ADD_NEW_VALUE,
                    newValue );
    }

    /**
     * The step, expand and collapse flags are not in the removal list either, so navigation stays
     * as set when the view is not modifiable.
     */
    public boolean isStepInto(){
        return getFeatures().contains( COLLECTION_STEP_INTO );
    }

    public void setStepInto(boolean newValue){
        setFeature( COLLECTION_STEP_INTO,
                    newValue );
    }

    public boolean isStepIntoIndividually(){
        return getFeatures().contains( COLLECTION_STEP_INTO_INDIVIDUALLY );
    }

    public void setStepIntoIndividually(boolean newValue){
        setFeature( COLLECTION_STEP_INTO_INDIVIDUALLY,
                    newValue );
    }

    public boolean isStepOut(){
        return getFeatures().contains( COLLECTION_STEP_OUT );
    }

    public void setStepOut(boolean newValue){
        setFeature( COLLECTION_STEP_OUT,
                    newValue );
    }

    /**
     * Copy checks add a second gate: the flag must pass getFeatures and the delegate must not
     * report read-only. Example: with COPY_DOC stored and modifiable true but the delegate
     * read-only, this returns false; modifiable itself never hides copy flags, which are not in
     * the removal list.
     */
    public boolean isCopyDoc(){
        return getFeatures().contains( COLLECTION_COPY_DOC )&&!this.delegate.isReadOnly();
    }

    public void setCopyDoc(boolean newValue){
        setFeature( COLLECTION_COPY_DOC,
                    newValue );
    }

    public boolean isCopyDocCsv(){
        return getFeatures().contains( COLLECTION_COPY_DOC_CSV )&&!this.delegate.isReadOnly();
    }

    public void setCopyDocCsv(boolean newValue){
        setFeature( COLLECTION_COPY_DOC_CSV,
                    newValue );
    }

    public boolean isCopyMultipleDocs(){
        return getFeatures().contains( COLLECTION_COPY_MULTIPLE_DOCS )&&!this.delegate.isReadOnly();
    }

    public void setCopyMultipleDocs(boolean newValue){
        setFeature( COLLECTION_COPY_MULTIPLE_DOCS,
                    newValue );
    }

    public boolean isCopyMultipleDocsCsv(){
        return getFeatures().contains( COLLECTION_COPY_MULTIPLE_DOCS_CSV )&&
                !this.delegate.isReadOnly();
    }

    public void setCopyMultipleDocsCsv(boolean newValue){
        setFeature( COLLECTION_COPY_MULTIPLE_DOCS_CSV,
                    newValue );
    }

    public boolean isCopyValue(){
        return getFeatures().contains( COLLECTION_COPY_VALUE )&&!this.delegate.isReadOnly();
    }

    public void setCopyValue(boolean newValue){
        setFeature( COLLECTION_COPY_VALUE,
                    newValue );
    }

    public boolean isCopyIdAsDate(){
        return getFeatures().contains( COLLECTION_COPY_ID_AS_DATE )&&!this.delegate.isReadOnly();
    }

    public void setCopyIdAsDate(boolean newValue){
        setFeature( COLLECTION_COPY_ID_AS_DATE,
                    newValue );
    }

    public boolean isCopyMultipleValues(){
        return getFeatures().contains( COLLECTION_COPY_MULTIPLE_VALUES )&&!this.delegate.isReadOnly();
    }

    public void setCopyMultipleValues(boolean newValue){
        setFeature( COLLECTION_COPY_MULTIPLE_VALUES,
                    newValue );
    }

    /**
     * Find has no delegate read-only gate, unlike the copy and export checks.
     */
    public boolean isFind(){
        return getFeatures().contains( COLLECTION_FIND );
    }

    public void setFind(boolean newValue){
        setFeature( COLLECTION_FIND,
                    newValue );
    }

    /**
     * Gated on the delegate's read-only state like the copy checks, though not removed when the
     * view is not modifiable.
     */
    public boolean isExportDocs(){
        return getFeatures().contains( COLLECTION_EXPORT_DOCS )&&!this.delegate.isReadOnly();
    }

    public void setExportDocs(boolean newValue){
        setFeature( COLLECTION_EXPORT_DOCS,
                    newValue );
    }

    /**
     * Import is in the removal list but has no delegate read-only gate, so only modifiable can
     * hide a stored import flag.
     */
    public boolean isImport(){
        return getFeatures().contains( COLLECTION_IMPORT );
    }

    public void setImport(boolean newValue){
        setFeature( COLLECTION_IMPORT,
                    newValue );
    }

    public boolean isFollowId(){
        return getFeatures().contains( COLLECTION_FOLLOW_ID );
    }

    public void setFollowId(boolean follow){
        setFeature( COLLECTION_FOLLOW_ID,
                    follow );
    }

    public boolean isBinaryField(){
        return getFeatures().contains( COLLECTION_BINARY_FIELD );
    }

    public void setBinaryField(boolean newValue){
        setFeature( COLLECTION_BINARY_FIELD,
                    newValue );
    }

    public boolean isExpand(){
        return getFeatures().contains( EXPAND );
    }

    public void setExpand(boolean newValue){
        setFeature( EXPAND,
                    newValue );
    }

    public boolean isExpandRecursive(){
        return getFeatures().contains( EXPAND_RECURSIVE );
    }

    public void setExpandRecursive(boolean newValue){
        setFeature( EXPAND_RECURSIVE,
                    newValue );
    }

    public boolean isCollapse(){
        return getFeatures().contains( COLLAPSE );
    }

    public void setCollapse(boolean newValue){
        setFeature( COLLAPSE,
                    newValue );
    }

    public boolean isSyncDocumentToTarget(){
        return getFeatures().contains( SYNC_DOCUMENT_TO_TARGET );
    }

    public void setSyncDocumentToTarget(boolean newValue){
        setFeature( SYNC_DOCUMENT_TO_TARGET,
                    newValue );
    }

    public boolean isSyncDocumentFromTarget(){
        return getFeatures().contains( SYNC_DOCUMENT_FROM_TARGET );
    }

    public void setSyncDocumentFromTarget(boolean newValue){
        setFeature( SYNC_DOCUMENT_FROM_TARGET,
                    newValue );
    }

    public boolean isSyncDocumentToSource(){
        return getFeatures().contains( SYNC_DOCUMENT_TO_SOURCE );
    }

    public void setSyncDocumentToSource(boolean newValue){
        setFeature( SYNC_DOCUMENT_TO_SOURCE,
                    newValue );
    }

    public boolean isSyncDocumentFromSource(){
        return getFeatures().contains( SYNC_DOCUMENT_FROM_SOURCE );
    }

    public void setSyncDocumentFromSource(boolean newValue){
        setFeature( SYNC_DOCUMENT_FROM_SOURCE,
                    newValue );
    }

    public boolean isSyncFieldToTarget(){
        return getFeatures().contains( SYNC_FIELD_TO_TARGET );
    }

    public void setSyncFieldToTarget(boolean newValue){
        setFeature( SYNC_FIELD_TO_TARGET,
                    newValue );
    }

    public boolean isSyncFieldFromTarget(){
        return getFeatures().contains( SYNC_FIELD_FROM_TARGET );
    }

    public void setSyncFieldFromTarget(boolean newValue){
        setFeature( SYNC_FIELD_FROM_TARGET,
                    newValue );
    }

    public boolean isSyncFieldToSource(){
        return getFeatures().contains( SYNC_FIELD_TO_SOURCE );
    }

    public void setSyncFieldToSource(boolean newValue){
        setFeature( SYNC_FIELD_TO_SOURCE,
                    newValue );
    }

    public boolean isSyncFieldFromSource(){
        return getFeatures().contains( SYNC_FIELD_FROM_SOURCE );
    }

    public void setSyncFieldFromSource(boolean newValue){
        setFeature( SYNC_FIELD_FROM_SOURCE,
                    newValue );
    }

    public boolean isSyncAdditionalElementsFromTarget(){
        return getFeatures().contains( SYNC_ADDITIONAL_ELEMENTS_FROM_TARGET );
    }

    public void setSyncAdditionalElementsFromTarget(boolean newValue){
        setFeature( SYNC_ADDITIONAL_ELEMENTS_FROM_TARGET,
                    newValue );
    }

    public boolean isSyncAdditionalElementsToSource(){
        return getFeatures().contains( SYNC_ADDITIONAL_ELEMENTS_TO_SOURCE );
    }

    public void setSyncAdditionalElementsToSource(boolean newValue){
        setFeature( SYNC_ADDITIONAL_ELEMENTS_TO_SOURCE,
                    newValue );
    }

    public boolean isSyncAdditionalElementsFromSource(){
        return getFeatures().contains( SYNC_ADDITIONAL_ELEMENTS_FROM_SOURCE );
    }

    public void setSyncAdditionalElementsFromSource(boolean newValue){
        setFeature( SYNC_ADDITIONAL_ELEMENTS_FROM_SOURCE,
                    newValue );
    }

    public boolean isSyncSelectedToTarget(){
        return getFeatures().contains( SYNC_SELECTED_TO_TARGET );
    }

    public void setSyncSelectedToTarget(boolean newValue){
        setFeature( SYNC_SELECTED_TO_TARGET,
                    newValue );
    }

    public boolean isSyncSelectedToSource(){
        return getFeatures().contains( SYNC_SELECTED_TO_SOURCE );
    }

    public void setSyncSelectedToSource(boolean newValue){
        setFeature( SYNC_SELECTED_TO_SOURCE,
                    newValue );
    }

    /**
     * On by default and in the removal list, so a non-modifiable view returns false here until
     * modifiable is restored.
     */
    public boolean isUpdateRemoveDialog(){
        return getFeatures().contains( UPDATE_REMOVE_DIALOG );
    }

    public void setUpdateRemoveDialog(boolean newValue){
        setFeature( UPDATE_REMOVE_DIALOG,
                    newValue );
    }

    public boolean isPasteDocument(){
        return getFeatures().contains( PASTE_DOCUMENT );
    }

    public void setPasteDocument(boolean newValue){ setFeature( PASTE_DOCUMENT, newValue ); }

    /**
     * The only mutator besides setEmbeddedFieldFeature; adding a flag already present or removing
     * an absent one leaves the set unchanged, so repeated calls with the same value have no
     * further effect.
     */
    private void setFeature(CollectionFeature feature,
                            boolean enabled){
        if( enabled ) {
            this.enabledFeatures.add( feature );
        }
        else {
            this.enabledFeatures.remove( feature );
        }
    }
}

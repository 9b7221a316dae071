package utils.docsview;

/**
 * The state the server gives a collection view: enabled on MongoDB 3 and later, read-only when the documents
 * shown are filtered, so they may be neither copied nor exported.
 */
class PermissionFeatureSet implements FeatureSet {

	final CollectionFeatures owner;
	final boolean enabled;
	final boolean filteredDocuments;

	PermissionFeatureSet(CollectionFeatures owner, boolean mongoDB3, boolean filteredDocuments) {
		this.owner = owner;
		this.enabled = mongoDB3;
		this.filteredDocuments = filteredDocuments;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isReadOnly() {
		return filteredDocuments;
	}
}

package t3.utils.completion;

/**
 * The kind of a link of a resolved member chain.
 */
public enum NodeKind {
  Identifier, Expression, DatabaseGetCollection, DatabaseGetSiblingOrSisterDB, MemberIndexAccess
}

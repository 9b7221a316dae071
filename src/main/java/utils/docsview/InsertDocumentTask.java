/*
 * A database task whose execute inserts one BSON document into the named database and collection,
 * looked up through the connection for the given ConnectionInfo.
 */
package utils.docsview;

import org.bson.Document;

import t3.utils.connman.ConnectionInfo;

class InsertDocumentTask extends DatabaseTask{
	
	final ConnectionInfo connection;
	final String dbName;
	final String collectionName;
	final Document document;
	final DatabaseConnection database;
	
    @Override
    public void execute(){
        database.getCollection(connection,dbName,collectionName).insertOne(document);
    }

	InsertDocumentTask(DatabaseConnection database,ConnectionInfo connection,String dbName,String collectionName,Document document){
		// The same connection goes both to the superclass and to this task's own field.
		super(database);
		this.database=database;
		this.connection=connection;
		this.dbName=dbName;
		this.collectionName=collectionName;
		this.document=document;
	}
	
}

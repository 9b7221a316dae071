/*
 * Finds GridFS buckets by pairing names: "fs.files" gives bucket "fs" when "fs.chunks" also
 * exists, and a lone "fs.chunks" gives nothing.
 */
package t3.utils.connectiontree.groups;

import java.util.Set;
import java.util.stream.Collectors;

import t3.utils.connectiontree.BucketNode;
import t3.utils.connectiontree.DatabaseNode;

/**
 * The database's GridFS buckets: each NAME with both NAME.files and NAME.chunks.
 */
public class BucketsFolder extends GroupNode {

	public BucketsFolder(DatabaseNode database) {
		super(database, "GridFS Buckets");
	}

	@Override
	protected void loadItems() {
		// A set makes the lookups cheap, and buckets come out in set order, unsorted.
		Set<String> names = listCollections().stream().map(entry -> entry.getString("name")).collect(Collectors.toSet());
		for (String name : names) {
			if (name.endsWith(".files")) {
				String bucket = name.substring(0, name.length() - ".files".length());
				if (names.contains(bucket + ".chunks")) {
					items.add(new BucketNode(bucket, this));
				}
			}
		}
	}
}

package t3.auth;

import java.util.List;

/**
 * The managed connections of the logged-in user, by project.
 */
public class ConnectionModel {

	private volatile List<ConnectionGroup> groups = List.of();

	public List<ConnectionGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<ConnectionGroup> groups) {
		this.groups = groups;
	}
}

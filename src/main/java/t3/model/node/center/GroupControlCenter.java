package t3.model.node.center;

import t3.model.Group;

/**
 * The owner of a team group's folder.
 */
public record GroupControlCenter(Group group) implements ControlCenter {
}

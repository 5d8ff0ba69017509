// Stand-in for the server's device-group service: the device-group tree with its user and group roles, in memory.
package com.obmenix.isxc.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obmenix.isxc.device.model.group.IDeviceGroupModelListener;
import com.obmenix.isxc.device.model.group.IDeviceGroupService;
import com.obmenix.varlib.model.devices.DeviceGroup;
import com.obmenix.varlib.model.security.Role;

/** Hands out copies; a change reaches the server only through updateGroup. */
public class DeviceGroups implements IDeviceGroupService {

	private final Map<Integer, DeviceGroup> groups = new LinkedHashMap<>();
	private final Map<Integer, Integer> parents = new LinkedHashMap<>();
	private final List<IDeviceGroupModelListener> listeners = new CopyOnWriteArrayList<>();
	private Integer rootId;

	/** Adds a group below parentId; a null parentId makes it the root. */
	synchronized void add(DeviceGroup group, Integer parentId) {
		groups.put(group.getId(), group);
		if (parentId == null) {
			rootId = group.getId();
		} else {
			parents.put(group.getId(), parentId);
		}
	}

	/** The stored group with that id (for the seed). */
	synchronized DeviceGroup stored(Integer id) {
		return groups.get(id);
	}

	/**
	 * Moves the roles stored for a username (or a group name) to newName in every device group, or drops them
	 * when newName is null; notifies each changed group.
	 */
	void moveRoles(boolean group, String oldName, String newName) {
		List<Integer> changed = new ArrayList<>();
		synchronized (this) {
			for (DeviceGroup g : groups.values()) {
				Set<Role> roles = group ? g.getGroupRoles(oldName) : g.getUserRoles(oldName);
				if (roles.isEmpty()) {
					continue;
				}
				if (group) {
					g.removeGroupRoles(oldName);
					if (newName != null) {
						g.setGroupRoles(newName, roles);
					}
				} else {
					g.removeUserRoles(oldName);
					if (newName != null) {
						g.setUserRoles(newName, roles);
					}
				}
				changed.add(g.getId());
			}
		}
		changed.forEach(this::changed);
	}

	@Override
	public void addDeviceGroupModelListener(IDeviceGroupModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDeviceGroupModelListener(IDeviceGroupModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized DeviceGroup getRoot() {
		return new DeviceGroup(groups.get(rootId));
	}

	@Override
	public boolean isRoot(DeviceGroup group) {
		return rootId.equals(group.getId());
	}

	@Override
	public synchronized List<DeviceGroup> getChildGroups(DeviceGroup group) {
		List<DeviceGroup> children = new ArrayList<>();
		parents.forEach((child, parent) -> {
			if (parent.equals(group.getId())) {
				children.add(new DeviceGroup(groups.get(child)));
			}
		});
		return children;
	}

	@Override
	public synchronized List<DeviceGroup> getParentGroupChain(DeviceGroup group) {
		List<DeviceGroup> chain = new ArrayList<>();
		for (Integer id = group.getId(); id != null && !id.equals(rootId); id = parents.get(id)) {
			chain.add(new DeviceGroup(groups.get(id)));
		}
		return chain;
	}

	/** Stores the group with its user and group roles (its place in the tree stays) and notifies the listeners. */
	@Override
	public void updateGroup(DeviceGroup group) {
		synchronized (this) {
			if (!groups.containsKey(group.getId())) {
				return;
			}
			groups.put(group.getId(), new DeviceGroup(group));
		}
		changed(group.getId());
	}

	private void changed(Integer id) {
		DeviceGroup copy;
		synchronized (this) {
			copy = new DeviceGroup(groups.get(id));
		}
		for (IDeviceGroupModelListener listener : listeners) {
			listener.deviceGroupUpdated(copy, Collections.emptyList(), Collections.emptyList());
		}
	}
}

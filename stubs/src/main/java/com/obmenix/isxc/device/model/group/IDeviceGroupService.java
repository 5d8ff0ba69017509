// Stand-in for the product's device-group service (workbench service).
package com.obmenix.isxc.device.model.group;

import java.util.List;

import com.obmenix.varlib.model.devices.DeviceGroup;

public interface IDeviceGroupService {

	void addDeviceGroupModelListener(IDeviceGroupModelListener listener);

	void removeDeviceGroupModelListener(IDeviceGroupModelListener listener);

	DeviceGroup getRoot();

	boolean isRoot(DeviceGroup group);

	/** Direct children; empty for leaves. */
	List<DeviceGroup> getChildGroups(DeviceGroup group);

	/** A fresh modifiable list: the group itself, then its ancestors nearest first, without the root. */
	List<DeviceGroup> getParentGroupChain(DeviceGroup group);

	/** Stores the group's role changes. */
	void updateGroup(DeviceGroup group);
}

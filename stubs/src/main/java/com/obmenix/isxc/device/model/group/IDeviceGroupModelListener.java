// Stand-in for the product's listener on device-group changes.
package com.obmenix.isxc.device.model.group;

import java.util.Collection;

import com.obmenix.varlib.model.devices.DeviceGroup;

public interface IDeviceGroupModelListener {

	void deviceGroupAdded(DeviceGroup group);

	void deviceGroupRemoved(DeviceGroup group);

	void deviceGroupUpdated(DeviceGroup group, Collection<String> devicesAdded, Collection<String> devicesRemoved);
}

package com.zallatia.device;

/**
 * Tool handle of the firmware update tool (none is provided).
 */
public class DeviceToolProxy {
}

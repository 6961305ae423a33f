package com.obtevia.enigma.device.entity;

/**
 * The function settings, which the device keeps in its parameter block; FunctionWriter writes them.
 */
public class FunctionParameters extends DeviceParameters {
}

package com.zallatia.device;

/**
 * ICC power-on options (none are used).
 */
public class PowerOnStructure {
}

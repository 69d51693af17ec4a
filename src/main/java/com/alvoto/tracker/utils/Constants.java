package com.alvoto.tracker.utils;

/**
 * Latest readings shared between the receivers and services: battery charge and signal strength,
 * both in percent.
 */
public class Constants {

    public static int level;
    public static float signalStrength;
}

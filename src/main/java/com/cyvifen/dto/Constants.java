/*
 * Status label strings; RUNNING is lower case and FAILED upper case.
 */
package com.cyvifen.dto;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
    public static final String RUNNING = "running";
    public static final String FAILED = "FAILED";
}

/*
 * Stand-in for Urban Airship's com.urbanairship.AirshipConfigOptions (the SDK is not served).
 * The app passes null to UAirship.takeOff, so the stand-in carries no options.
 */
package com.urbanairship;

public class AirshipConfigOptions {
}

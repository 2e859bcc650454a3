/*
 * An Activity subclass that adds no fields or behavior of its own.
 */
package com.nordeto.dvrclient;

import android.app.Activity;

public class NVRDevicelistActivity extends Activity{
}

/*
 * Stands in for the user at the phone's Bluetooth switch (system settings), which Robolectric's
 * Bluetooth adapter leaves off: runs turn it with `static bluetooth.BluetoothSwitch.turn [true]`.
 */
package bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothSwitch {
  private BluetoothSwitch() {
  }

  /** Turns Bluetooth on or off; returns whether it is on. */
  public static boolean turn(boolean on) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(on);
    return adapter.isEnabled();
  }
}

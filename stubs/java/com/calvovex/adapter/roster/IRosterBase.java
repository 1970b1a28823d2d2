/* Stand-in for the native messaging engine under the RTM client (com.calvovex.adapter, a closed SDK). */
package com.calvovex.adapter.roster;

public interface IRosterBase {
  String getId();

  String getName();
}
